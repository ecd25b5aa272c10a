/*
 * Holds the names and SQL type clauses for a command-type table that has an integer id and a text
 * name.
 */
package com.welrevia.appmail.db;

class _cmdType {
    public static final String tb = "_cmdType";
    //cols
    public static final String col_id = "id";
    public static final String col_name = "name";
    //attrs
    public static final String attr_id = "INTEGER NOT NULL";
    public static final String attr_name = "TEXT NOT NULL";
}
