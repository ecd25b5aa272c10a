/*
 * Holds the names and SQL type clauses for a stored-command table, keyed by account, and a
 * projection of its data columns.
 */
package com.welrevia.appmail.db;

public class _cmdStore {
	
	 public static final String tb = "_cmdStore";
	 //cols
	 public static final String col_account_id = "account_id";
	 public static final String col_uid = "uid";
	 public static final String col_folder = "folder";
	 public static final String col_date = "sent_date";
	 /**
	  * The projection is ordered folder, uid, sent_date and leaves out account_id. Positional
	  * reads against it depend on that order.
	  */
	 public static final String[] COLUMNS = { col_folder, col_uid, col_date };
	 //attrs
	 public static final String attr_account_id = "INTEGER NOT NULL";
	 /**
	  * Unlike the date column in _cmdInfo, this one has no DEFAULT, so every insert must supply
	  * sent_date.
	  */
	 public static final String attr_date = "CHAR(20) NOT NULL";
	 public static final String attr_uid = "INTEGER NOT NULL";
	 public static final String attr_folder = "INTEGER NOT NULL";
	 
}
