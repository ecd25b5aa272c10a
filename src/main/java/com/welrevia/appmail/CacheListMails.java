/*
 * Reads and writes one box's mail list as JSON, in a file whose path PkgAccBox builds from the
 * account id and the box name. save records a cap, creates the mail-info directory if needed, and
 * writes at most that many leading items. getMailInfo parses the file back with Gson. A missing
 * file, null content or a parse exception each make it return null.
 */
package com.welrevia.appmail;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welrevia.appmail.store.PkgAccBox;
import com.welrevia.appmail.utl.Utility;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;

//把ArrayList<MailItem>存在約定好的位置

public class CacheListMails {
	
    private static final String TAG = "CacheListMails";
    
    PkgAccBox pkgAccBox;

    ArrayList<MailItem> _alMailInfo;
	Context context;
    String sBoxDir;
  
    public	CacheListMails(Context context, long lMailId, String strBox){
    	this.context=context;
    	pkgAccBox = new PkgAccBox(context, lMailId, strBox);
    	sBoxDir=pkgAccBox.getBoxDir();
    	//並沒有存入  
    }
    
	public String getBoxDir(){
		return pkgAccBox.getBoxDir();
	}
	
	private int nSaveNum;
	
	public void save(ArrayList<MailItem> alMailInfo, int num){
		this.nSaveNum=num;
		_alMailInfo=alMailInfo;
		saveMailInfo();
	}

	/**
	 * Returning null instead of a File for a path that does not exist lets getMailInfo report null
	 * for a box that was never saved.
	 */
	private File getMailInfoFile() {
		File file = new File(pkgAccBox.getsMailInfoFile());
		if (file.exists())
			return file; // 若檔案存在 則回傳
		else 
			return null;
	}
	public ArrayList<MailItem> getMailInfo() {
		File file = getMailInfoFile();
		if (file == null)
			return null;
		String sContent = Utility.getFileData(file);
		if (sContent == null) return null;
		try {
			Gson gson = new Gson();
			Type type = new TypeToken<ArrayList<MailItem>>(){}.getType();
			ArrayList<MailItem> alMailInfo = gson.fromJson(sContent, type);
			return alMailInfo;
		}catch(Exception e){
			Log.w(TAG, "Exception", e);
		}
		return null;
	}
	private void saveMailInfo(){
		File dir = new File(pkgAccBox.getMailInfoDir());
		// If the directory cannot be created, nothing is written and no error is raised.
		if (!dir.exists())
			if (!dir.mkdirs())
				return;		
		int nCount=_alMailInfo.size();
		
		// Example: with 50 items and nSaveNum 20, the first 20 are written; with 15 items, all 15
		// are written unchanged.
		if(nCount > nSaveNum)
			save(cloneMailInfo(_alMailInfo, nSaveNum));
		else
			save(_alMailInfo);
	}
	
	/**
	 * Copies the first nLen items in order; nIndex counts from 1, so the loop stops right after
	 * item nLen.
	 */
	private ArrayList<MailItem> cloneMailInfo(ArrayList<MailItem> alMailInfo, int nLen){
		ArrayList<MailItem> _alNewMailInfo = new ArrayList<MailItem>();
		
		int nIndex = 1;
		for(MailItem obj:alMailInfo){
			if(nIndex > nLen)
				break;
			else
				_alNewMailInfo.add(obj);
			nIndex++;
		}
		return _alNewMailInfo;
	}
	private void save(ArrayList<MailItem> _alMailInfo){
		Gson gson = new Gson();
		String sData = gson.toJson(_alMailInfo);	
		Utility.saveToFile(pkgAccBox.getsMailInfoFile(), sData, false);
	}
}
