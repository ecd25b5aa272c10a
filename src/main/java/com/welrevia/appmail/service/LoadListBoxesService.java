/*
 * Handles queued intents that carry an account id and a key. For each account this instance has
 * not handled yet, it fetches the server's folder list and compares it with the locally cached
 * folders through CmpWithLocalBoxes. Any changed folder names go to LoadListMailsService. The
 * hand-off binds to that service, polls about four seconds for the connection callback to store
 * the instance, calls updListMails directly on the worker thread, then unbinds. alAccLoaded and
 * the mService/mBound pair are shared between the worker thread and the connection callbacks.
 */
package com.welrevia.appmail.service;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.welrevia.appmail.CmpWithLocalBoxes;
import com.welrevia.appmail.utl.CmdOper;
import com.welrevia.appmail.utl.Config;
import com.welrevia.appmail.utl.NotifyComm;
import com.belrodor.api.shared.MailFolder;

import java.util.ArrayList;

public class LoadListBoxesService extends IntentService {
	
	private static final String TAG = "LoadListBoxesService";	
	
	/**
	 * Account ids this instance has already processed. An id is added before its work runs, so a
	 * later intent for the same id is skipped even if the earlier fetch returned nothing or found
	 * no changes.
	 */
	private ArrayList<Long> alAccLoaded = new ArrayList<Long>();
	
	private final LoadListBoxesServiceBinder mBinder = new LoadListBoxesServiceBinder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        	return super.onTransact(code, data, reply, flags);
        }
    };
    
    /**
     * Local binder whose getService gives a bound client this service instance, so the client
     * calls its methods directly.
     */
    public class LoadListBoxesServiceBinder extends Binder {
    	LoadListBoxesService getService() {
            // Return this instance so clients can call public methods
            return LoadListBoxesService.this;
        }
    }
	
	public LoadListBoxesService() {
		super("LoadListBoxesService");
	}
	
	public LoadListBoxesService(String name) {
		super(name);
	}
	
	@Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
	
	@Override
    public void onCreate() {
		Log.i(TAG, "onCreate");
    	super.onCreate();
    }
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand::flags = " + flags + "; startId = " + startId);
		
		// A sticky service can be restarted with a null intent. Returning here keeps that intent
		// out of the IntentService queue, where onHandleIntent would read extras from it.
		if (null == intent) {
			Log.w(TAG, "onStartCommand::null == intent");
			return START_STICKY_COMPATIBILITY;
		} else
			return super.onStartCommand(intent, flags, startId);
    }
	
	@Override
    public void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
		// Drops a binding still held when the service is destroyed, so the connection is not left
		// registered.
		if(mBound)
			unbindService(mConnection);
    }
	
	/**
	 * Synchronized, so only one account update runs at a time and alAccLoaded is never changed
	 * concurrently. A zero id is what onHandleIntent passes when the extra is missing.
	 */
	public synchronized void updListBoxes(long lMailId, String sKey) {
		Log.i(TAG, "S: START updListBoxes");
		
		if(0 == lMailId) {
			Log.w(TAG, "lMailId = 0, SQLite cannot find this account");
			return;
		}
		
		if(alAccLoaded.contains(lMailId)) {
			Log.d(TAG, "the same lMailId::"+lMailId);
			return;
		} else {
			alAccLoaded.add(lMailId);
		}
		
		Log.i(TAG, "loadListBoxes");
		Config sharedPrefs = new Config(this);
		// With no key nothing is fetched, but the id still stays marked as loaded.
		if(null != sKey) {
			ArrayList<String> needChangeBox = updListBoxesTree(this, sKey, lMailId);			
			
			// A null or empty comparison result means no folder changed, so the mail-list service
			// is not contacted.
			if(null != needChangeBox && needChangeBox.size() > 0)
				startLoadListMailsService(sKey, lMailId, sharedPrefs.getLoadMailNum(), needChangeBox);
		}
		Log.i(TAG, "S: END updListBoxes");
	}
	
	/**
	 * Static, so a folder refresh can be run with any Context. An INBOX list request for one
	 * message is issued first and its result is discarded. Returns null if the server gives no
	 * folders; otherwise returns the names CmpWithLocalBoxes reports as needing change.
	 */
	public static ArrayList<String> updListBoxesTree(Context ctx, String sKey, long lMailId) {
		/* 取得排序完成的資料夾名稱列表 */
		CmdOper.getMailList(sKey, "INBOX", 0, 1);
		ArrayList<MailFolder> allBox = CmdOper.getFolders(sKey);
		if(null == allBox) {
			Log.w(TAG, "cannot get new ListBoxes from server!");
			return null;
		}

		/* 更新快取資料夾動作處理 */
		/* 傳入兩個參數（新舊資料夾）比較更新資料夾動作 */
		CmpWithLocalBoxes cmpWithLocalBoxes = new CmpWithLocalBoxes(ctx, 
				allBox, 
				sKey, 
				lMailId);
		ArrayList<String> needChangeBox = cmpWithLocalBoxes.getNeedChangeBox();
		
		return needChangeBox;
	}
	
	volatile LoadListMailsService mService;
    boolean mBound = false;
    
    private void startLoadListMailsService(String sKey, long lMailId, int iLoadMailNum, ArrayList<String> needChangeBox) {
    	Intent intentBindListMails = new Intent(this, LoadListMailsService.class);
		boolean bBindService = bindService(intentBindListMails, mConnection, Context.BIND_AUTO_CREATE);
		if(!bBindService)
			return;
		/* 等待onServiceConnected並且取得LoadListMailsService.this參考 */
		for(int i = 20; null == mService && i > 0; i--) {
			SystemClock.sleep(200);
		}
		/* 如果還是沒連線到mService，只好略過了... */
		if(null == mService) {
			unbindService(mConnection);
			return;
		}
		
		Log.i(TAG, "C: START updListMails");
		// The bound service's updListMails runs synchronously on this thread, not through that
		// service's own intent queue.
		mService.updListMails(sKey, lMailId, iLoadMailNum, needChangeBox);
		Log.i(TAG, "C: END updListMails");
		// Clearing mService after unbinding makes the next call wait for a fresh connection
		// instead of reusing the old instance.
		if(mBound) {
			Log.i(TAG, "unbindService");
			unbindService(mConnection);
			mBound = false;
			mService = null;
		}
    }
	
	/**
	 * Publishes the bound LoadListMailsService to the polling loop in startLoadListMailsService. A
	 * disconnect clears mBound only.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        	Log.i(TAG, "onServiceConnected");
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            LoadListMailsService.LoadListMailsServiceBinder binder = (LoadListMailsService.LoadListMailsServiceBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        	Log.i(TAG, "onServiceDisconnected");
            mBound = false;
        }
    };
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		Log.i(TAG, "onHandleIntent");
		
		// A missing id gives 0 and a missing key gives null; updListBoxes treats both as nothing
		// to fetch.
		long lMailId = intent.getLongExtra(NotifyComm.EXTRAS_lMailId, 0);
		String sKey = intent.getStringExtra("EXTRAS_Key");
		
		updListBoxes(lMailId, sKey);
	}
	
}
