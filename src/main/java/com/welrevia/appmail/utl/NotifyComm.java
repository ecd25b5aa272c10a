/*
 * Posts status notifications under one channel id that comes from resources. On Android O and
 * later, a channel is created under that id, named after the title, before each post. Each
 * notification opens the INBOX view and is identified by one of the id constants, so posting again
 * with the same id replaces the earlier notification. isNeedCheckNewMails compares the stored
 * timestamp of the last check with the configured interval.
 */
package com.welrevia.appmail.utl;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.welrevia.appmail.R;

public class NotifyComm {
	public static final String EXTRAS_lMailId = "EXTRAS_lMailId";
	public static final String EXTRAS_Key = "EXTRAS_Key";
	
	//notification id
	public static final int NOTIFY_EXEC_CMD_FAIL = 1000;
	public static final int NOTIFY_SEND_MAIL_OK = 1100;
	public static final int NOTIFY_SEND_MAIL_FAIL = 1200;
	public static final int NOTIFY_SAVE_DRAFT_FAIL = 1300;
	public static final int NOTIFY_RELOAD_WEBMAIL_PREF_MSG = 1400;
	public static final int NOTIFY_RELOAD_CONTACT_MSG = 1500;
	public static final int NOTIFY_UNABLE_CONNECT = 1600;
	public static final int NOTIFY_ACC_PW_FAIL = 1610;
	public static final int NOTIFY_NEW_MAILS = 1700; 
	public static final int NOTIFY_CHECK_NEW_MAIL = 1701;
	public static final int NOTIFY_BULLETIN_BOARD = 1800;
	/**
	 * Allows a check that runs up to 30 seconds early to still count as due.
	 */
	private static final long INTERVAL_TOLERANCE = 30 * 1000L;
	
	public static void showNotifyNetworkUnable(Context c, NotificationManager nm, String title){
		showNotifyNetworkUnable(c, nm, title, Utility.isNetworkConnected(c));
	}
	public static void showNotifyNetworkUnable(Context c, NotificationManager nm, String title, boolean isNetworkConnected){
		String content = null;
		// With a network connection, the message depends on whether this is the first login; with
		// no connection, the generic connect-failure message is used.
		int msgID = (isNetworkConnected ? 
				(CmdOper.isFirstLogin ? R.string.msg_connect_firsttime_login : R.string.msg_connect_setup_fail) : R.string.msg_connect_fail);
		content = c.getString(msgID);
		
		String appendID = c.getString(R.string.default_notification_channel_id);
		NotificationCompat.Builder nb = new NotificationCompat.Builder(c, appendID)
		        .setSmallIcon(R.drawable.states_warning)
		        .setTicker(content)
		        .setContentTitle(title)
		        .setContentText(content)
		        .setAutoCancel(true)
		        .setContentIntent(Utility.getNotifyClickIntent(c, "INBOX"));
		// Channels exist only from Android O, so older versions post without one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel aNC = new NotificationChannel(appendID, title, NotificationManager.IMPORTANCE_DEFAULT);
			aNC.setDescription(content);
			// Register the channel with the system. You can't change the importance
			// or other notification behaviors after this.
			nm.createNotificationChannel(aNC);
			nb.setChannelId(appendID);
		}
		// The fixed id means repeated connection failures update one notification instead of
		// stacking new ones.
		nm.notify(NOTIFY_UNABLE_CONNECT, nb.build());
	}
	
	
	
	public static boolean isNeedCheckNewMails(Config c, long now){
		// Example: a 5-minute interval is 300000 ms, minus 30000 gives 270000, so a check is due
		// once 270 seconds have passed since the stored timestamp; with no timestamp stored, the
		// default of 0 makes it due.
		return (now - c.get(Config.Type.CHECK_NEW_MAILS_TIMESTAMP, 0l)) >= (c.getCheckNewMailMilliSec() - INTERVAL_TOLERANCE);
	}
	
	
	
	/**
	 * @param title title text
	 * @param contentResourceID content text resource id
	 * @param logo iconID
	 * @param NotificationID
	 */
	public static void showNotify(Context c, NotificationManager nm, String title, int contentResourceID, int logo, int NotificationID){
		// Uses auto-cancel, so tapping the notification dismisses it.
		showNotify(c, nm, title, contentResourceID, logo, NotificationID, true);
	}
	
	public static void showNotify(Context c, NotificationManager nm, String title, int contentResourceID, int logo, int NotificationID, boolean autoCancel){
		String content = null;
		content = c.getString(contentResourceID);
		String appendID = c.getString(R.string.default_notification_channel_id);
		NotificationCompat.Builder nb = new NotificationCompat.Builder(c, appendID)
		        .setSmallIcon(logo)
		        .setTicker(content)
		        .setContentTitle(title)
		        .setContentText(content)
		        .setAutoCancel(autoCancel)
		        .setContentIntent(Utility.getNotifyClickIntent(c, "INBOX"));
		
		// The channel must be registered before notify on Android O and later, and the builder is
		// pointed at the same id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel aNC = new NotificationChannel(appendID, title, NotificationManager.IMPORTANCE_DEFAULT);
			aNC.setDescription(content);
			// Register the channel with the system. You can't change the importance
			// or other notification behaviors after this.
			nm.createNotificationChannel(aNC);
			nb.setChannelId(appendID);
		}
		nm.notify(NotificationID, nb.build());
	}
}
