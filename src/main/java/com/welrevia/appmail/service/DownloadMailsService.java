/*
 * Queues downloads for up to a configured number of unread mails in each changed box, then runs
 * CmdService and waits for it to stop. onHandleIntent reads the mail id and box names from the
 * intent. updMails fetches that account's record of UIDs already queued and passes it to
 * doDownloadMails for each box. doDownloadMails walks the box's cached mail list and saves
 * download and UN_READ commands through CmdSave. hmAccBoxMailsDownloaded lives as long as the
 * service instance, so a UID is queued at most once per folder in that time.
 */
package com.welrevia.appmail.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.welrevia.appmail.CacheListMails;
import com.welrevia.appmail.CmdSave;
import com.welrevia.appmail.MailItem;
import com.welrevia.appmail.db._cmdTypeName;
import com.welrevia.appmail.store.PkgAccBoxMail;
import com.welrevia.appmail.utl.Config;
import com.welrevia.appmail.utl.NotifyComm;
import com.welrevia.appmail.utl.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class DownloadMailsService extends IntentService {
	private static final String TAG = "DownloadMailsService";

	CmdService mService;
	
	/**
	 * Mail id to folder name to UIDs already counted; updMails, which is synchronized, reads and
	 * updates it.
	 */
	private HashMap<Long, HashMap<String, HashSet<Long>>> hmAccBoxMailsDownloaded = new HashMap<Long, HashMap<String, HashSet<Long>>>();
	
	public DownloadMailsService() 
	{
        super("DownloadMailsService");
	}
	public DownloadMailsService(String name) 
	{
        super(name);
	}
	
	public class DownloadMailsServiceBinder extends Binder 
	{
        DownloadMailsService getService() 
        {
            return DownloadMailsService.this;
        }
    }

	// Binder given to clients
	private final DownloadMailsServiceBinder mBinder = new DownloadMailsServiceBinder()
	{
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply,int flags) throws RemoteException 
		{
			return super.onTransact(code, data, reply, flags);
		}
	};
    
    boolean mBound = false;
    
	@Override
	public IBinder onBind(Intent intent) 
	{
		return mBinder;
	}
	
	@Override
	public void onCreate()
	{
		Log.i(TAG, "onCreate");
		
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		Log.i(TAG, "onDestroy");
			
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.i(TAG, "onStartCommand");
		
		if(null == intent)
		{
			Log.w(TAG, "onStartCommand::null == intent");
			return START_STICKY_COMPATIBILITY;
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Only unread items not seen before count toward the limit, and an item counts even when its
	 * body file already exists. E.g. with a limit of 5 and the first 3 items read, counting starts
	 * at item 4 and stops after five more unread ones.
	 */
	private void doDownloadMails(long lMailId, String sBoxFullName, int nDownloadMailNum, HashMap<String, HashSet<Long>> hmBoxMails)
	{
		CacheListMails cacheListMails = new CacheListMails(this, lMailId, sBoxFullName);
		// Get MailInfo to alMailItems
		ArrayList<MailItem> alMailItems = cacheListMails.getMailInfo();

		if(null == alMailItems)
			return;

		int nTotalNum = alMailItems.size();
		
		if(0 == nTotalNum)
			return;
		
		// E.g. a limit of 10 with 6 items becomes 6; a limit of 0 returns without starting
		// CmdService.
		if(nDownloadMailNum > nTotalNum)
		{
			nDownloadMailNum = nTotalNum;
		}
		
		if(0 == nDownloadMailNum)
			return;
		
		PkgAccBoxMail pkgMailBody = new PkgAccBoxMail(this, lMailId);
		
		CmdSave cmdSave = new CmdSave(this, lMailId);
		
		int nDownloadNum = 0;
		for(int i = 0; i < nTotalNum; i++)
		{
			// Checked before every item, so the loop stops once the package is over its maximum
			// size.
			if(pkgMailBody.isOutOfMaxSize())
				break;
			
			MailItem mailItem = alMailItems.get(i);
			
			if(mailItem.isRead())
				continue;
			
			if(nDownloadNum >= nDownloadMailNum)
				break;
			
			// The UID is recorded before the file check, so a mail counted here is never looked at
			// again by this instance, even when its file exists.
			HashSet<Long> seUid = hmBoxMails.get(mailItem.FOLDER);
			if(null == seUid)
				seUid = new HashSet<Long>();
			else if(seUid.contains(mailItem.UID))
				continue;
			
			seUid.add(mailItem.UID);
			hmBoxMails.put(mailItem.FOLDER, seUid);	
			
			nDownloadNum ++;
			
			pkgMailBody.setData(mailItem.FOLDER, mailItem.UID);

			String sFilePath = "";
			
			boolean isDraftDirs = Utility.isDraftDirs(mailItem.FOLDER);
			
			if(isDraftDirs)
				sFilePath = pkgMailBody.getMailFileHaveImg();
			else
				sFilePath = pkgMailBody.getMailFile();
			
			File file = new File(sFilePath);
			if(file.exists())
			{
				// An existing body file only triggers updDir_LastModifiedTime; no command is
				// saved.
				pkgMailBody.updDir_LastModifiedTime();
				continue;
			}
			
			Log.d(TAG, "Download::mailItem.FOLDER = " + mailItem.FOLDER + "; mailItem.UID = " + mailItem.UID);
			
			// Draft folders use GET_MAIL_IMG and getMailFileHaveImg; other folders use
			// GET_MAIL_BLOCK_IMG and getMailFile.
			String sDoCmd = isDraftDirs ? _cmdTypeName.GET_MAIL_IMG : _cmdTypeName.GET_MAIL_BLOCK_IMG;
			
			cmdSave.saveCmdInfoData_direct(sDoCmd, mailItem.FOLDER, mailItem.UID, mailItem.DATE_RAW);
			
			// Read items were skipped above, so this UN_READ command is always saved with the
			// download.
			if(!mailItem.isRead())
				cmdSave.saveCmdInfoData_direct(_cmdTypeName.UN_READ, mailItem.FOLDER, mailItem.UID, mailItem.DATE_RAW);
		}
		
		// Reached whenever the list had items and the limit was above zero, even if no command was
		// saved.
		startCmdService(lMailId);
	}
	
	private void startCmdService(long lMailId)
	{
		Utility.startCmdService(this, lMailId);
		
		// wait until CmdService has finished
		while(Utility.isServiceRunning(getApplicationContext(), CmdService.class.getName()))
		{
			Log.w(TAG, "CmdService running, wait 2000 ms");
			SystemClock.sleep(2000);
		}
	}
	
	public synchronized void updMails(long lMailId, ArrayList<String> alNeedChangeBox) 
	{
		Log.i(TAG, "S: START updMails");
		
		if(0L == lMailId || null == alNeedChangeBox)
		{
			Log.w(TAG, "updMails::0 == lMailId || null == alNeedChangeBox");
			return;
		}
		
		Config config = new Config(getApplicationContext());
		
		int nDownloadMailNum = 0;
		
		nDownloadMailNum = config.getPreDownloadMailNum();
		
		// 1.downloadMails	
		HashMap<String, HashSet<Long>> hmBoxMails = hmAccBoxMailsDownloaded.get(lMailId);
		if(null == hmBoxMails)
		{	
			hmBoxMails = new HashMap<String, HashSet<Long>>();
		}
		// The same map is shared by every box, so UIDs recorded for one box stay counted for later
		// ones; storing it after each box also saves a map that was just created.
		for(String sBoxFullName : alNeedChangeBox)
		{
			Log.d(TAG, "before downloadMails::hmBoxMails.size() = " + hmBoxMails.size());
			doDownloadMails(lMailId, sBoxFullName, nDownloadMailNum, hmBoxMails);
			Log.d(TAG, "after downloadMails::hmBoxMails.size() = " + hmBoxMails.size());
			hmAccBoxMailsDownloaded.put(lMailId, hmBoxMails);
		}
		
		Log.i(TAG, "S: END updMails");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		Log.i(TAG, "onHandleIntent");
		
		long lMailId = intent.getLongExtra(NotifyComm.EXTRAS_lMailId, 0L);
		// The box list comes as a Serializable extra under the LoadListMailsService key.
		ArrayList<String> alNeedChangeBox = (ArrayList<String>) intent.getExtras().getSerializable(LoadListMailsService.EXTRAS_NEED_CHANGE_BOXES);
		
		updMails(lMailId, alNeedChangeBox);
	}
	
	
}
