/*
 * Refreshes the cached message lists of the given mail folders for one account, records each
 * folder's server total, and passes newly refreshed folders to DownloadMailsService. updListMails
 * is reached through the intent queue or called directly by a bound client. For each folder this
 * instance has not handled, it fetches the list from the server, saves it into CacheListMails, and
 * broadcasts that folder's update. hmAccBoxesLoaded and hmAccBoxesTotalRows hold per-account state
 * for the life of the instance. When the instance is destroyed, a background thread writes the
 * collected totals into the cached folder list and rebuilds each account's folder tree.
 */
package com.welrevia.appmail.service;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.welrevia.appmail.Box;
import com.welrevia.appmail.BoxesData;
import com.welrevia.appmail.CacheListBoxes;
import com.welrevia.appmail.CacheListMails;
import com.welrevia.appmail.MailItem;
import com.welrevia.appmail.adapter.ListMailsAdapter;
import com.welrevia.appmail.utl.CmdOper;
import com.welrevia.appmail.utl.NotifyComm;
import com.welrevia.appmail.utl.Utility;
import com.belrodor.api.shared.MailInfo;
import com.belrodor.api.shared.MailList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

public class LoadListMailsService extends IntentService {
	
	private static final String TAG = "LoadListMailsService";
	/**
	 * Extra names read by onHandleIntent. The account id is read with NotifyComm.EXTRAS_lMailId
	 * instead, while EXTRAS_MAIL_ID and EXTRAS_NEED_UPD_BOXES_FULL_NAME are written into the
	 * update broadcast.
	 */
	public static final String EXTRAS_KEY = "EXTRAS_KEY";
	public static final String EXTRAS_MAIL_ID = "EXTRAS_MAIL_ID";
	public static final String EXTRAS_NEED_CHANGE_BOXES = "EXTRAS_NEED_CHANGE_BOXES";
	public static final String EXTRAS_LOAD_MAIL_NUM = "EXTRAS_LOAD_MAIL_NUM";
	public static final String EXTRAS_NEED_UPD_BOXES_FULL_NAME = "EXTRAS_NEED_UPD_BOXES_FULL_NAME";
	
	
	/* block the other callbacks from the same account */
	private HashMap<Long, HashSet<String>> hmAccBoxesLoaded = new HashMap<Long, HashSet<String>>();
	/**
	 * For each account, the total-rows value reported by the server for every folder refreshed.
	 * updListBoxesTreeUI reads it when the service is destroyed.
	 */
	private HashMap<Long, HashMap<String, Integer>> hmAccBoxesTotalRows = new HashMap<Long, HashMap<String, Integer>>();;
	
