/*
 * Handles Firebase token refreshes and bulletin pushes. A new token is registered with the stored
 * account key through CmdOper, and the returned access key is kept in Config. A message is shown
 * only when its id differs from the last handled one and its access value equals the stored key;
 * it is then recorded and turned into a mail id. A notification is posted, BulletinNotice opens
 * too when the screen is off or the home screen or BulletinNotice is on top, and a sound plays.
 */
package com.welrevia.appmail.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.welrevia.appmail.R;
import com.welrevia.appmail.activity.BulletinNotice;
import com.welrevia.appmail.db.SQLiteAccount;
import com.welrevia.appmail.utl.BaseApp;
import com.welrevia.appmail.utl.CmdOper;
import com.welrevia.appmail.utl.Config;
import com.welrevia.appmail.utl.NotifyComm;
import com.welrevia.appmail.utl.Utility;
import com.welrevia.appmail.utl.VoiceUtl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Receives bulletin pushes; the data payload uses the short keys declared below.
 */
public class FCMListenerService extends FirebaseMessagingService
{
	private static final String TAG = FCMListenerService.class.getSimpleName();	
	
	/**
	 * Payload keys; the same constants name the extras passed to BulletinNotice.
	 */
	public static final String ID = "id";
	public static final String NAME = "n";
	public static final String TITLE = "t";
	public static final String CONTENT = "c";
	public static final String PUBLISHER = "p";
	
	private static final String PACKAGE_NAME = "com.welrevia.appmail";
	
	protected static final String BULLETIN = "bulletin";
	
	protected static final String APPEND_MAIL = "am"; // append mail
	protected static final String IMPORTANT = "i";
	protected static final String SEEN = "s"; 
	protected static final String START_DATE = "sd"; 
	protected static final String END_DATE = "ed"; 
	protected static final String PUBLISH_DATE = "pd"; 
	protected static final String ACCESS = "a"; 
	protected static final String PUBLISHING = "pi"; 
	
	
	@Override
	public void onNewToken(String token) 
	{
		super.onNewToken(token);
		
		Config config = new Config(this);
		
		String sAppEmail = config.get(Config.Type.KEY, "");
		String sReOldAccessKey = config.get(Config.Type.ACCESSKEY, "");
		String sRegAccessKey = null;

		// Registration runs only when a key is stored; otherwise sRegAccessKey stays null and
		// nothing is saved.
		if(sAppEmail.length() > 0) 
			sRegAccessKey = CmdOper.registerMobile(sAppEmail, token);
		// save accesskey
		if(sRegAccessKey != null && !sReOldAccessKey.equals(sRegAccessKey)) 
			config.set(Config.Type.ACCESSKEY, sRegAccessKey);
	
        Log.d(TAG, "Device registered: success = " + ( sRegAccessKey != null ));		
	}
	
	@Override 
	public void onDestroy()
	{
		Log.i(TAG, "onDestroy");
		
		super.onDestroy();
	}
	
	@Override
	public void onMessageReceived(RemoteMessage message) { 
		super.onMessageReceived(message);
		Map<String, String> data = message.getData();

		String sMailPublisher;
		String sMailContent;
		String sId, sName, sAccess, sPublishing;
        Config config = new Config(this);

		String sContentTitle	= data.get(FCMListenerService.TITLE);  
		sAccess						= data.get(FCMListenerService.ACCESS); 
		sMailPublisher				= data.get(FCMListenerService.PUBLISHER); 
		sName						= data.get(FCMListenerService.NAME);
		sMailContent 				= data.get(FCMListenerService.CONTENT);
		sId 						= data.get(FCMListenerService.ID);
		sPublishing					= config.get(Config.Type.ACCESSKEY, "");
		Log.d(TAG, "Received message= " + " publisher:" + sMailPublisher + ",content=" + sMailContent);
		Log.i(TAG, "onMessage:: id = " +  sId + "; publisher = " + sMailPublisher + "; name = " + sName + "; contentTitle = " + sContentTitle + "; content = " + sMailContent);
		
		// The id must be numeric; Integer.valueOf throws NumberFormatException otherwise.
		int nId = Integer.valueOf(sId);
		int nLastId = config.get(Config.Type.FCM_ID, 0);
		Log.i(TAG, "nId = " + nId + "; Config.Type.FCM_ID = " + nLastId);
		
		// A repeat of the last handled id is dropped, e.g. stored 41: "41" is ignored, "42" is
		// handled.
		if(nId != nLastId)	
		{
			Log.i(TAG, "accessKey = " + sPublishing + "; remoteKey = " + sAccess);
			
			// FCM_ID is saved only for an accepted message, so a rejected one does not advance it.
			if(sPublishing.equals(sAccess))
			{
				config.set(Config.Type.FCM_ID, nId);
				long lMailId;
				try
				{
					SQLiteAccount app = BaseApp.getInstance(getApplicationContext());	  
					lMailId = app.getMailId(config.getEmail());
				}
				finally
				{
					// Closed in finally so the database is released even if the lookup throws.
					BaseApp.closeDb();
				}
				generateNotification(this, lMailId, sId, config.get(Config.Type.KEY, ""), sMailPublisher, sName, sContentTitle, sMailContent);
			}
		}
}
	
