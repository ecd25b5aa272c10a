/*
 * Holds the table name, column names and SQL type clauses for the account table; each col_
 * constant pairs with the attr_ constant that has the same suffix.
 */
package com.welrevia.appmail.db;

class _account {   
    static final String tb = "_account";
    //cols
    static final String col_id = "id";
    static final String col_email = "email";
    //attrs
    static final String attr_id = "INTEGER NOT NULL";
	static final String attr_email = "TEXT NOT NULL";

	    
}
