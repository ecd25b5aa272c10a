/*
 * Serializable per-account state that holds the current box and mail, the mail and box lists,
 * search settings and the account's database id. The constructor reads the email and the
 * advanced-search flag from Config. It then gets lMailId by inserting that email through BaseApp
 * and closes the database. Within this class only setSearchWord changes bSearch, and it only ever
 * sets it to true.
 */
package com.welrevia.appmail;

import android.content.Context;

import com.welrevia.appmail.utl.BaseApp;
import com.welrevia.appmail.utl.Config;

import java.io.Serializable;
import java.util.ArrayList;

public class CacheData implements Serializable {

	private static final long serialVersionUID = 1L;

	public Box box;
	public MailItem mailItem;
	public ArrayList<MailItem> _alMailInfo;
	
	public boolean bCfgUpd;
	private boolean bSearch=false;
	private String sSearchWord;
	public CacheDataVirtualBox _vBox = new CacheDataVirtualBox();
	public ArrayList<Box> _alBoxes;
	
	public long lMailId;//自動給
	
	/**
	 * Order matters here: EMAIL must be assigned before insertMail uses it, and the database is
	 * closed straight after the insert.
	 */
	public CacheData(Config config, Context context){
		EMAIL = config.getEmail();
		bAdvancedSearch = config.get(Config.Type.ADVANCED_SEARCH, true);
		lMailId=BaseApp.getInstance(context).insertMail(EMAIL);
		BaseApp.closeDb();
		box = new Box();
	}
	public String EMAIL;	
	public boolean isSearch(){
		return bSearch;
	}
	public void setSearchWord(String sSearchWord){
		this.sSearchWord=sSearchWord;
		bSearch=true;
	}
	private boolean bAdvancedSearch;
	
	public boolean isAdvancedSearch(){
		return bAdvancedSearch;
	}
	public void setAdvancedSearch(boolean bAdvancedSearch){
		this.bAdvancedSearch=bAdvancedSearch;
	}
	public String getSearchWord(){
		return sSearchWord;
	}
	public static final String EXTRA_CACHE_DATA = "com.welrevia.appmail.CacheData.EXTRA_CACHE_DATA";
	public static final String EXTRA_FLAG = "com.welrevia.appmail.CacheData.EXTRA_FLAG";
	public static final String EXTRA_OBJ_BOXES = "com.welrevia.appmail.CacheData.EXTRA_OBJ_BOXES";
	public static final String EXTRA_OBJ_BOX = "com.welrevia.appmail.CacheData.EXTRA_OBJ_BOX";

	/**
	 * Integer codes 0 to 4 for the write, reply, reply-all, forward and drafts modes.
	 */
	public static class TypeFlag{
		public static final int WRITE = 0;
		public static final int REPLY = 1;
		public static final int REPLY_ALL = 2;
		public static final int FORWARD = 3;
		public static final int DRAFTS = 4;
	}
	public static final String NOTIFYING_FOLDER = "Notifying_Folder";
	
}