	private void generateNotification(Context context, long lMailId, String sNoticeId, String sMyEmail, String sMailPublisher, String sName, String sContentTitle, String message) {
        String title;
        String ticker;
        String summary;

        // Without a name the subtext is just the publisher; otherwise it is the name followed by
        // the publisher in angle brackets.
        if(sName == null || sName.length() == 0) {
        	summary = sMailPublisher;
        } else {
        	summary = sName + " <" + sMailPublisher + ">";
        }
        if(sContentTitle == null || sContentTitle.length() == 0) {
        	title = context.getString(R.string.bulletin_title);
        } else {
        	title = context.getString(R.string.bulletin_title_prefix, sContentTitle);
        }
        
        // The content may hold HTML; it is turned into plain text for both the notification and
        // BulletinNotice.
        message = Html.fromHtml(message).toString();
        
        ticker = context.getString(R.string.bulletin_new_ticker);

        // True only with a stored key and a positive mail id; then a tap opens the mail, and
        // BulletinNotice gets logout = false.
        boolean isMailOpen = false;       
        if(sMyEmail != null && sMyEmail.length() > 0 && lMailId > 0)
        {
        	isMailOpen = true;
        }
        // A fixed id, so each new bulletin replaces the previous notification.
        int id = NotifyComm.NOTIFY_BULLETIN_BOARD;
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        String NOTIFICATION_CHANNEL_ID = context.getString(R.string.default_notification_channel_id);

	    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
	    		.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_stat_notify_new_bulletin_large))
                .setSmallIcon(R.drawable.menu_bulletin)
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(message)
                .setSubText(summary)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message).setSummaryText(summary).setBigContentTitle(title))
                .setAutoCancel(true);

        if(isMailOpen)
        	notificationBuilder.setContentIntent(Utility.getNotifyClickIntent(this, lMailId));
			
		// For Android O
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			// The user-visible name of the channel.
			CharSequence name = title;

			// The user-visible description of the channel.
			String description = message;

			int importance = NotificationManager.IMPORTANCE_DEFAULT;

			// Created on every bulletin with its title and text as the channel's name and
			// description; creating an existing channel id again updates these.
			NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);

			// Configure the notification channel.
			mChannel.setDescription(description);

			notificationManager.createNotificationChannel(mChannel);
			notificationBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
	    }
        
        Notification notification = notificationBuilder.build();
        
        notificationManager.notify(id, notification);
        
        // launch activity
        
        PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        
        ComponentName pkgName = getTopPackageName();
        String sTopPkgName = pkgName == null ? "" : pkgName.getPackageName();
        String sTopClassName = pkgName == null ? "" : pkgName.getClassName();
        
        boolean isScreenOn = powerManager.isScreenOn();
        
        boolean isHomeOrNoticePage = false;
        
        List<String> homes = getHomes();
        // No task of this app (null) is taken as the home screen.
        if(pkgName == null || homes.contains(sTopPkgName))
        {
        	isHomeOrNoticePage = true;
        }
        else if(sTopClassName.equals(BulletinNotice.class.getName()))
        {	
        	isHomeOrNoticePage = true;
        }
        
        // Otherwise only the notification is shown; NEW_TASK is needed to start an activity from a
        // service.
        if(!isScreenOn || isHomeOrNoticePage)
        {
	        Bundle bundle = new Bundle();
	        bundle.putString(TITLE, title);
	        bundle.putString(CONTENT, message);
	        bundle.putString(PUBLISHER, summary);
	        bundle.putString(ID, sNoticeId);
	        bundle.putLong("lMailId", lMailId);
	        bundle.putBoolean("isScreenOn", isScreenOn);
	        bundle.putBoolean("logout", !isMailOpen); 
	        Intent intent = new Intent(context, BulletinNotice.class);
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        intent.putExtras(bundle);
	        context.startActivity(intent);
        }
        
        // voice
        Log.d(TAG, "VoiceUtl::playNotification");
        VoiceUtl.playNotification(this);
    }
	
	/**
	 * Package names of every activity answering MAIN with CATEGORY_HOME, so any installed launcher
	 * counts as home.
	 */
	private  List<String> getHomes() {
	    List<String> names = new ArrayList<String>();
	    PackageManager packageManager = this.getPackageManager();
	    Intent intent = new Intent(Intent.ACTION_MAIN);
	    intent.addCategory(Intent.CATEGORY_HOME);
	    List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    for (ResolveInfo ri : resolveInfo) {
	        names.add(ri.activityInfo.packageName);
	    }
	    return names;
	}
	
	/**
	 * getRunningTasks(1) returns at most the most recent task; its top activity is returned, or
	 * null when the list is empty.
	 */
	private  ComponentName getTopPackageName() {
	    ComponentName componentInfo = null;
	    ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);	    
	    // Empty when this app has no task, e.g. a process started just for the push.
	    if(!taskInfo.isEmpty())
	    	componentInfo = taskInfo.get(0).topActivity;
	    return componentInfo;
	}
}
