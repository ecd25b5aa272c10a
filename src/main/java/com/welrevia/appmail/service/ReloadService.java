/*
 * Reloads the user's preferences and contacts in the background and reports progress and results
 * through notifications. onStartCommand reads the account id from the intent extras and starts a
 * worker thread running mTask. That thread tries to log in, then reloads preferences and contacts
 * with retries. It shows a result notification for each, clears the successful ones after ten
 * seconds and stops the service.
 */
package com.welrevia.appmail.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.welrevia.appmail.ChipsItem;
import com.welrevia.appmail.Profile;
import com.welrevia.appmail.R;
import com.welrevia.appmail.utl.CmdOper;
import com.welrevia.appmail.utl.Config;
import com.welrevia.appmail.utl.NotifyComm;
import com.belrodor.api.shared.Preference;

import java.util.ArrayList;

/***
 * reload service
 * 按下設定的更新按鈕後，此服務啟動並在背景更新完通訊錄和偏好設定
 */
public class ReloadService extends Service
{
	private static final String TAG = "ReloadService";
	/**
	 * Pause between login attempts while no key can be obtained.
	 */
	private static final int WAIT_MS = 60*1000;    //30*2sec;
	private static final int RE_TRY_MS  = 5*1000;  //更新timeout的ms
	private static final int RE_TRY_MAX = 5;       //更新時timeout會重試次數
	/**
	 * Besides naming the account, a nonzero value keeps a repeated start from launching a second
	 * worker thread.
	 */
	private long lMailId = 0L;

	private NotificationManager mNM;

	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.d(TAG,"Start ReloadService");
		mNM    = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if( 0L == lMailId && intent != null) {
			Bundle extras = intent.getExtras();
			lMailId = extras.getLong(NotifyComm.EXTRAS_lMailId, 0L);
			Log.i(TAG, "onStartCommand::lMailId = " + lMailId);
			new Thread(null, mTask, TAG).start();
		}
		// The reload runs on its own thread, so this call only returns the default start mode.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		Log.i(TAG,"onDestroy");
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0)
	{
		return mBinder;
	}

	/**
	 * Only delegates to Binder, so a bound client gets no reload-specific calls.
	 */
	private final IBinder mBinder = new Binder()
	{
	    @Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException
	    {return super.onTransact(code, data, reply, flags);}
	};

	//處理背景處理
	private Runnable mTask = new Runnable()
	{
		@Override
		public void run()
		{
			final Context context = getApplicationContext();
			final Config config = new Config(context);
			String email = config.getEmail();
			// Without an account id nothing can be reloaded, so the service ends at once.
			if( 0L == lMailId ) {
				Log.w(TAG, "lMailId = 0, SQLite cannot find this account");
				stopSelf(); return;
			}
			Profile profile = new Profile( getApplicationContext(), lMailId );
			Preference pref;
			ArrayList<ChipsItem>    addr = null;
			int iCount = 0;
			
			// Clearing both result notifications first keeps old results from showing next to the
			// new loading notice.
			mNM.cancel(NotifyComm.NOTIFY_RELOAD_WEBMAIL_PREF_MSG); //避免notification重疊
			mNM.cancel(NotifyComm.NOTIFY_RELOAD_CONTACT_MSG);
			NotifyComm.showNotify(context, mNM, email, R.string.loading,
					R.drawable.refresh, NotifyComm.NOTIFY_RELOAD_WEBMAIL_PREF_MSG);
			//若目前取不到key，至少要會嘗試登入
			String sKey = null;
			// Pre-increment gives at most 6 login calls with 5 waits of 60 s between them, so up
			// to five minutes pass before giving up.
			while( (sKey=CmdOper.getLoginKey(config)) == null && ++iCount<=RE_TRY_MAX)
			{
				NotifyComm.showNotifyNetworkUnable(context, mNM, email);
				//等待 因為網路不佳,或伺服器忙碌
				Log.w(TAG, "wait "+WAIT_MS+", because sKey = " + sKey);
				SystemClock.sleep( WAIT_MS );
			}
			if( null != sKey ) {
				//成功取得sKey
				mNM.cancel(NotifyComm.NOTIFY_UNABLE_CONNECT);
				//update user preference
				iCount = 0;
				// Post-increment allows 7 calls with 6 pauses of 5 s; a successful call ends the
				// loop before iCount changes.
				while( (pref=profile.reloadPref( sKey )) == null && iCount++<=RE_TRY_MAX) {
					//timeout，重送一次
					SystemClock.sleep(RE_TRY_MS);
				}
				NotifyComm.showNotify(context, mNM, email,
						((pref == null) ? R.string.msg_reload_pref_fail: R.string.msg_reload_pref_ok),
						((pref == null) ? R.drawable.states_error: R.drawable.reload),
						NotifyComm.NOTIFY_RELOAD_WEBMAIL_PREF_MSG);
				
				//update all contact
				iCount = 0;
				// A null from parseContact counts as failure and repeats the whole reload, with
				// the same 7-call limit.
				while((addr=profile.parseContact(profile.reloadContact( sKey ), null)) == null && iCount++<=RE_TRY_MAX) {
					//timeout，重送一次
					SystemClock.sleep(RE_TRY_MS);
				}
				NotifyComm.showNotify(context, mNM, email,
						((addr == null) ? R.string.msg_reload_contact_fail: R.string.msg_reload_contact_ok),
						((addr == null) ? R.drawable.states_error: R.drawable.reload),
						NotifyComm.NOTIFY_RELOAD_CONTACT_MSG);
				// Results stay visible for ten seconds; only successful ones are then removed, so
				// failure notices remain.
				SystemClock.sleep(10*1000); //10 sec
				if( pref != null ) {
					mNM.cancel(NotifyComm.NOTIFY_RELOAD_WEBMAIL_PREF_MSG);
				}
				if( addr != null ) {
					mNM.cancel(NotifyComm.NOTIFY_RELOAD_CONTACT_MSG);
				}
			}
			else {
				//登入失敗，取消先前顯示的載入中提醒，避免留下notification
				mNM.cancel(NotifyComm.NOTIFY_RELOAD_WEBMAIL_PREF_MSG);
			}
			stopSelf();
		}
	};
}
