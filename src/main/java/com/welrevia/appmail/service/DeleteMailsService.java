/*
 * Trims an account's on-disk mail cache when it is over its size limit, on one background thread
 * per service instance that stops the service when done. The worker turns the configured email
 * into a mail id through BaseApp and closes the database before touching files. First it deletes
 * attachment files older than thirty minutes. If the cache is still too large, it deletes the
 * older cached mails the database picks, or every mail file when none qualify, and then reconciles
 * store records with the files left on disk. After each deleted file, an emptied parent directory
 * is removed too.
 */
package com.welrevia.appmail.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.welrevia.appmail.MailPathRecord;
import com.welrevia.appmail.store.PkgAccBoxMail;
import com.welrevia.appmail.utl.BaseApp;
import com.welrevia.appmail.utl.Config;
import com.welrevia.appmail.utl.Utility;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class DeleteMailsService extends Service {
	private static final String TAG = DeleteMailsService.class.getSimpleName();
	
	/**
	 * Attachments modified within this many milliseconds (1,800,000) are kept;
	 * getAllFilePathAttachment compares it with now minus lastModified.
	 */
	private static final int REMAIN_ATTACHMENT_TIME = 1000 * 60 * 30; // 30 min
	
	/**
	 * Set once by newTask and never cleared, so an instance runs mTask at most once and later
	 * start commands to the same instance start nothing.
	 */
	private Thread thread;
	private Runnable mTask = new Runnable()
	{
		public void run() 
		{
			Log.d(TAG, "SS::run");
			
			Config config = new Config(DeleteMailsService.this);
			
			String sEmail = config.getEmail(); 
			
			// An empty stored email means no account, so nothing is cleaned but the service still
			// stops.
			if(!"".equals(sEmail))
			{
				long lMailId = BaseApp.getInstance(DeleteMailsService.this).getMailId(sEmail);
				
				// The database is closed right after the id lookup; later store calls in this
				// class fetch the instance again through getInstance.
				BaseApp.closeDb();
				
				// A non-positive id means the email has no account record.
				if(lMailId > 0)
				{
					PkgAccBoxMail pkgAccBoxMail = new PkgAccBoxMail(DeleteMailsService.this, lMailId);
					if(pkgAccBoxMail.isOutOfMaxSize())
						deleteMailAttach(pkgAccBoxMail);
					// Checked again because deleting stale attachments may already have brought
					// the size under the limit; mail files go only when that was not enough.
					if(pkgAccBoxMail.isOutOfMaxSize())
						deleteMailFile(pkgAccBoxMail);
				}
			}
			
			Log.d(TAG, "EE::run");
			
			// Runs on the worker thread whether or not any cleanup happened.
			stopSelf();
		}
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
		
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.i(TAG, "onStartCommand::flags = " + flags + "; startId = " + startId);
		
		newTask(startId);
		
		// With START_NOT_STICKY the system does not recreate the service to finish cleanup if the
		// process is killed.
		return START_NOT_STICKY;
	}
	
	private void newTask(int startId)
	{
		if(null == thread)
		{
			// The start id is used only as the thread's name.
			thread = new Thread(null, mTask, String.valueOf(startId));
			thread.start();
		}
	}
	
	private void deleteMailAttach(PkgAccBoxMail pkgAccBoxMail)
	{
		Log.i(TAG, "deleteMailAttach");

		String sAccDir = pkgAccBoxMail.getAccountDir();
		
		File fileDir = new File(sAccDir); 
		
		Set<String> seFullPathAttachment = new HashSet<String>();
		
		getAllFilePathAttachment(seFullPathAttachment, fileDir);
		
		// Nothing old enough under any attachment directory means nothing is deleted here.
		int nTotalSize = seFullPathAttachment.size();
		Log.d(TAG, "getAllFilePathAttachment::nTotalSize = " + nTotalSize);
		if(0 == nTotalSize)
			return;
		
		for(String sFullPathAttachment : seFullPathAttachment)
		{
			Log.d(TAG, "delete attachment file = " + sFullPathAttachment);
			
			File file = new File(sFullPathAttachment);
			
			Utility.deleteAll(new File(sFullPathAttachment));
			
			String sParentPath = file.getParent();
			
			File parent = new File(sParentPath);
			if(parent.isDirectory())
			{
				// Once the last entry in a directory is gone, the directory itself is removed so
				// empty folders do not pile up.
				int nParentListLen = parent.list().length;
				if(nParentListLen == 0)  
				{
					Log.d(TAG, "delete attachment dir = " + sParentPath);
					
					Utility.deleteAll(parent);
				}
			}
		}
	}
	
	/**
	 * Deletes the records chosen by getHalfOldCacheRecord and reconciles afterwards. Sync runs
	 * when the number of old records differs from the number of files on disk before deletion,
	 * e.g. 4 records against 10 files gives 4 != 10, so sync runs; it is skipped only when the
	 * counts match.
	 */
	private synchronized void deleteMailFile(PkgAccBoxMail pkgAccBoxMail)
	{
		Log.i(TAG, "deleteMailFile");

		String sAccDir = pkgAccBoxMail.getAccountDir();
		
		File fileDir = new File(sAccDir); 
		
		Set<MailPathRecord> seHalfOld = new HashSet<MailPathRecord>();
		
		int nSize = getHalfOldCacheRecord(seHalfOld, sAccDir, pkgAccBoxMail.getMailId());
		
		// no old records: drop every cached mail file
		if(nSize == 0)
		{
			deleteAllCacheMail(fileDir);
			return;
		}
		
		// delete the old records, then sync cache data
		Set<String> seAllFileRecord = new HashSet<String>();
		// Listed before any deletion, so its size later is the file count at the start.
		getAllMailFile(fileDir, seAllFileRecord);
		// 1.delete file
		Set<MailPathRecord> seRecord = seHalfOld;
		for(MailPathRecord mailPathRecord : seRecord)
		{
			String sFilePath = mailPathRecord.fullPath;
			
			Log.d(TAG, "delete file = " + sFilePath);
			
			File file = new File(sFilePath);
			
			Utility.deleteAll(new File(sFilePath));
			
			String sParentPath = file.getParent();
			
			File parent = new File(sParentPath);
			if(parent.isDirectory())
			{
				int nParentListLen = parent.list().length;
				if(nParentListLen == 0)  
				{
					Log.d(TAG, "delete dir = " + sParentPath);
					
					Utility.deleteAll(parent);
					
					// The store record goes only when its directory ends up empty; a directory
					// still holding files keeps its record.
					deleteCmdStore(mailPathRecord);
				}
			}
		}
		// 2.sync
		int nFileListLen = seAllFileRecord.size();
		if(nSize != nFileListLen) // sync
		{
			syncCacheData(sAccDir, pkgAccBoxMail.getMailId());
		}
	}
	
	/**
	 * Removes every file getAllMailFile finds, plus parents left empty; store records are not
	 * touched here.
	 */
	private void deleteAllCacheMail(File fileDir)
	{
		Set<String> seAllFileRecord = new HashSet<String>();
		getAllMailFile(fileDir, seAllFileRecord);
		
		for(String sFilePath : seAllFileRecord)
		{
			Log.d(TAG, "delete file = " + sFilePath);
			
			File file = new File(sFilePath);
			
			Utility.deleteAll(new File(sFilePath));
			
			String sParentPath = file.getParent();
			
			File parent = new File(sParentPath);
			if(parent.isDirectory())
			{
				int nParentListLen = parent.list().length;
				if(nParentListLen == 0)  
				{
					Log.d(TAG, "delete dir = " + sParentPath);
					
					Utility.deleteAll(parent);
				}
			}
		}
	}
	
	// cache process
	private void syncCacheData(final String sAccDir, final long lMyMailId)
	{
		// 1.get All Cache
		Set<MailPathRecord> seAll = new HashSet<MailPathRecord>();
		// Cache records become "mailId/folder/uid" keys so they can be compared with keys rebuilt
		// from file paths.
		getAllCacheMailRecord(seAll, sAccDir, lMyMailId);
		
		Set<String> seCacheFileRecord = new HashSet<String>();
		
		for(MailPathRecord mailPathRecord : seAll)
		{
			String sCacheData = (new StringBuilder()).append(mailPathRecord.lMailId).append("/").append(mailPathRecord.folder).append("/").append(mailPathRecord.lUid).toString();
			seCacheFileRecord.add(sCacheData);
		}
		
		// 2.get All Mail  
		
		File fileDir = new File(sAccDir); 
		
		Set<String> seAllFileRecord = new HashSet<String>();
		getAllMailFile(fileDir, seAllFileRecord);
		
		Set<String> seFileRecord = new HashSet<String>();
		
		for(String sFileData : seAllFileRecord)
		{
			// Paths are read as .../mailId/folder/uid/fileName, e.g. one ending "12/3/456/456"
			// yields key "12/3/456". Files directly under an "attachment" directory are skipped,
			// and non-numeric segments are logged and ignored.
			String [] arrData = sFileData.split("/");
			int nLen = arrData.length;
			try
			{
				String sSecond = arrData[nLen-2];
				if("attachment".equals(sSecond))
					continue;
				// UID
				long lUid = Long.parseLong(sSecond);
				// get Folder
				long folder = Long.parseLong(arrData[nLen-3]);
				// get MailId
				long lMailId = Long.parseLong(arrData[nLen-4]);
				
				// store data
				String sFileData2 = lMailId + "/" + folder + "/" + lUid;
				seFileRecord.add(sFileData2);
			}
			catch (NumberFormatException e)
			{
				Log.d(TAG, e.getMessage());
			}
		}
		
		// 3.1.delete cache data without a file
		
		Set<String> seTmp = seCacheFileRecord;
		for(String sCacheData : seTmp)
		{
			// A cache record with no matching file on disk has its store entry deleted.
			if(!seFileRecord.contains(sCacheData))
			{
				String [] arrData = sCacheData.split("/");
				
				long lMailId = Long.parseLong(arrData[0]);
				
				long folder = Long.parseLong(arrData[1]);
				
				long lUid = Long.parseLong(arrData[2]);
				
				BaseApp.getInstance(getApplicationContext()).deleteCmdStore(lMailId, folder, lUid);
			}
		}
		
		// 3.2.delete file without cache data
		seTmp = seFileRecord;
		for(String sCacheData : seTmp)
		{
			if(!seCacheFileRecord.contains(sCacheData))
			{
				String [] arrData = sCacheData.split("/");
				
				// The path is rebuilt as sAccDir + folder/uid/uid; the key's mail id is not used.
				String sFilePath = sAccDir + arrData[1] + "/" + arrData[2] + "/" + arrData[2];
				
				Log.d(TAG, "sync delete file = " + sFilePath);
				
				File file = new File(sFilePath);
				
				Utility.deleteAll(new File(sFilePath));
				
				String sParentPath = file.getParent();
				
				File parent = new File(sParentPath);
				if(parent.isDirectory())
				{
					int nParentListLen = parent.list().length;
					if(nParentListLen == 0)  
					{
						Log.d(TAG, "sync delete dir = " + sParentPath);
						
						Utility.deleteAll(parent);
					}
				}
			}
		}
		
	}
	
	/**
	 * Recursive walk; a missing directory or a null listing ends that branch quietly. A file
	 * qualifies when its parent path contains "attachment" anywhere and it is older than the
	 * limit, e.g. modified 45 minutes ago gives 2,700,000 > 1,800,000, so it is collected.
	 */
	private void getAllFilePathAttachment(Set<String> seFullPathAttachment, File fileDir)
	{
	      if (!fileDir.exists())
	      {
	          return;
	      } 
	      
	      File[] allFiles = fileDir.listFiles();
	      if (allFiles == null)
	      {
	          return;
	      } 
	      for(File tmp : allFiles)
	      {
	          if(tmp.isFile())
	          {
	        	  String sFullPath = tmp.getPath();
	        	  String sParent = tmp.getParent();
	        	  if(sParent.contains("attachment"))
	        	  {
	        		  // remain the attachment by 30 mins
	        		  long lCreateFileMilisecond =  tmp.lastModified();
	        		  long lCurrentMillisecond = System.currentTimeMillis();
	        		  if((lCurrentMillisecond - lCreateFileMilisecond) > REMAIN_ATTACHMENT_TIME)
	        		  {
	        			  seFullPathAttachment.add(sFullPath);
	        		  }
	        	  }
	          }
	          else
	          {
	              getAllFilePathAttachment(seFullPathAttachment, tmp);
	          }
	      }
		
	}
	
	private void getAllMailFile(File fileDir, Set<String> seAllFileRecord)
	{
	      if (!fileDir.exists())
	      {
	          return;
	      } 
	      
	      File[] allFiles = fileDir.listFiles();
	      if (allFiles == null)
	      {
	          return;
	      } 
	      for(File tmp : allFiles)
	      {
	          if(tmp.isFile())
	          {
	        	  String sFullPath = tmp.getPath();
	        	  seAllFileRecord.add(sFullPath);
	          }
	          else
	          {
	        	  // ListMails directories are never entered, so their files are never deleted or
	        	  // counted for sync.
	        	  if(tmp.getName().equals("ListMails"))
	        		  continue;
	        		  
	              getAllMailFile(tmp, seAllFileRecord);
	          }
	      }
		
	}
	
	private void deleteCmdStore(MailPathRecord mailPathRecord)
	{
		long lMailId = mailPathRecord.lMailId;
		long folder = mailPathRecord.folder;
		long lUid = mailPathRecord.lUid;
		// A positive return from the store deletion is logged as success.
		int nCount = BaseApp.getInstance(getApplicationContext()).deleteCmdStore(lMailId, folder, lUid);
		
		Log.i(TAG, "delete dir store record = " + mailPathRecord.fullPath + "  " + (nCount > 0 ? "Success" : "Fail"));
		
	}
	
	private void getAllCacheMailRecord(Set<MailPathRecord> seAll, String sAccDir, long lMyMailId)
	{
		BaseApp.getInstance(getApplicationContext()).getAllCacheMailRecord(seAll, lMyMailId, sAccDir);
	}
	
	private int getHalfOldCacheRecord(Set<MailPathRecord> seHalfOld, String sAccDir, long lMyMailId)
	{
		Config config = new Config(getApplicationContext());
		// Days to keep come from config, default "7", parsed with Integer.parseInt, which throws
		// on a non-numeric value.
		int nDaysMax = Integer.parseInt(config.get(Config.Type.MAX_CACHE_KEEP_DAYS, "7"));
		return BaseApp.getInstance(getApplicationContext()).getHalfOldCacheRecord(seHalfOld, lMyMailId, sAccDir, nDaysMax);
	}
	
}