	private final LoadListMailsServiceBinder mBinder = new LoadListMailsServiceBinder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        	return super.onTransact(code, data, reply, flags);
        }
    };
    
    public class LoadListMailsServiceBinder extends Binder {
    	LoadListMailsService getService() {
            // Return this instance so clients can call public methods
            return LoadListMailsService.this;
        }
    }
	
	public LoadListMailsService() {
		super("LoadListMailsService");
	}
	
	public LoadListMailsService(String name) {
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
    public void onDestroy() {
		Log.i(TAG, "onDestroy");
		
		// The totals are applied on a new thread so onDestroy, which runs on the main thread, does
		// not wait on cache writes.
		Runnable updRunable = new Runnable() {
            @Override
            public void run() {
            	updListBoxesTreeUI();
            }
        };
        new Thread(updRunable).start();
        
		super.onDestroy();
    }
	
	/**
	 * For each account, loads the cached folder list and replaces NUM_TOTAL wherever a folder's
	 * full name matches a recorded total that differs. Example: cached NUM_TOTAL 120 and a
	 * recorded total of 125 for INBOX sets 125 and marks the list for saving; equal values leave
	 * it unchanged.
	 */
	private void updListBoxesTreeUI() {
		boolean bNeedUpd = false;
		Iterator<Entry<Long, HashMap<String, Integer>>> itAccBoxesTotalRows = hmAccBoxesTotalRows.entrySet().iterator();
		while(itAccBoxesTotalRows.hasNext()) {									/* iterator Account */
			Entry<Long, HashMap<String, Integer>> entryAccBoxesTotalRows = itAccBoxesTotalRows.next();
			
			long lMailId = entryAccBoxesTotalRows.getKey();
			HashMap<String, Integer> hmBoxesTotalRows = entryAccBoxesTotalRows.getValue();
			
			CacheListBoxes cacheListBoxes = new CacheListBoxes(this, lMailId);
			BoxesData boxesData = cacheListBoxes.getBoxesData();
			
			// An account with no cached folder list has nothing to patch.
			if(null == boxesData)
				continue;
			
			int needChangeBoxsize = boxesData._alBoxes.size();
			Iterator<Entry<String, Integer>> itBoxesTotalRows = hmBoxesTotalRows.entrySet().iterator();
			while(itBoxesTotalRows.hasNext()) {							/* iterator Boxes */
				Entry<String, Integer> entry = itBoxesTotalRows.next();
				
				String sNeedUpdBoxFullName = entry.getKey();
				int iNeedUpdNumTotal = entry.getValue();
				
				// Every folder is scanned rather than stopping at the first match, so all entries
				// with that name receive the total.
				for (int j = 0; j < needChangeBoxsize; j++) {
					Box box = boxesData._alBoxes.get(j);
					if(box.BOXES.equals(sNeedUpdBoxFullName)) {
						int iOldNumTotal = Utility.safeLongToInt(box.NUM_TOTAL);
						if(iOldNumTotal != iNeedUpdNumTotal) {
							box.NUM_TOTAL = iNeedUpdNumTotal;
							boxesData._alBoxes.set(j, box);
							bNeedUpd = true;
						}
					}
				}
			}													/* iterator Boxes end */
			
			// Writes the patched list back to the cache before rebuilding this account's folder
			// tree.
			if(bNeedUpd) {
				/* update this account */
				cacheListBoxes.saveDirect(boxesData);
				/* update this account's ListBoxesTree */
				Utility.updListBoxesTree(this, lMailId);
			}
		}														/* iterator Account end */
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand");
		
		// A null redelivered intent is dropped here rather than queued for onHandleIntent.
		if (null == intent) {
			Log.w(TAG, "onStartCommand::null == intent");
			return START_STICKY_COMPATIBILITY;
		} else
			return super.onStartCommand(intent, flags, startId);
    }
	
	volatile DownloadMailsService mService;
    boolean mBound = false;
    
    /**
     * Uses the same bind-and-poll pattern as LoadListBoxesService. It waits up to 20 × 200 ms for
     * the callback to set mService and skips the download if no connection arrives.
     */
    private void startDownloadMailsService(long lMailId, ArrayList<String> alNeedDownloadMailBox) {
    	Intent intent = new Intent(this, DownloadMailsService.class);
    	boolean bBindService = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		if(!bBindService)
			return;
		/* 等待onServiceConnected並且取得DownloadMailsService.this參考 */
		for(int i = 20; null == mService && i > 0; i--) {
			SystemClock.sleep(200);
		}
		/* 如果還是沒連線到mService，只好略過了... */
		if(null == mService) {
			unbindService(mConnection);
			return;
		}
		
		Log.i(TAG, "C: START updMails");
		// updMails runs synchronously on this thread; the binding is released only after it
		// returns.
		mService.updMails(lMailId, alNeedDownloadMailBox);
		Log.i(TAG, "C: END updMails");
		if(mBound) {
			Log.i(TAG, "unbindService");
			unbindService(mConnection);
			mBound = false;
			mService = null;
		}
    }
    
	private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        	Log.i(TAG, "onServiceConnected");
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            DownloadMailsService.DownloadMailsServiceBinder binder = (DownloadMailsService.DownloadMailsServiceBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        	Log.i(TAG, "onServiceDisconnected");
            mBound = false;
        }
    };
	
	/**
	 * Synchronized, because a bound client and the intent worker can both call this and both
	 * update the bookkeeping maps.
	 */
	public synchronized void updListMails(String sKey, long lMailId, int iLoadMailNum, 
			ArrayList<String> alNeedChangeBox) {
		Log.i(TAG, "S: START updListMails");
		
		if(null == sKey || 0L == lMailId || null == alNeedChangeBox) {
			Log.w(TAG, "updListMails::null == sKey || 0 == lMailId  || null == alNeedChangeBox");
			return;
		}
		
		/* need download mails's box */
		ArrayList<String> alNeedDownloadMailBox = new ArrayList<String>();
		
		/* 取得這個帳號已經執行的資料夾名稱 */
		HashSet<String> alAccAleadyChangeBox = hmAccBoxesLoaded.get(lMailId);
		// The first call for an account starts with an empty set. The set and the totals map are
		// stored back into the member maps after the loop.
		if(null == alAccAleadyChangeBox) { 
			Log.d(TAG, "not exist::alAccAleadyChangeBox::lMailId = "+lMailId);
			alAccAleadyChangeBox = new HashSet<String>();
		}
		
		HashMap<String, Integer> hmBoxesTotalRows = this.hmAccBoxesTotalRows.get(lMailId);
		if(null == hmBoxesTotalRows)
			hmBoxesTotalRows = new HashMap<String, Integer>();
		
		for(String sBox : alNeedChangeBox) {
		
			// A folder is fetched at most once per account for this instance's lifetime. It is
			// marked before the fetch, so a fetch that returns nothing is not retried by later
			// calls.
			if(alAccAleadyChangeBox.contains(sBox)) { /* already loaded */
				Log.d(TAG, "exist::lMailId = "+lMailId + "; sBox = " + sBox);
				continue;
			} else {
				alAccAleadyChangeBox.add(sBox);
				alNeedDownloadMailBox.add(sBox);
				Log.d(TAG, "add::lMailId = "+lMailId+"; sBox = "+sBox);
			}
			
			CacheListMails cacheInbox = new CacheListMails(LoadListMailsService.this, lMailId, sBox);
			ArrayList<MailItem> al = cacheInbox.getMailInfo();
			int iLoadMailNumTemp = iLoadMailNum;
			
			if(null != al) {
				int iCountCacheMails = al.size();
				// The fetch size is the larger of the requested count and the cached count.
				// Example: iLoadMailNum 20 with 35 cached mails fetches 35; with 10 cached it
				// fetches 20.
				if( iCountCacheMails >= iLoadMailNumTemp ) { 
					/* keep the number of cached mails if it is larger */
					iLoadMailNumTemp = iCountCacheMails;
				}
			}
			MailList ml = loadServerListMail(sBox, sKey, iLoadMailNumTemp);
			// A null result means the server gave no list or no data. The folder then gets no
			// broadcast and no total, but it stays in the download list.
			if(null == saveListMail(this, sBox, lMailId, iLoadMailNumTemp, ml)) {
				continue;
			}
			sendBroadCastToUpdListMails(this, lMailId, sBox);
			
			if(null != ml) {
				// The list's total-rows value is recorded per folder for updListBoxesTreeUI.
				int iNumTotal = ml.getTotalRows();
				hmBoxesTotalRows.put(sBox, iNumTotal);
			}
		}
		
		hmAccBoxesLoaded.put(lMailId, alAccAleadyChangeBox);
		hmAccBoxesTotalRows.put(lMailId, hmBoxesTotalRows);
		
		int alNeedDownloadMailBoxSize = alNeedDownloadMailBox.size();
		// Every folder newly marked in this call goes to the download service, including any whose
		// save returned null.
		if(alNeedDownloadMailBoxSize > 0) {
			Log.d(TAG, "Need download mails::alNeedDownloadMailBox.size() = " + alNeedDownloadMailBoxSize);
			startDownloadMailsService(lMailId, alNeedDownloadMailBox);
		} else {
			Log.d(TAG, "Needn't download mails::alNeedDownloadMailBox.size() = 0");
		}
		
		Log.i(TAG, "S: END updListMails");
	}
	
	/**
	 * The names .Star and .Unread select the starred and unread list commands; any other name is
	 * fetched as an ordinary folder. iLoadMailNum is passed as the last argument to each command,
	 * and the command's null result is returned unchanged.
	 */
	public static MailList loadServerListMail(String sBoxName, String sKey, int iLoadMailNum) {
		MailList mail = null;
		if (sBoxName.equals(".Star")) {
			mail = CmdOper.getStarList(sKey, 0, iLoadMailNum);
		} else if (sBoxName.equals(".Unread")) {
			mail = CmdOper.getUnreadList(sKey, 0, iLoadMailNum);
		} else {
			mail = CmdOper.getMailList(sKey, sBoxName, 0, iLoadMailNum);
		}
		if (mail == null) {
			return null;
		}
		return mail;
	}
	
	/**
	 * Converts the server entries to MailItem in order, giving each its zero-based position, and
	 * saves them in the folder's cache with iLoadMailNum. Returns that list, or null without
	 * touching the cache when the list or its data is null.
	 */
	public static ArrayList<MailItem> saveListMail(Context ctx, String sBoxFullName, 
			long lMailId, int iLoadMailNum, MailList mailList) {
		if (mailList == null){
			return null;
		}
			List<MailInfo> mailInfos = mailList.getData();
			if(null == mailInfos) {
				return null;				
			}
			ArrayList<MailItem> arrMI = new ArrayList<MailItem>();
			int iIndex = 0;
			for (MailInfo info : mailInfos) {
				MailItem mi = ListMailsAdapter.MailInfoToMailItem(info, iIndex);
				arrMI.add(mi);
				iIndex++;
			}
			
			CacheListMails cache = new CacheListMails(ctx, lMailId, sBoxFullName);
			cache.save(arrMI, iLoadMailNum);
			
			return arrMI;
	}
	
	/**
	 * Called after a folder's cache is saved. The broadcast carries the account id and the
	 * folder's full name so receivers can tell which list changed.
	 */
	public static void sendBroadCastToUpdListMails(Context ctx, long lMailId, String sBoxFullName) {
			Intent intent = new Intent(BROADCAST_UPD_CURRENT_LIST_MAILS);
			intent.putExtra(EXTRAS_MAIL_ID, lMailId);
			intent.putExtra(EXTRAS_NEED_UPD_BOXES_FULL_NAME, sBoxFullName);
			ctx.sendBroadcast(intent);
	}
	public static final String BROADCAST_UPD_CURRENT_LIST_MAILS = "com.welrevia.appmail.AppMail.service.BROADCAST_UPD_CURRENT_LIST_MAILS";
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		Log.i(TAG, "onHandleIntent");
		
		// A missing id gives 0 and a missing key null, both rejected by updListMails; a missing
		// count gives 0.
		long lMailId = intent.getLongExtra(NotifyComm.EXTRAS_lMailId, 0);
		String sKey = intent.getStringExtra(EXTRAS_KEY);
		int iLoadMailNum = intent.getIntExtra(EXTRAS_LOAD_MAIL_NUM, 0);
		
		// The folder names arrive as a serialized ArrayList under EXTRAS_NEED_CHANGE_BOXES. A
		// missing entry yields null, which updListMails rejects.
		Bundle extras = intent.getExtras();
		ArrayList<String> alNeedChangeBox = 
			(ArrayList<String>) extras.getSerializable(EXTRAS_NEED_CHANGE_BOXES);
		
		updListMails(sKey, lMailId, iLoadMailNum, 
				alNeedChangeBox); 
	}
}
