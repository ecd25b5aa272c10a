/*
 * Holds the SQL names for the calendar group table and a projection of its data columns.
 */
package com.welrevia.appmail.db;

public class TableCalendarGroup {

	public static final String TABLE_NAME = "calendar_group";
	public static final String KEY_ROWID = "_id";
	public static final String KEY_USER_ID = "uid";
	public static final String KEY_GROUP_ID = "group_id";
	public static final String KEY_OWNER = "owner";
	public static final String KEY_GROUP_NAME = "group_name";
	public static final String KEY_COLOR = "color";
	public static final String KEY_PARENT = "parent";	
	public static final String KEY_SHOW = "show";
	public static final String KEY_DEFAULT = "nDefault";
	public static final String KEY_WRITABLE = "writable";
	public static final String KEY_DELETE = "nDelete";

	/**
	 * Holds seven columns. It leaves out "_id", "uid", KEY_PARENT ("parent") and KEY_DELETE
	 * ("nDelete"), so none of these comes back through this projection.
	 */
	public static final String[] COLUMNS = { 
		KEY_GROUP_ID, KEY_OWNER, KEY_GROUP_NAME, KEY_COLOR, KEY_SHOW, KEY_DEFAULT, KEY_WRITABLE };

}
