/*
 * Holds the names for a mailbox table: each row has an id, an account_id and a box full name, and
 * the attr_ constants give each column's SQL type with NOT NULL.
 */
package com.welrevia.appmail.db;

class _boxInfo {
	 static final String tb = "_boxInfo";
	    //cols
	    static final String col_id = "id";
	    static final String col_account_id = "account_id";
	    static final String col_boxFullName = "boxFullName";
	    //attrs
	    static final String attr_id = "INTEGER NOT NULL";
	    static final String attr_account_id = "INTEGER NOT NULL";
	    static final String attr_boxFullName = "TEXT NOT NULL";
}
