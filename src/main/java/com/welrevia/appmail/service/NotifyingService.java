/*
 * Runs a background check for new mail and posts one status-bar notification listing the newest
 * unread mails. Each start goes through onStartCommand to newTask, which starts a worker thread
 * running mTask. That thread checks the network and the Wi-Fi-only setting, then calls
 * runCheckNewMailTask. runCheckNewMailTask throttles and validates the login, binds
 * LoadListBoxesService to refresh the account's boxes, and then calls showNotification.
 * showNotification relies on getNewMailNum to fill the shared alMailData list and to return the
 * total unread count. On Android O and later the service stays in the foreground with a
 * placeholder notification and stops itself after each run.
 */
package com.welrevia.appmail.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.welrevia.appmail.BoxesData;
import com.welrevia.appmail.CacheListBoxes;
import com.welrevia.appmail.CacheListMails;
import com.welrevia.appmail.MailItem;
import com.welrevia.appmail.R;
import com.welrevia.appmail.utl.BaseApp;
import com.welrevia.appmail.utl.CmdOper;
import com.welrevia.appmail.utl.Config;
import com.welrevia.appmail.utl.NotifyComm;
import com.welrevia.appmail.utl.Utility;
import com.belrodor.api.shared.MailList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 *提醒新信件的service ，使用notification
 */
public class NotifyingService extends Service
{
	private static final String TAG = "NotifyingService";
	/**
	 * Caps how many mail lines go into the expanded text, and is the count above which the title
	 * switches to the "more than" wording.
	 */
	private static final int LOAD_UNREAD_NUM = 5;    //要顯示的新信件數量
	/**
	 * Rebuilt by showNotification on each run and filled by getNewMailNum, so it must be assigned
	 * before getNewMailNum is called.
	 */
	private ArrayList<String> alMailData;            //新信件的內容
	private NotificationManager mNM;
	private Thread notifyingThread;
	/**
	 * Volatile because onServiceConnected sets it on the main thread while the worker thread polls
	 * it in startLoadListBoxesService.
	 */
	volatile LoadListBoxesService mService;
	boolean mBound = false;
	/**
	 * When true, runCheckNewMailTask shows an extra notification for the length of each check.
	 */
	private boolean bDebug = false;    //debug notification

	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.i(TAG, "onCreate()::Start Notify Service");

		mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		/**
		 * create notification channel
		 */
		final String NOTIFY_ID = getString(R.string.default_notification_channel_id);
		// On O and later a notification needs a registered channel, and startForeground below
		// needs one before the service is promoted.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O  )
		{
			String name = "Mail Notify";
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel mChannel = new NotificationChannel(NOTIFY_ID, name, importance);

			// Register the channel with the system. You can't change the importance
			// or other notification behaviors after this.
			mNM.createNotificationChannel(mChannel);
		}
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O  )
		{
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFY_ID)
			.setContentTitle("")
			.setContentText("")
			.setSmallIcon(R.drawable.ic_stat_notify_new_mail_small);
			// On Android O and later the service must go to the foreground soon after being
			// started. Id 1700 matches the new-mail notification, so a later notify replaces this
			// placeholder once showNotification has detached it; with nothing new it goes with the service.
			startForeground(NotifyComm.NOTIFY_NEW_MAILS, builder.build());
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.i(TAG, "onStartCommand::flags = " + flags + "; startId = " + startId);
		// notifyingThread is never cleared, so only the first start of a service instance launches
		// a check; later starts are only logged.
		newTask(startId);
		return Service.START_NOT_STICKY;//被系統終止後不自動重啟
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Binding is not supported; the service works only through startService.
		return null;
	}

	//處理背景任務
	private Runnable mTask = new Runnable()
	{
		@Override
		public void run()
		{
			 Log.d(TAG, "SS::run");
			 if( Utility.isNetworkConnected(NotifyingService.this) )
			 {
			 	 Log.d(TAG, "isNetworkConnected = true");
			 	 Context context = getApplicationContext();
			 	 Config config = new Config(context);
			 	 // The Wi-Fi-only setting defaults to false, so checks run on any connection
			 	 // unless the user turned it on.
			 	 if( config.get(Config.Type.checkNewMailOnlyWhenWifi, false)
			 			 && !Utility.isConnectedWifi(context) ) {
			 	 	 //只在wifi時檢查新信，目前不是wifi
				 } else {
					 runCheckNewMailTask();
				 }
			 }
			 else
			 {
			 	Log.i(TAG, "isNetworkConnected = false");
			 }
			 Log.d(TAG, "EE::run");
			 // Stopping also removes the foreground placeholder; below O the service simply stays
			 // until the system ends it.
			 if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
				 NotifyingService.this.stopSelf();
			 }
		}
	};

	private void newTask(int _iStartId)
	{
	    if(null == notifyingThread)
		{
			// The thread is named after the start id that created it, which only shows up in
			// thread dumps and logs.
			notifyingThread = new Thread(null, mTask, String.valueOf(_iStartId) );
			notifyingThread.start();
		}
	}

	@Override
	public void onDestroy()
	{
		Log.d(TAG, "Stop Notify Service");
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
        Log.i(TAG,"onTaskRemoved");
        super.onTaskRemoved(rootIntent);
	}

	/**
	 * 顯示提醒訊息
	 */
	private void showNotification(String _sKey, Config _cConfig, String _email, Context _context, long _lMailId)
	{
		// A fresh list stops lines from an earlier run being shown again, because getNewMailNum
		// only appends.
		alMailData = new ArrayList<String>();
		//取得新信件
		long lTotalUnreadNum = (null==_sKey) ? 0 : getNewMailNum(_sKey, _cConfig, _lMailId, _context);
		int iLen = alMailData.size();
		if( 0 == iLen ) {  //無新信件
			return;
		}
		String tickerText = alMailData.get(0);
		String title = null;
		// iLen counts every new mail, not just the shown ones: with 7 entries the title says more
		// than 5, while with 3 it shows 3.
		if(iLen>LOAD_UNREAD_NUM) {
			title = getString(R.string.notify_total_new_mail_more_than, LOAD_UNREAD_NUM);
		} else {
			title = getString(R.string.notify_total_new_mail, iLen);
		}

		final int MAX_LEN = LOAD_UNREAD_NUM;
		String contentText = "";
		// Joins at most five entries, each prefixed by a newline; substring(1) drops the first
		// one, so A and B become "A\nB".
		if( iLen > 0 ) {
			int idx = 0;
			for(String str: alMailData) {
				if( idx >= MAX_LEN) {
					break;
				}
				contentText += "\n"+str;
				idx++;
			}
			contentText = contentText.substring(1);
		}

		//*************** set notification ***************
		// This is who should be launched if the user selects our notification.
		final String NOTIFY_ID = _context.getString(R.string.default_notification_channel_id);
		// Content info shows lTotalUnreadNum, the account-wide unread total, which can be larger
		// than the number of lines listed.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFY_ID)
		.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_stat_notify_new_mail_large))
		.setSmallIcon(R.drawable.ic_stat_notify_new_mail_small)
		.setTicker(tickerText)
		.setContentTitle(title)
		.setContentText(tickerText)
		.setAutoCancel(true)
		.setStyle(new NotificationCompat.BigTextStyle()
						  .bigText(contentText)
						  .setSummaryText(_email)
						  .setBigContentTitle(title)
		)
		.setContentInfo(String.valueOf(lTotalUnreadNum))
		.setContentIntent(Utility.getNotifyClickIntent(this, ".Unread"));

		/**
		 * create notification channel
		 */
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O  )
		{
			String name = title;
			String desc = tickerText;
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel mChannel = new NotificationChannel(NOTIFY_ID, name, importance);
			mChannel.setDescription(desc);
			// Register the channel with the system. You can't change the importance
			// or other notification behaviors after this.
			mNM.createNotificationChannel(mChannel);
			builder.setChannelId(NOTIFY_ID);
			// Detach the foreground placeholder, so the new-mail notification outlives the service.
			stopForeground(STOP_FOREGROUND_DETACH);
		}
		//clear old notification from status bar
		mNM.cancel(NotifyComm.NOTIFY_NEW_MAILS);
		//send notification out
		mNM.notify(NotifyComm.NOTIFY_NEW_MAILS, builder.build());
	}

	/**
	 * 取新郵件資料
	 * @return 未讀信總數
	 */
	private long getNewMailNum(String _sKey, Config _cConfig, long _lMailId, Context _cContext)
	{
		Log.d(TAG, "getNewMailNum");
		long lTotalUnreadNum = 0;
		/**
		 * 從本地db中讀取未讀信件
		 */
		String sDate = _cConfig.get(Config.Type.MAIL_lastDate, "");
		int iNum = _cConfig.getLoadMailNum();
		// A null result means nothing is cached locally for this account, so the list is fetched
		// from the server.
		ArrayList<MailItem> lstMailItem = (new CacheListMails(this, _lMailId, ".Unread")).getMailInfo();
		if( null == lstMailItem ) { //沒有本地緩存
			Log.d(TAG, "load SERVER unread mail list");
			LoadListMailsService.loadServerListMail("INBOX", _sKey, 1);
			// A null server reply ends with 0 and leaves alMailData empty, so no notification is
			// posted.
			MailList mailList = LoadListMailsService.loadServerListMail(".Unread", _sKey, iNum);
			if( null == mailList ) {
				return 0;
			}
			(new Config(this)).setWidgetUnreadNum(mailList.getTotalRows());
			lTotalUnreadNum = mailList.getTotalRows();
			//緩存server讀到的未讀信件
			lstMailItem = LoadListMailsService.saveListMail(this, ".Unread", _lMailId, iNum, mailList);
			//send broadcast for refresh UI
			LoadListMailsService.sendBroadCastToUpdListMails(this, _lMailId, ".Unread");
		} else {
			Log.d(TAG, "use LOCAL unread mail list"); 
			//因為widget需要使用，所以這裡更新新信數
			CacheListBoxes cLB = new CacheListBoxes(this, _lMailId);
			BoxesData boxesData = cLB.getBoxesData();
			if( null != boxesData) {
				//取得未讀信件數
				lTotalUnreadNum = Utility.safeLongToInt(boxesData._alBoxes.get(boxesData._vBox.boxUnreadIndex).NUM_UNREAD);
				(new Config(this)).setWidgetUnreadNum((int) lTotalUnreadNum);
			}
		}

		//從未讀信件中取出比上次時間還新的資料
		if( null == lstMailItem) {
			return 0;
		}
		int iCount = 0;
		String sDateRow, sNewDate = "";
		for(MailItem item: lstMailItem)
		{
			sDateRow = item.DATE_RAW;
			// Mails not newer than the stored mark are skipped, so each mail is announced at most
			// once.
			if( sDateRow.compareTo(sDate) <= 0) {
				continue;//跳過
			}
			String name = item.FROM_NAME;
			Log.d(TAG, "alMailData.add::" + name + " - " + item.SUBJECT);
			// Drafts and sent mails are left out of the list but still count toward the new mark.
			if( !Utility.isDraftDirs(item.FOLDER) &&
			    !Utility.isSentDirs(item.FOLDER) )
			{
				//不加入草稿和寄件備份資料夾信件
				alMailData.add( name + " - " + item.SUBJECT);
			}
			// iCount is zero only for the first mail that passes the date check, so its DATE_RAW
			// becomes the candidate mark.
			if( iCount++ <= 0) { //只會把最新更新時間寫入
				sNewDate = sDateRow;
			}
		}
		//存儲儲存最新的一封郵件(判斷下時間)
		if( !sNewDate.equals("") ) {
			//避免錯誤的時間紀錄更新成錯的資料，導致後來接收不到未讀信件。
			SimpleDateFormat formatter = new SimpleDateFormat ("yyyy/MM/dd HH:mm:ss");
			Date curDate = new Date(System.currentTimeMillis());
			String date = formatter.format(curDate);
			// A candidate later than the current clock is replaced by the current time, so a
			// future mark cannot hide later mails.
			if( date.compareTo(sNewDate)<0 ) {
				sNewDate = date;//首次無紀錄或有跳時間問題
			}
			_cConfig.set(Config.Type.MAIL_lastDate, sNewDate);
		}

		return lTotalUnreadNum;
	}

	/**
	 * 連接LoadListBoxesService
	 */
	private ServiceConnection mConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			Log.i(TAG, "onServiceConnected");
			// We've bound to LocalService, cast the IBinder and get LocalService instance
			LoadListBoxesService.LoadListBoxesServiceBinder binder = (LoadListBoxesService.LoadListBoxesServiceBinder) service;
			mService = binder.getService();
			mBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			Log.i(TAG, "onServiceDisconnected");
			// Only mBound is reset here; mService keeps its last value.
			mBound = false;
		}
	};

	/**
	 * 啟動取得boxes資料服務
	 */
	private void startLoadListBoxesService(long _lMailId, String _sKey)
	{
		int iLoopCount = 20;// 20 * 200 = 4sec.
		Intent it = new Intent(this, LoadListBoxesService.class);

		// The connection is reported later on the main thread, so this worker thread has to wait
		// for mService to be set.
		boolean isBinded = bindService(it, mConnection, Context.BIND_AUTO_CREATE);
		if ( ! isBinded )
		{
			return;
		}
		// The loop exits once mService appears; if it is still null after the last wait, the
		// binding is dropped and no refresh happens.
		while ( mService == null && iLoopCount-- > 0 )
		{
			SystemClock.sleep(200);
		}
		if ( mService == null )
		{
			unbindService( mConnection );
			return;
		}
		else
		{
			Log.i(TAG, "C: START updListBoxes");
			// This runs on the worker thread and must finish before showNotification, which
			// runCheckNewMailTask calls right after.
			mService.updListBoxes( _lMailId, _sKey );
			Log.i(TAG, "C: END updListBoxes");
		}
		if( mBound ) {
			Log.i(TAG, "unbindService");
			unbindService( mConnection );
			mBound = false;
		}
	}

	/**
	 * 啟動取得未讀信通知服務，透過Notification顯示
	 */
	private void runCheckNewMailTask()
	{
		long curTime = System.currentTimeMillis();
		Context context = getApplicationContext();
		Config config = new Config(context);

		// NotifyComm decides from the stored check timestamp whether enough time has passed since
		// the last check.
		if( !NotifyComm.isNeedCheckNewMails(config, curTime) )
		{
			Log.d(TAG, "[needn't run] time interval is too short! ");
			return;
		}
		if( config.isConnectSetupEmpty() ) {
			Log.i(TAG, "[needn't run] connect setup not finish!");
			return;//主程式尚未結束連接設定; 避免init time閃退
		}
		String sKey = CmdOper.getLoginKey(config);
		if( null == sKey ) {
			Log.i(TAG, "[needn't run] null == sKey!");
			return;
		}
		
		// The timestamp is saved before the refresh, so a failed refresh still counts toward the
		// interval.
		config.set(Config.Type.CHECK_NEW_MAILS_TIMESTAMP, curTime);
		Log.d(TAG, "set::CHECK_NEW_MAILS_TIMESTAMP = " + curTime);
		
		// refresh mail list
		String email = config.getEmail();
		// The database is closed right after the lookup; an id of 0 means no account matches the
		// e-mail.
		long lAccountId = BaseApp.getInstance(context).getMailId(email);
		BaseApp.closeDb();
		if( 0L == lAccountId ) {
			return;
		}

		if(bDebug) {
			//notify refresh run
			NotifyComm.showNotify(this, mNM, email,
				R.string.title_checkNewMailRangeMin, R.drawable.refresh, NotifyComm.NOTIFY_CHECK_NEW_MAIL, false);
		}
		startLoadListBoxesService(lAccountId, sKey);

		// send notification for new mail
		showNotification(sKey, config, email, context, lAccountId);
		if(bDebug) {
			mNM.cancel(NotifyComm.NOTIFY_CHECK_NEW_MAIL);
		}
	}
}
