/*
 * Holds the SQL names for a per-group calendar sync table that stores a last anchor value.
 */
package com.welrevia.appmail.db;

public class TableCalendarLastSync {

	public static final String TABLE_NAME = "calendar_last_sync";
	public static final String KEY_ROWID = "_id";
	public static final String KEY_USER_ID = "uid";
	public static final String KEY_GROUP_ID = "group_id";
	public static final String KEY_START = "lStart";
	public static final String KEY_LAST_ANCHOR = "last_anchor";

	/**
	 * The only projected column is "last_anchor"; "uid", "group_id" and "lStart" are declared but
	 * are not returned through this array.
	 */
	public static final String[] COLUMNS = { 
		KEY_LAST_ANCHOR };

}
