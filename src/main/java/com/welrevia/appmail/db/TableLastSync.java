/*
 * Holds the SQL names for a last-sync table keyed by user and a type column, plus two int type
 * codes.
 */
package com.welrevia.appmail.db;

public class TableLastSync {

	public static final String TABLE_NAME = "last_sync";
	public static final String KEY_ROWID = "_id";
	public static final String KEY_USER_ID = "uid";
	public static final String KEY_LAST_ANCHOR = "last_anchor";
	public static final String KEY_SYNCTYPE = "type";
	
	/**
	 * These are distinct int codes, 0 and 1, and any added code must differ from both to stay
	 * distinguishable.
	 */
	public static final int BULLETIN_TYPE = 0;
	public static final int BULLETIN_DELETE_TYPE = 1;
	

	public static final String[] COLUMNS = { KEY_LAST_ANCHOR };

}
