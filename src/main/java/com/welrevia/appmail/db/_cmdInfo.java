/*
 * Holds the names and SQL type clauses for a command table. Each row records an account, a source
 * and target folder, a uid, a type_id and a date. Each col_ constant pairs with the attr_ constant
 * that has the same suffix, and every column is declared NOT NULL.
 */
package com.welrevia.appmail.db;

public class _cmdInfo {
    public static final String tb = "_cmdInfo";
    //cols
    public static final String col_id = "id";
    public static final String col_account_id = "account_id";
    public static final String col_folder = "folder";
    public static final String col_to_folder = "to_folder";
    public static final String col_uid = "uid";
    public static final String col_type_id = "type_id";
    /**
     * The Java name is col_date, but the SQL column is named "sent_date".
     */
    public static final String col_date = "sent_date";
    //attrs
    public static final String attr_id = "INTEGER NOT NULL";
    public static final String attr_account_id = "INTEGER NOT NULL";
    public static final String attr_folder = "TEXT NOT NULL";
    public static final String attr_to_folder = "TEXT NOT NULL";
    public static final String attr_uid = "INTEGER NOT NULL";
    public static final String attr_type_id = "INTEGER NOT NULL";
    /**
     * Because of DEFAULT '', an insert that omits sent_date stores an empty string and does not
     * fail the NOT NULL check.
     */
    public static final String attr_date = "CHAR(20) NOT NULL DEFAULT ''";

}
