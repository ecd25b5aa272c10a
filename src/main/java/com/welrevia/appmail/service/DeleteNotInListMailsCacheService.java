/*
 * Deletes the entries in one mailbox's cache directory whose numeric names are not UIDs in that
 * box's cached mail list. IntentService runs each intent in turn on its worker thread; the intent
 * gives the mail id and box full name, and CacheListMails supplies both the directory and the
 * MailItem list. Any child named by a number missing from the list is removed with
 * Utility.deleteAll; ListMails and other non-numeric names are left alone.
 */
package com.welrevia.appmail.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.welrevia.appmail.CacheListMails;
import com.welrevia.appmail.MailItem;
import com.welrevia.appmail.utl.BroadcastComm;
import com.welrevia.appmail.utl.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class DeleteNotInListMailsCacheService extends IntentService {
	private static final String TAG = DeleteNotInListMailsCacheService.class.getSimpleName();
	
	public DeleteNotInListMailsCacheService() 
	{
		super(TAG);
	}
	public DeleteNotInListMailsCacheService(String name) 
	{
        super(name);
	}
	
	@Override
	public void onCreate()
	{
		Log.i(TAG, "onCreate");
		
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.i(TAG, "onStartCommand");
		
		if(null == intent)
		{
			Log.w(TAG, "onStartCommand::null == intent");
			
			// A null intent is answered without queuing work, so onHandleIntent never receives
			// null.
			return START_STICKY_COMPATIBILITY;
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{
		Log.i(TAG, "onDestroy");
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		Log.i(TAG, "onHandleIntent");
		
		long lMailId = intent.getLongExtra(BroadcastComm.EXTRA_MAIL_ID, 0L);
		// 0 is the getLongExtra default, so a missing id stops the work.
		if(0L == lMailId)
		{
			Log.d(TAG, "lMailId = 0");
			return;
		}
		
		String sBoxFullName = intent.getStringExtra(BroadcastComm.EXTRA_BOX_FULLNAME);
		CacheListMails cacheListMails = new CacheListMails(getApplicationContext(), lMailId, sBoxFullName);
		// 1. get dir
		String sBoxDir = cacheListMails.getBoxDir();
		
		Log.d(TAG, "sBoxDir = " + sBoxDir);
		
		File boxDir = new File(sBoxDir);
		if(!boxDir.isDirectory())
		{
			return;
		}
		
		File[] dirs = boxDir.listFiles();
		
		// 2. get Cache data from listsMail file
		Set<Long> seListsMailUid = new HashSet<Long>();
		ArrayList<MailItem> alMailItems = cacheListMails.getMailInfo();
		// Without a mail list nothing is deleted, so an unreadable list cannot empty the whole
		// box.
		if(null == alMailItems)
			return;
		
		for(MailItem mailItem : alMailItems)
		{
			seListsMailUid.add(mailItem.UID);
		}
		
		int nDirLength = dirs.length;
		for(int i = 0; i < nDirLength; i++)// loop for files (UID)
		{
			File file = dirs[i];
			
			String sFileName = file.getName();
			
			if("ListMails".equals(sFileName))
				continue;
			
			// check file
			Long lFileUid;
			try
			{
				lFileUid = Long.valueOf(sFileName);
			}
			catch (NumberFormatException e) 
			{
				continue;
			}
			// E.g. a directory "1532" stays when 1532 is a listed UID and is deleted otherwise.
			if(!seListsMailUid.contains(lFileUid)) 
				Utility.deleteAll(file);
		}
	}
	
}
