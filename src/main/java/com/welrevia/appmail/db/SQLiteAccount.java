/*
 * Keeps the mail app's local SQLite database: accounts and mailboxes, a queue of pending mail
 * commands with its table of command names, an index of cached messages, bulletins, sync anchors,
 * and calendar groups and events. The open helper builds every table through a chain of create
 * steps that all use IF NOT EXISTS. The same chain therefore serves a fresh install and every
 * upgrade, and onUpgrade then runs the data and preference migrations gated by the old version.
 * Most text is wrapped by DatabaseUtils.sqlEscapeString before it is written, and lookups bind
 * that same wrapped form; readers that hand text back strip it with getNoEscapeChar. Writers that
 * must not duplicate rows update by key first and insert only when no row changed.
 */
package com.welrevia.appmail.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import com.welrevia.appmail.CalendarGroup;
import com.welrevia.appmail.Color;
import com.welrevia.appmail.Event;
import com.welrevia.appmail.MailPathRecord;
import com.welrevia.appmail.R;
import com.welrevia.appmail.store.PkgIStore;
import com.welrevia.appmail.utl.Config;
import com.welrevia.appmail.utl.Utility;
import com.belrodor.api.shared.bulletin.Bulletin;
import com.belrodor.api.shared.calendar.CalendarData;
import com.belrodor.api.shared.calendar.CalendarDeleteData;
import com.belrodor.api.shared.calendar.CalendarRecurrence;
import com.belrodor.api.shared.uti.SharedUtility;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The platform opens the named database on the first getWritableDatabase call. It then runs
 * onCreate, onUpgrade or onDowngrade by comparing the stored version with DATABASE_VERSION.
 */
public class SQLiteAccount extends SQLiteOpenHelper {
	private static final String TAG = "SQLiteAccount";
	/**
	 * Used by the upgrade steps to reach Config, the package store and string resources, and to
	 * build the package's external files path.
	 */
	private Context context;
	/**
	 * Raising this makes the next open call onUpgrade with the stored number as oldVersion. Each
	 * migration there is gated on oldVersion, so a new step needs its own bound.
	 */
	private static final int DATABASE_VERSION = 14;
	private static final String DATABASE_NAME = "AppMail";
	/**
	 * One row per email, unique on email. The email is stored in its sqlEscapeString form, quotes
	 * included. Its id is the account id that other tables hold as account_id or uid.
	 */
	private static final String CREATE_account = 
			  "CREATE TABLE IF NOT EXISTS _account "
			+ "(id INTEGER NOT NULL, "
			+ "email TEXT NOT NULL, "
			+ "PRIMARY KEY (id), "
			+ "UNIQUE (email) "
			+ ");";
	/**
	 * Mailbox names per account, unique on the pair. The name is stored escaped, the same way as
	 * the account email.
	 */
	private static final String CREATE_boxInfo = 
			  "CREATE TABLE IF NOT EXISTS _boxInfo "
			+ "(id INTEGER NOT NULL, "
			+ "account_id INTEGER NOT NULL, "
			+ "boxFullName TEXT NOT NULL, "
			+ "PRIMARY KEY (id), "
			+ "UNIQUE (account_id,boxFullName) "
			+ "); ";
	/**
	 * Queue of pending mail commands, where type_id points at _cmdType.id. getCmdInfo reads rows
	 * back in id order, so commands replay in the order they were inserted. Databases created
	 * before this column existed gain sent_date through upgradeCmdInfoTable.
	 */
	private static final String CREATE_cmdInfo = 
			  "CREATE TABLE IF NOT EXISTS _cmdInfo "
			+ "(id INTEGER NOT NULL, "
			+ "type_id INTEGER NOT NULL, "
			+ "account_id INTEGER NOT NULL, "
			+ "folder INTEGER NOT NULL, "
			+ "uid INTEGER NOT NULL, "
			+ "to_folder INTEGER NOT NULL, "
			+ "sent_date CHAR(20) NOT NULL DEFAULT '', "
			+ "PRIMARY KEY (id) "
			+ "); ";
	
	/**
	 * Lookup of command names. The UNIQUE name and the existence check in insertCmdTypeName keep
	 * repeated seeding from adding rows.
	 */
	private static final String CREATE_cmdType = 
			  "CREATE TABLE IF NOT EXISTS _cmdType " 
			+ "(id INTEGER NOT NULL, "
			+ "name TEXT NOT NULL, "
			+ "PRIMARY KEY (id), "
			+ "UNIQUE (name) "
			+ "); ";
	
	/**
	 * Index of cached messages, at most one row per (account_id, folder, uid). saveCmdStore writes
	 * it, and the cache pruning readers select from it by account and sent_date.
	 */
	private static final String CREATE_cmdStore = 
			  "CREATE TABLE IF NOT EXISTS _cmdStore "
			+ "(account_id INTEGER NOT NULL, "
			+ "folder INTEGER NOT NULL, "
			+ "uid INTEGER NOT NULL, "
			+ "sent_date CHAR(20) NOT NULL, "
			+ "UNIQUE (account_id,folder,uid) "
			+ "); ";

	/**
	 * Bulletins per account (uid). Because of ON CONFLICT REPLACE on (uid, bulletin_id), a plain
	 * insert of a known bulletin deletes the old row and writes a new one with a new _id. deleted
	 * takes 0, 1 or the transient mark 2 set by insertBulletins.
	 */
	private static final String CREATE_TABLE_BULLETIN = 
			  "CREATE TABLE IF NOT EXISTS bulletin " 
			+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "uid INTEGER NOT NULL, "
			+ "bulletin_id INTEGER NOT NULL, "
			+ "publisher CHAR(255) NOT NULL, "
			+ "publisher_name TEXT NOT NULL DEFAULT '', "
			+ "subject TEXT, "
			+ "date_from DATETIME, "
			+ "date_to DATETIME, "
			+ "send_mail TINYINT(1) NOT NULL DEFAULT 0, "
			+ "important TINYINT(1) NOT NULL DEFAULT 0, "
			+ "publish_date DATETIME NOT NULL, "
			+ "content TEXT NOT NULL, "
			+ "display_on_login_page TINYINT(1) NOT NULL DEFAULT 0, "
			+ "sendType TINYINT(1) NOT NULL DEFAULT 0, "
			+ "deleted TINYINT(1) NOT NULL DEFAULT 0, "
			+ "domain TEXT NOT NULL DEFAULT '', "
			+ "department TEXT NOT NULL DEFAULT '', "
			+ "departments_name TEXT NOT NULL DEFAULT '', "
			+ "group_name TEXT NOT NULL DEFAULT '', "
			+ "UNIQUE (uid, bulletin_id) ON CONFLICT REPLACE "
			+ "); ";
	
	/**
	 * Holds one anchor per (uid, type). The REPLACE conflict rule lets insertLastSyncTime
	 * overwrite an anchor with a plain insert. last_anchor holds "yyyy-MM-dd HH:mm:ss" text.
	 */
	private static final String CREATE_TABLE_LAST_SYNC = 
			  "CREATE TABLE IF NOT EXISTS last_sync " 
			+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "uid INTEGER NOT NULL, "
			+ "type TINYINT(1) NOT NULL DEFAULT 0, "
			+ "last_anchor DATETIME NOT NULL, "
			+ "UNIQUE (uid, type) ON CONFLICT REPLACE "
			+ "); ";
	
	/**
	 * Event cache. Rows are unique on (uid, group_id, id, lStart), so each occurrence of a
	 * repeating event with its own start millis is a separate row. lStart and lEnd are the millis
	 * used for range queries, and dstart and dend keep the date text.
	 */
	private static final String CREATE_TABLE_CALENDAR_EVENT = 
			  "CREATE TABLE IF NOT EXISTS calendar " 
			+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "uid INTEGER NOT NULL, "
			+ "id INTEGER NOT NULL, "
			+ "group_id INTEGER NOT NULL, "
			+ "rec_parent_id INTEGER DEFAULT NULL, "
			+ "owner CHAR(255) NOT NULL, "
			+ "subject CHAR(255) DEFAULT NULL, "
			+ "location CHAR(255) DEFAULT NULL, "
			+ "icon CHAR(20) DEFAULT NULL, "
			+ "all_day TINYINT(1) NOT NULL DEFAULT 0, "
			+ "lStart INTEGER NOT NULL, "
			+ "lEnd INTEGER NOT NULL, "
			+ "dstart CHAR(20) NOT NULL, "
			+ "dend CHAR(20) NOT NULL, "
			+ "tzstart CHAR(255) DEFAULT NULL, "
			+ "tzend CHAR(255) DEFAULT NULL, "
			+ "body TEXT DEFAULT NULL, "
			+ "busy_status TINYINT(1) NOT NULL DEFAULT 0, "
			+ "custom_status CHAR(50) DEFAULT NULL, "
			+ "importance TINYINT(1) NOT NULL DEFAULT 5, "
			+ "sensitivity TINYINT(4) NOT NULL DEFAULT 0, "
			+ "rec_type SMALLINT(6) NOT NULL DEFAULT -1, "
			+ "rec_interval INTEGER(11) NOT NULL, "
			+ "rec_month_of_year SMALLINT(6) NOT NULL, "
			+ "rec_day_of_month SMALLINT(6) NOT NULL, "
			+ "rec_day_of_week_mask CHAR(16) DEFAULT NULL, "
			+ "rec_instance SMALLINT(6) NOT NULL, "
			+ "rec_start_date_pattern CHAR(32) DEFAULT NULL, "
			+ "rec_no_end_date TINYINT(1) NOT NULL, "
			+ "rec_end_by_repeat SMALLINT(1) NOT NULL, "
			+ "rec_repeat_times SMALLINT(6) NOT NULL DEFAULT -1, "
			+ "rec_end_date_pattern CHAR(32) DEFAULT NULL, "
			+ "reminder_time DATETIME DEFAULT NULL, "
			+ "reminder TINYINT(1) NOT NULL DEFAULT 0, "
			+ "UNIQUE (uid, group_id, id, lStart) ON CONFLICT REPLACE "
			+ "); ";
	
	/**
	 * Calendar groups per account. nDelete is the mark-and-sweep flag of insertCalendarGroups, and
	 * color holds hexadecimal text that getCalendarGroups parses.
	 */
	private static final String CREATE_TABLE_CALENDAR_GROUP = 
			  "CREATE TABLE IF NOT EXISTS calendar_group " 
			+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "uid INTEGER NOT NULL, "
			+ "group_id INTEGER NOT NULL, "
			+ "owner CHAR(255) NOT NULL, "
			+ "group_name CHAR(255) NOT NULL, "
			+ "color CHAR(10) DEFAULT NULL, "
			+ "parent INTEGER DEFAULT NULL, "
			+ "show TINYINT(1) NOT NULL DEFAULT 1, "
			+ "nDelete TINYINT(1) NOT NULL DEFAULT 0, "
			+ "nDefault TINYINT(1) NOT NULL DEFAULT 0, "
			+ "writable TINYINT(1) NOT NULL DEFAULT 0, "
			+ "UNIQUE (uid, group_id) ON CONFLICT REPLACE "
			+ "); ";
	
	/**
	 * Sync anchor per (uid, group_id, lStart), stored as an integer. A window start with no row
	 * reads back as 0.
	 */
	private static final String CREATE_TABLE_CALENDAR_LAST_SYNC = 
			  "CREATE TABLE IF NOT EXISTS calendar_last_sync " 
			+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "uid INTEGER NOT NULL, "
			+ "group_id INTEGER NOT NULL, "
			+ "lStart INTEGER NOT NULL, "
			+ "last_anchor INTEGER NOT NULL DEFAULT 0, "
			+ "UNIQUE (uid, group_id, lStart) ON CONFLICT REPLACE "
			+ "); ";
	
	/**
	 * Nothing is opened here. The file is created or migrated on the first getWritableDatabase
	 * call.
	 */
	public SQLiteAccount(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * On a fresh install the full creation chain runs, so every table starts in its current shape
	 * with the command names seeded.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(TAG, "onCreate");
		checkTableColumn(db);
	}
	
	/**
	 * Each statement here is IF NOT EXISTS and each seed checks before inserting, so running this
	 * on an existing database only adds what is missing. _cmdType must exist before any name is
	 * seeded; createDB_Version_2 creates it before the later steps insert into it.
	 */
	private void checkTableColumn(SQLiteDatabase db) {
		db.execSQL(CREATE_account);
		db.execSQL(CREATE_boxInfo); 
		createDB_Version_2(db);
		createDB_Version_3_4(db);
		createDB_Version_6(db);
		createDB_Version_7(db);
		createDB_Version_8(db);
		createDB_Version_14(db);
	}
	
	private void createDB_Version_2(SQLiteDatabase db) {
		Log.d(TAG, "createDB_Version_2");
		db.execSQL(CREATE_cmdInfo);
		db.execSQL(CREATE_cmdType);
		// On an empty table each seeded name takes the next id in call order, so ids follow the
		// order of these calls.
		insertCmdTypeName(db, _cmdTypeName.STAR);
		insertCmdTypeName(db, _cmdTypeName.UN_STAR);
		insertCmdTypeName(db, _cmdTypeName.READ);
		insertCmdTypeName(db, _cmdTypeName.UN_READ);
		insertCmdTypeName(db, _cmdTypeName.MOVE);
		insertCmdTypeName(db, _cmdTypeName.TRASH);
		insertCmdTypeName(db, _cmdTypeName.DELETE);
	}

	private void createDB_Version_3_4(SQLiteDatabase db) {
		Log.d(TAG, "createDB_Version_3_4");
		// On a database that already holds the earlier names, these four are inserted after them
		// and get the next ids.
		insertCmdTypeName(db, _cmdTypeName.SAVE_DRAFT);
		insertCmdTypeName(db, _cmdTypeName.SEND_MAIL);
		insertCmdTypeName(db, _cmdTypeName.GET_MAIL_BLOCK_IMG);
		insertCmdTypeName(db, _cmdTypeName.GET_MAIL_IMG);
	}
	
	private void createDB_Version_6(SQLiteDatabase db) {
		Log.d(TAG, "createDB_Version_6");
		// Bulletin table, including the domain and department columns that upgradeBulletinTable
		// adds to older copies.
		db.execSQL(CREATE_TABLE_BULLETIN);
	}
	
	private void createDB_Version_7(SQLiteDatabase db) {
		Log.d(TAG, "createDB_Version_7");
		// Adds one more command name after the earlier ones.
		insertCmdTypeName(db, _cmdTypeName.DELETE_AUTO);
	}
	
	private void createDB_Version_8(SQLiteDatabase db) {
		Log.d(TAG, "createDB_Version_8");
		// Table of per-type sync anchors read by getLastSyncTime.
		db.execSQL(CREATE_TABLE_LAST_SYNC);
	}
	
	private void createDB_Version_14(SQLiteDatabase db) {
		Log.d(TAG, "createDB_Version_14");
		// Calendar tables and the message cache index, all created empty.
		db.execSQL(CREATE_TABLE_CALENDAR_GROUP);
		db.execSQL(CREATE_TABLE_CALENDAR_EVENT);
		db.execSQL(CREATE_TABLE_CALENDAR_LAST_SYNC);
		db.execSQL(CREATE_cmdStore);
	}
	
	/**
	 * Inserts a command type name unless it already exists.
	 * @param db the database
	 * @param sType the command type name
	 * @return row ID of the existing or newly inserted row, or -1 if an error occurred
	 */
    private long insertCmdTypeName(SQLiteDatabase db, String sType) {
    	// The bound value is the escaped form, which matches what is stored in name. An existing
    	// seed row is therefore found and its id returned instead of a duplicate being inserted.
    	long lId;
    	Cursor cursor = db.query("_cmdType",
    			new String[] {"id"},
				"name" + " = ? ",
    			new String[] { DatabaseUtils.sqlEscapeString(sType)}, 
    			null, null, null);
    	if (null != cursor && 0 < cursor.getCount()) {
    		cursor.moveToFirst();
    		lId = cursor.getLong(0);
    		cursor.close();
    		Log.i(TAG, "[EXIST] sType = " + sType + "; lId = " + lId);
    		return lId;
    	}
    	if (null != cursor)
        	cursor.close();
		
		// A failed insert returns -1 and is retried after a one-second sleep. The check runs
		// before the decrement, so the loop makes up to 21 inserts and 20 sleeps, then returns -1
		// if every insert failed.
		final int NO_OF_RETRY = 20;
		int nReTryTimes = NO_OF_RETRY;
		ContentValues values = new ContentValues();
		values.put("name", DatabaseUtils.sqlEscapeString(sType));
		while (true) {
			lId = db.insert("_cmdType", null, values);
			if (-1 != lId)
				break;
			if (0 >= nReTryTimes--)
				break;
			Log.w(TAG, "[FAIL] INSERT: _cmdType.col_type = " + sType + "; _cmdType.col_id = " + lId);
			SystemClock.sleep(1000);
		}

		Log.i(TAG, "[OK] INSERT: _cmdType.col_type = " + sType + "; _cmdType.col_id = " + lId);
		
		return lId;
    }

    /**
     * Runs sql and, on SQLException, logs it, sleeps 500 ms and calls itself with one fewer try
     * until the count reaches 1. A count of 10 gives at most 10 executions and about five seconds
     * of sleeping. The exception is never rethrown, so the caller cannot tell success from giving
     * up.
     */
    private void doSqlReTry(SQLiteDatabase db, String sql, int nReTryTimes) {
		boolean bDone = true;
		try {
    		db.execSQL(sql);
    	} catch (SQLException e) {
    		bDone = false;
    		Log.w(TAG, e.toString());
    	}
		if (bDone)
			return;
		Log.d(TAG, "wait 500 ms; nReTryTimes = " + nReTryTimes + "; sql = " + sql);
		SystemClock.sleep(500);
		if (1 >= nReTryTimes) return;
		doSqlReTry(db, sql, nReTryTimes - 1);
    }
    
    /**
     * Entry point with 10 tries. Subclasses may call it for statements that can fail while the
     * database is busy.
     */
    protected void doSqlReTry(SQLiteDatabase db, String sql) {
		final int NO_OF_RETRY = 10;
		Log.d(TAG, "doSqlReTry, times = " + NO_OF_RETRY);
		doSqlReTry(db, sql, NO_OF_RETRY);
    }
	
    /**
     * Only calendar_group is rebuilt: it is dropped and recreated empty. That loses each group's
     * chosen color and show flag, while every other table is kept as is.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	Log.d(TAG, "onDowngrade: oldVersion = " + oldVersion + "; newVersion = " + newVersion);
    	db.execSQL("DROP TABLE IF EXISTS calendar_group");
    	db.execSQL(CREATE_TABLE_CALENDAR_GROUP);
    }
    
	/**
	 * Creation runs first, so the later steps can rely on every table existing. The data steps run
	 * after it.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "onUpgrade: oldVersion = " + oldVersion + "; newVersion = " + newVersion);
		
		// newVersion is DATABASE_VERSION, 14 here, so this always runs on upgrade and adds the
		// tables and command names introduced after oldVersion.
		if (1 < newVersion) {
			checkTableColumn(db);
		}
		// The bounds are cumulative. A database at version 2 runs every block below, and one at
		// version 13 runs only the _cmdInfo column step.
		if (oldVersion <= 2) {
			/* Delete the old contact and user preference cache */
			PkgIStore aStore = new PkgIStore(context);
			Config cfg = new Config(context);
			String sEmail = cfg.getEmail();
			// Removes the two package-store entries named after the configured email.
			aStore.delete(new String[] { sEmail + "_mailContact", sEmail + "_userPref" });
		}
	    if (oldVersion <= 4) {
	    	// Clears the list caches kept on external storage.
	    	deleteOldListMailsCache();
	    }
	    if (oldVersion <= 8) {
	    	// Removes the per-account tree entries from the package store. It reads _account,
	    	// which already exists here.
	    	deleteOldTreeBoxIStoreCache(db);
	    }
	    if (oldVersion <= 10){
	    	// Adds the bulletin columns that older copies lack.
	    	upgradeBulletinTable(db);
	    }
	    if (oldVersion <= 11) {
	    	changeCfg_checkNewMailRange();
	    }
	    if (oldVersion <= 12) {
	    	changeCfg_checkMaxAccountSize();
	    }
	    if (oldVersion <= 13) {
	    	// Adds sent_date to queues created without it.
	    	upgradeCmdInfoTable(db);
	    }
	}

	private void upgradeCmdInfoTable(SQLiteDatabase db) {
		if (!isColumnExist(db, "_cmdInfo", "sent_date")) {
			String sql2 = "ALTER TABLE _cmdInfo ADD COLUMN sent_date CHAR(20) NOT NULL DEFAULT ''";
			db.execSQL(sql2);
		}
	}

	/**
	 * Raises the stored minimum to at least 5 and never lowers it. A stored "3" becomes "5", while
	 * "10" is left alone. A value that is not a number makes parseLong throw out of onUpgrade.
	 */
	private void changeCfg_checkNewMailRange() {
		Config aConfig = new Config(context);
		String sMin = aConfig.get(Config.Type.checkNewMailRangeMin, context.getString(R.string.default_checkNewMailRangeMin));
		long lCurMin = Long.parseLong(sMin);
		long lChangeMin = 5;
		if (lChangeMin > lCurMin)
			aConfig.set(Config.Type.checkNewMailRangeMin, String.valueOf(lChangeMin));
	}

	/**
	 * The stored size is in bytes and is divided by 1048576 to get megabytes. Only an exact 100 MB
	 * (104857600) is replaced, by 50 MB, which is 52428800 bytes computed in int. Any other value
	 * is kept.
	 */
	private void changeCfg_checkMaxAccountSize() {
		Config aConfig = new Config(context);
		int nCurMaxAccountSize = aConfig.getMaxAccountSize();
		double dUnit = 1024 * 1024;
		double dCurMaxAccountSize = nCurMaxAccountSize / dUnit;
		if (100 == dCurMaxAccountSize) {
			aConfig.setMaxAccountSize(50 * (int)dUnit/*50MB*/);
		}
	}
	
	/**
	 * Builds one "<id>.0.1" name per account, so account 3 gives "3.0.1", and deletes all of them
	 * in one store call. With no accounts the array stays null and nothing is deleted.
	 */
	private void deleteOldTreeBoxIStoreCache(SQLiteDatabase db) {
		Log.i(TAG, "deleteOldTreeBoxIStoreCache");
		Cursor cursor = db.query("_account",
    			new String[] {"id"},
    			null, null, null, null, null);
	    String[] aNeedDelFn = null;
		if (null != cursor) {
			int nAccountCount = cursor.getCount();
			if (0 < nAccountCount) {
				int nNeedDelIndex = 0;
				aNeedDelFn = new String[nAccountCount];
				cursor.moveToFirst();
				do {
					aNeedDelFn[nNeedDelIndex] = cursor.getLong(cursor.getColumnIndex("id")) + ".0.1";
					Log.d(TAG, "nNeedDelIndex = " + nNeedDelIndex +
							 "; nAccountCount = " + nAccountCount +
							 "; aNeedDelFn[nNeedDelIndex] = " + aNeedDelFn[nNeedDelIndex]);
					nNeedDelIndex++;
				} while (cursor.moveToNext());
			}
		}
		if (null != cursor) cursor.close();
		if (null != aNeedDelFn) {
			PkgIStore aPkgIS = new PkgIStore(context);
			aPkgIS.delete(aNeedDelFn);
		}
	}
	
    /**
     * Returns 0 when the email is unknown, and insertMail treats 0 as "absent". The bound value is
     * escaped so that it matches the quoted form held in the email column.
     */
    public long getMailId(String sMail) {
    	long lId = 0;
    	String[] aColName = {"id"};
    	String[] aColValue = {DatabaseUtils.sqlEscapeString(sMail)};
    	Cursor cursor = getWritableDatabase().query("_account",
    			aColName,
				"email" + " = ? ",
    			aColValue,
    			null, null, null);
    	if (null != cursor && 0 < cursor.getCount()) {
    		cursor.moveToFirst();
    		lId = cursor.getLong(0);
    	}
    	if (null != cursor) cursor.close();
    	return lId;
    }
    
    /**
     * Returns 0 when no box matches the account and name. The name is bound in escaped form for
     * the same reason as in getMailId.
     */
    public long getBoxInfoId(long lAccountId, String sBoxFullName) {
		long lId = 0;
		String[] aColName = {"id"};
		String[] aColValue = {String.valueOf(lAccountId), DatabaseUtils.sqlEscapeString(sBoxFullName)};
		Cursor cursor = getWritableDatabase().query("_boxInfo",
				aColName,
				"account_id" + " = ? " + "AND" + " boxFullName" + " = ?",
				aColValue,
				null, null, null);
		if (null != cursor && 0 < cursor.getCount()) {
			cursor.moveToFirst();
			lId = cursor.getLong(0);
		}
		if (null != cursor) cursor.close();
		return lId;
    }
    
    /**
     * Returns 0 for a name that was never seeded, and insertCmdInfo would then store type_id 0.
     */
    private long getCmdType(String sCmdInfoType) {
    	long lId = 0;
    	String[] aColName = {"id"};
    	String[] aColValue = {DatabaseUtils.sqlEscapeString(sCmdInfoType)};
    	Cursor cursor = getWritableDatabase().query("_cmdType",
    			aColName,
				"name" + " = ? ",
    			aColValue,
    			null, null, null);
    	if (null != cursor && 0 < cursor.getCount()) {
    		cursor.moveToFirst();
    		lId = cursor.getLong(0);
    	}
    	if (null != cursor) cursor.close();
    	return lId;
    }
    
    /**
     * Resolves the account by email first. An unknown email yields account id 0 and the command is
     * still queued under it.
     */
    public long insertCmdInfo(String sAccount, String sCmdInfoType, String sFolder, long lUid, String sTofolder, String sentDate) {
    	return insertCmdInfo(getMailId(sAccount), sCmdInfoType, sFolder, lUid, sTofolder, sentDate);
    }
    
    /**
     * folder and to_folder are stored in escaped form, and sent_date is stored as given. The
     * result is the new row id, or -1 if the insert failed.
     */
    public long insertCmdInfo(long lAccountId, String sCmdInfoType, String sFolder, long lUid, String sTofolder, String sentDate) {
	    long lTypeId = getCmdType(sCmdInfoType);
	    Log.i(TAG, "insertCmdInfo::sType = " + sCmdInfoType +
	    		"; lTypeId = " + lTypeId);
	    ContentValues values = new ContentValues();
		values.put("type_id", lTypeId);
		values.put("account_id", lAccountId);
		values.put("folder", DatabaseUtils.sqlEscapeString(sFolder));
		values.put("uid", lUid);
		values.put("to_folder", DatabaseUtils.sqlEscapeString(sTofolder));
		values.put("sent_date", sentDate);
	    return getWritableDatabase().insert("_cmdInfo", null, values);
    }
    
    /**
     * Upsert keyed by (account_id, folder, uid). The row's sent_date is updated first, and only
     * when no row matched is one inserted. The insert reuses values, so the new row carries the
     * same sent_date.
     */
    public void saveCmdStore(long lMailId, long sFolder, long lUID, long sentDate) {
    	Log.i(TAG, "saveCmdStore::lMailId = " + lMailId +
	    		"; sFolder = " + sFolder +
	    		"; lUID = " + lUID +
	    		"; sentDate = " + sentDate);
    	ContentValues values = new ContentValues();
    	String[] aDataToBeChecked = new String[] { String.valueOf(lMailId), String.valueOf(sFolder), String.valueOf(lUID) };
    	values.put("sent_date", sentDate);
    	int nRowAffected = getWritableDatabase().update("_cmdStore",
    			values,
    			"account_id" + " = ? " +
    					"AND" + " folder" + " = ? " +
    					"AND" + " uid" + " = ?",
				aDataToBeChecked);
    	if (0 == nRowAffected) {
	    	values.put("account_id", lMailId);
	    	values.put("folder", sFolder);
	    	values.put("uid", lUID);
	    	getWritableDatabase().insert("_cmdStore", null, values);
	    	Log.i(TAG, "insertCmdStore::lMailId = " + lMailId +
		    		"; sFolder = " + sFolder +
		    		"; lUID = " + lUID +
		    		"; sentDate = " + sentDate);
    	}
    }
    
    /**
     * Returns the number of rows removed, which is 0 or 1 given the unique key.
     */
    public int deleteCmdStore(long lMailId, long sFolder, long lUID) {
    	String whereClause = "account_id = ? AND folder = ? AND uid = ?";
    	String[] whereArgs = new String[] { String.valueOf(lMailId), String.valueOf(sFolder), String.valueOf(lUID) };
    	return getWritableDatabase().delete("_cmdStore", whereClause, whereArgs);
    }
    
	/**
	 * Adds one MailPathRecord per cached row of the account into the caller's set, so duplicates
	 * follow the set's own equality. An account with no rows leaves the set untouched.
	 */
	public void getAllCacheMailRecord(Set<MailPathRecord> aDeletedCacheMailRecord, long lMailId, String sPkgIS_DirName) {
		String sWhereClause = "account_id" + " = ? ";
		String[] sWhereClauseValue = { String.valueOf(lMailId) }; 	
		Cursor cursor = getWritableDatabase().query("_cmdStore",
				_cmdStore.COLUMNS,
				sWhereClause,
				sWhereClauseValue, 
				null, null, 
				null);
		if (null != cursor && 0 < cursor.getCount()) {
			cursor.moveToFirst();
			do {
				// "account_id", "folder", "uid", "sent_date"
				long sFolder = cursor.getLong(cursor.getColumnIndex("folder"));
				long lUID = cursor.getLong(cursor.getColumnIndex("uid"));
				long lSentDate = cursor.getLong(cursor.getColumnIndex("sent_date"));
				MailPathRecord aMailPathRecord = new MailPathRecord(lMailId, sFolder, lUID, sPkgIS_DirName);
				aDeletedCacheMailRecord.add(aMailPathRecord);
			} while (cursor.moveToNext());
		}
		if (null != cursor) cursor.close();
	}
	
	/**
	 * Only get half of cache size
	 * @param alDeletedCacheMailRecord
	 * @param lMailId
	 * @param sPkgIS_DirName
	 * @param nLimit
	 * @return the number of rows in the cache table
	 */
	public int getHalfOldCacheRecord(Set<MailPathRecord> alDeletedCacheMailRecord, long lMailId, String sPkgIS_DirName, int nLimit) {
		// The first count covers every row in _cmdStore, of all accounts. Both the early return
		// and the half size below use that total.
		Cursor cursor = getWritableDatabase().query("_cmdStore",
				null,
				null,
				null,
				null, null, 
				null);
		final int nTableSize = null != cursor ? cursor.getCount() : 0;
		int nHalfTableSize = 0;
		if (null != cursor) cursor.close();
		// With zero or one row nothing is collected and that count is returned.
		if (1 >= nTableSize) return nTableSize;
		
    	String[] oldMailArgs = { String.valueOf(lMailId) };
		// The cutoff is a millisecond number written into the SQL text rather than bound. nLimit 7
		// gives now minus 604800000. nLimit*24*60*60 is computed in int before the long multiply,
		// so it is exact only up to nLimit 24855.
		String oldMailsNoKeep = "account_id" + " = ? " + "AND " + "sent_date" + " < " + (System.currentTimeMillis() - (nLimit*24*60*60*1000L));
		Cursor cursor2 = getWritableDatabase().query("_cmdStore", _cmdStore.COLUMNS,  oldMailsNoKeep , oldMailArgs,null, null, null);
		if (null != cursor2) {
			nHalfTableSize = cursor2.getCount();
			if (0 < nHalfTableSize) {
				cursor2.moveToFirst();
				do {
					// "account_id", "folder", "uid", "sent_date"
					long sFolder = cursor2.getLong(cursor2.getColumnIndex("folder"));
					long lUID = cursor2.getLong(cursor2.getColumnIndex("uid"));
					long lSentDate = cursor2.getLong(cursor2.getColumnIndex("sent_date"));
					MailPathRecord aMailPathRecord = new MailPathRecord(lMailId, sFolder, lUID, sPkgIS_DirName);
					alDeletedCacheMailRecord.add(aMailPathRecord);
				} while (cursor2.moveToNext());
			}
		}
		if (null != cursor2) cursor2.close();
		// If the rows past the cutoff already exceed half of the table, the result is returned as
		// is. Example: 10 rows with 6 old gives 10 < 12, so the 6 old rows are returned. With 10
		// rows and 3 old, the query below skips those 3 and adds the next 10/2 - 3 = 2 oldest. With
		// exactly 5 old rows the limit is 0 and nothing more is added.
		if (nTableSize < 2 * nHalfTableSize) return nTableSize;
		
		String sWhereClause = "account_id" + " = ?";
		String[] sWhereClauseValue = { String.valueOf(lMailId) }; 	
		// LIMIT takes the SQLite "offset, count" form. The rows are sorted oldest first, so the
		// offset steps past the rows that the cutoff query already added.
		Cursor cursor3 = getWritableDatabase().query("_cmdStore",
				_cmdStore.COLUMNS,
				sWhereClause,
				sWhereClauseValue, 
				null, null, 
				"sent_date" + " asc", nHalfTableSize + ", " + (nTableSize/2 - nHalfTableSize));
		if (null != cursor3 && 0 < cursor3.getCount()) {
			cursor3.moveToFirst();
			do {
				// "account_id", "folder", "uid", "sent_date"
				long sFolder = cursor3.getLong(cursor3.getColumnIndex("folder"));
				long lUID = cursor3.getLong(cursor3.getColumnIndex("uid"));
				long lSentDate = cursor3.getLong(cursor3.getColumnIndex("sent_date"));
				MailPathRecord aMailPathRecord = new MailPathRecord(lMailId, sFolder, lUID, sPkgIS_DirName);
				alDeletedCacheMailRecord.add(aMailPathRecord);
			} while (cursor3.moveToNext());
		}
		if (null != cursor3) cursor3.close();

		// The return value is the table-wide row count, not the number of records added to the
		// set.
		return nTableSize;
	}
	
    /**
     * Returns an open cursor that the caller must close. It is sorted by id so queued commands
     * come back in insertion order, and account_id is left out of the projection.
     */
    public Cursor getCmdInfo(long accountId) {
    	String[] projection = {"id", "type_id", "folder", "uid", "to_folder", "sent_date"};
    	String selection = "account_id" + " = ? ";
    	String[] selectionArgs = { String.valueOf(accountId) };
    	String sortOrder = "id";
	    return getWritableDatabase().query("_cmdInfo",
	    		projection,
				selection,
				selectionArgs,
				null, null, sortOrder);
    }
    
    /**
     * The match also requires the account, so a command id belonging to another account yields 0.
     */
    private long getTypeId(String sCmdInfoId, long lMailId) {
    	long lId = 0;
    	String[] aColName = {"type_id"};
    	String[] aColValue = {sCmdInfoId, String.valueOf(lMailId)};
    	Cursor cursor = getWritableDatabase().query("_cmdInfo",
    			aColName,
				"id" + " = ? " + "AND" + " account_id" + " = ? ",
    			aColValue,
    			null, null, null);
    	if (null != cursor && 0 < cursor.getCount()) {
    		cursor.moveToFirst();
    		lId = cursor.getLong(0);
    	}
    	if (null != cursor) cursor.close();
    	return lId;
    }
    
    /**
     * Returns "" when the id is unknown. A found name comes back in its stored escaped form, with
     * its quotes, unlike the names getAllType returns.
     */
    private String getTypeName(long lCmdInfoTypeId) {
    	String sName = "";
    	String[] aColName = {"name"};
    	String[] aColValue = {String.valueOf(lCmdInfoTypeId)};
    	Cursor cursor = getWritableDatabase().query("_cmdType",
    			aColName,
				"id" + " = ? ",
    			aColValue,
    			null, null, null);
    	if (null != cursor && 0 < cursor.getCount()) {
    		cursor.moveToFirst();
    		sName = cursor.getString(0);
    	}
    	if (null != cursor) cursor.close();
    	return sName;
    }
    
    /**
     * Maps every command id to its name with the escaping removed. An empty table gives an empty
     * map.
     */
    public HashMap<Long, String> getAllType() {
    	HashMap<Long, String> alAllType = new HashMap<Long, String>();
    	String[] aColName = {"id", "name"};
    	Cursor cursor = getWritableDatabase().query("_cmdType",
    			aColName,
    			null,
    			null,
    			null, null, null);
    	if (null != cursor && 0 < cursor.getCount()) {
    		if (cursor.moveToFirst())
    			do {
    				alAllType.put(
    						cursor.getLong(cursor.getColumnIndex("id")), 
    						getNoEscapeChar(cursor.getString(cursor.getColumnIndex("name"))));
    			} while (cursor.moveToNext());
    	}
    	if (null != cursor) cursor.close();
    	return alAllType;
    }
    
	/**
	 * Reverses sqlEscapeString by dropping the first and last character and collapsing doubled
	 * apostrophes, so "'O''Neil'" becomes "O'Neil". The input is expected to be in that quoted
	 * form. Null and "" are returned as they are.
	 */
	public static String getNoEscapeChar(String sEscapeStr) {
		if (null != sEscapeStr && 1 <= sEscapeStr.length()) {
			String sOriginalStr = sEscapeStr.substring(1, sEscapeStr.length() - 1);
			return sOriginalStr.replace("''", "'");
		} else return sEscapeStr;
	}
    
    /**
     * Two lookups: the command's type id from _cmdInfo, then its name from _cmdType. An unknown
     * command gives type 0 and so "".
     */
    public String getTypeName(String sCmdInfoId, long lMailId) {
    	long lTypeId = getTypeId(sCmdInfoId, lMailId);
    	Log.d(TAG, "sCmdInfoId = " + sCmdInfoId +
    			"; lMailId = " + lMailId +
    			"; lTypeId = " + lTypeId);
    	return getTypeName(lTypeId);
    }
    
    /**
     * The parameter is user's e-mail address and insert '_account' table.
     * @param sEmail: user's email
     * @return the row ID of the account, or -1 if insertion failed
     */
    public long insertMail(String sEmail) {
    	// Returns the existing id without writing. Otherwise the escaped email is inserted, so
    	// calling this twice with one address yields the same id.
    	long lId = getMailId(sEmail);
	    if (0 == lId) {
	    	Log.i(TAG, "INSERT: " + sEmail);
	    	ContentValues values = new ContentValues();
	    	values.put("email", DatabaseUtils.sqlEscapeString(sEmail));
		    lId = getWritableDatabase().insert("_account", null, values);
	    }
	    return lId;
    }
    
    /**
     * Same find-or-insert pattern, keyed by the account and the escaped box name.
     */
    public long insertBoxInfo(long lAccountId, String sBoxFullName) {
    	long lId = getBoxInfoId(lAccountId, sBoxFullName);
    	if (0 == lId) {
	    	ContentValues values = new ContentValues();
	    	values.put("account_id", lAccountId);
	    	values.put("boxFullName", DatabaseUtils.sqlEscapeString(sBoxFullName));
		    lId = getWritableDatabase().insert("_boxInfo", null, values);
    	}
	    return lId;
    }
    
    /**
     * Removes the account's mailboxes, queued commands, bulletins and sync anchors, then the
     * account row itself. No transaction wraps these, so an SQLException midway leaves the earlier
     * deletes done and returns false. Calendar rows and _cmdStore rows are left for the
     * deleteUserAll methods and deleteCmdStore.
     */
    public boolean deleteMailId(long lAccountId) { 
    	boolean bSuccess = false;
    	try {
    		SQLiteDatabase db = getWritableDatabase();
        	String[] whereArgs = { String.valueOf(lAccountId) };
        	int nDelNum;
        	nDelNum = db.delete("_boxInfo", "account_id" + " = ? ", whereArgs);
        	Log.d(TAG, "_boxInfo::nDelNum = " + nDelNum);
        	nDelNum = db.delete("_cmdInfo", "account_id" + " = ? ", whereArgs);
        	Log.d(TAG, "_cmdInfo::nDelNum = " + nDelNum);
        	nDelNum = db.delete("bulletin", "uid" + " = ? ", whereArgs);
        	Log.d(TAG, "bulletin::nDelNum = " + nDelNum);
        	nDelNum = db.delete("last_sync", "uid" + " = ? ", whereArgs);
        	Log.d(TAG, "last_sync::nDelNum = " + nDelNum);
        	nDelNum = db.delete("_account", "id" + " = ? ", whereArgs);
        	Log.d(TAG, "_account::nDelNum = " + nDelNum);
        	bSuccess = true;
    	} catch (SQLException e) {}
    	return bSuccess;
    }
    
    /**
     * Returns true whether or not a row matched. The delete count is only logged.
     */
    public boolean deleteCmdInfo(long lCmdInfoId) {
    	SQLiteDatabase db = getWritableDatabase();
    	String[] whereArgs = { String.valueOf(lCmdInfoId) };
    	int nDelNum = db.delete("_cmdInfo", "id" + " = ? ", whereArgs);
    	Log.d(TAG, "_cmdInfo; id = " + lCmdInfoId + "::nDelNum = " + nDelNum);
    	return true;
    }
    
    /**
     * Walks <external storage>/Android/data/<package>/files/<account>/<box>/ and removes every
     * directory named LIST_INFO recursively through Utility.deleteAll. Other files and folders are
     * left in place, and a missing package folder ends the walk at once.
     */
    private void deleteOldListMailsCache() {
    	Log.i(TAG, "deleteOldListMailsCache");
		String sPkgDir = Environment.getExternalStorageDirectory().toString() + "/Android/data/" + context.getPackageName() + "/files/";
		Log.d(TAG, "sPkgDir = " + sPkgDir);
		File aPkgDirFile = new File(sPkgDir);
		if (!aPkgDirFile.exists()) {
			Log.i(TAG, "NOT EXIST: sPkgDir = " + sPkgDir);
			return;
		}
		for (File aFileInDir : aPkgDirFile.listFiles()) {
			if (aFileInDir.isDirectory()) {
				String sAccountDir = sPkgDir + aFileInDir.getName() + "/";
				File aAccountDir = new File(sAccountDir);
				if (!aAccountDir.exists()) {
					Log.i(TAG, "NOT EXIST: accountDir = " + aAccountDir);
		    	} else {
			    	for (File aBoxFileInAccountDir : aAccountDir.listFiles()) {
						if (aBoxFileInAccountDir.isDirectory()) {
							String sBoxDir = sAccountDir + aBoxFileInAccountDir.getName() + "/";
							File aBoxDir = new File(sBoxDir);
							if (!aBoxDir.exists()) {
								Log.i(TAG, "NOT EXIST: boxDir = " + aBoxDir);
					    	} else {
					    		for (File aFileInBoxDir : aBoxDir.listFiles()) {
									if (aFileInBoxDir.isDirectory() && "LIST_INFO".equals(aFileInBoxDir.getName())) {
										String sListInfoFolder = sBoxDir + aFileInBoxDir.getName() + "/";
										File aListInfoFolder = new File(sListInfoFolder);
										if (Utility.deleteAll(aListInfoFolder))
											Log.d(TAG, "[OK] delete: " + sListInfoFolder);
										else Log.w(TAG, "[FAILD] delete: " + sListInfoFolder);
								    }
						    	}
				    		}
						}
			    	}
		    	}
			}
		}
    }
    
	/**
	 * Returns true when at least one bulletin's publish date is not before lastRefreshTime. A null
	 * map changes nothing and returns false. lastRefreshTime must be non-null whenever a bulletin
	 * has a publish date.
	 */
	public boolean insertBulletins(long uid, LinkedHashMap<Integer, Bulletin> linkedHashMap, boolean deleted, Date lastRefreshTime) {
		boolean result = false;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		
		if (linkedHashMap != null){
			String[] where = {String.valueOf(uid), deleted?"1":"0"};
			ContentValues values = new ContentValues();
			values.put("deleted", 2);  //先都改成2
			
			// Existing rows of this account whose flag equals the requested one are marked 2. Each
			// bulletin written below replaces its row through the REPLACE rule and loses the mark,
			// so rows still at 2 afterwards are the ones this refresh did not include. Rows with
			// the other flag are not touched.
			getWritableDatabase().update("bulletin", values, "uid = ? AND deleted = ? ", where);
			
			for (Integer key : linkedHashMap.keySet()) {  
				Bulletin aBulletin =  linkedHashMap.get(key);

				// values is reused for every bulletin, and null fields are skipped rather than
				// written. Without the clear, a field from the previous bulletin would carry over
				// into one whose getter returns null.
				values.clear();
				values.put("bulletin_id", key);  //bulletin ID
				values.put("uid", uid);	//appmail uid
				
				if (null != aBulletin.getPublisherMail())
					values.put("publisher", DatabaseUtils.sqlEscapeString(aBulletin.getPublisherMail())); //publisher
				
				if (null != aBulletin.getPublisherName())
					values.put("publisher_name", DatabaseUtils.sqlEscapeString(aBulletin.getPublisherName())); //publisher name
				
				if (null != aBulletin.getSubject())
					values.put("subject", DatabaseUtils.sqlEscapeString(aBulletin.getSubject())); //subject
				
				if (null != aBulletin.getPublishDate()) {
					values.put("publish_date", format.format(aBulletin.getPublishDate())); //publish date
					// Not after means publish date is equal to or later than lastRefreshTime, so
					// with a refresh time of 10:00 a bulletin published at 10:00 sets the result.
					if (!result && !lastRefreshTime.after(aBulletin.getPublishDate()))
						result = true;
				}
				
				if (null != aBulletin.getStartDate())
					values.put("date_from", format.format(aBulletin.getStartDate()));
				
				if (null != aBulletin.getEndDate())
					values.put("date_to", format.format(aBulletin.getEndDate()));
				
				// Booleans are written as 1 or 0, which transCursorToBullein reads back by
				// comparing with 1.
				values.put("send_mail", aBulletin.isAppendMail()); //append mail
				values.put("important", aBulletin.isImportant()); // important
				
				if (null != aBulletin.getContent())
					values.put("content", DatabaseUtils.sqlEscapeString(aBulletin.getContent())); //content
				
				values.put("display_on_login_page", aBulletin.isDisplayOnLoginPage()); 	//display_on_login_page
				values.put("sendType", Utility.getSendTypeAsInt(aBulletin.getSendType())); //sendType
				
				values.put("deleted", deleted ? 1:0);	//deleted 用於標示是否刪除稍後處理
				
				// Domains are joined with commas and then escaped, so a.com and b.com are stored
				// as 'a.com,b.com'. A null or empty list leaves the column at its default ''.
				if (aBulletin.getDomains() != null && aBulletin.getDomains().size() > 0)
					values.put("domain", DatabaseUtils.sqlEscapeString(
							SharedUtility.implode(",", aBulletin.getDomains().toArray(new String[aBulletin.getDomains().size()]))));	 //domain
				
				if (aBulletin.getDepartments() != null && aBulletin.getDepartments().size() > 0) {
					StringBuilder sb = new StringBuilder();
					// Department ids are joined the same way, so ids 3 and 7 give "3,7" before
					// escaping.
					for (int Id: aBulletin.getDepartments()) {
						if (sb.length() != 0)
							sb.append(",");
						sb.append(Id);
					}
					
					values.put("department", DatabaseUtils.sqlEscapeString(sb.toString())); //department
				}
				
				if (aBulletin.getDepartmentsName() != null)
					values.put("departments_name", DatabaseUtils.sqlEscapeString(aBulletin.getDepartmentsName())); //departments_name
				
				if (aBulletin.getGroupAccounts() != null && aBulletin.getGroupAccounts().size() > 0)
					values.put("group_name", DatabaseUtils.sqlEscapeString(
							SharedUtility.implode(",", aBulletin.getGroupAccounts().toArray(new String[aBulletin.getGroupAccounts().size()]))));
				
				// A bulletin without a publish date or content leaves a NOT NULL column unset.
				// insert then returns -1 and that bulletin is not written, while the loop goes on.
				getWritableDatabase().insert("bulletin", null, values); //寫入資料庫
			}  
		}
    	return result;
    }

	/**
	 * First half of the sweep in insertCalendarGroups: every group of the account is flagged.
	 * Groups seen again are unflagged, and deletedNotExist drops the rest.
	 */
	private void markAllBeDeleted(long accountId) {
		String whereClause = "uid" + " = ?";
    	String sColValue[] = { String.valueOf(accountId) };
		ContentValues values = new ContentValues();
		values.put("nDelete", true);
		getWritableDatabase().update("calendar_group", values, whereClause, sColValue);
	}
	
	/**
	 * The boolean true set by markAllBeDeleted is stored as 1, which is the value bound here.
	 */
	private void deletedNotExist(long accountId) {
		String[] delValue = { String.valueOf(accountId), String.valueOf(1) };
		getWritableDatabase().delete("calendar_group", "uid" +" = ? AND "+
																"nDelete" +" = ? ", delValue);
	}
	
	/**
	 * Returns the number of rows changed, which is 0 when the group is not cached.
	 * insertCalendarGroups never writes show, so the choice survives a group refresh.
	 */
	public int updateGroupShow(long accountId, long groupId, boolean check) {
		String whereClause = "uid" +" = ? AND "+ "group_id" +" = ? ";
    	String sColValue[] = { String.valueOf(accountId), String.valueOf(groupId) };
		ContentValues values = new ContentValues();
		values.put("show", check);
		return getWritableDatabase().update("calendar_group", values, whereClause, sColValue);
	}
	
	/**
	 * The color must be hexadecimal text, because getCalendarGroups parses it in base 16.
	 * insertCalendarGroups sets a color only on insert, so this choice survives a refresh.
	 */
	public int updateGroupColor(long accountId, long groupId, String color) {
		String whereClause = "uid" +" = ? AND "+ "group_id" +" = ? ";
    	String sColValue[] = { String.valueOf(accountId), String.valueOf(groupId) };
		ContentValues values = new ContentValues();
		values.put("color", color);
		return getWritableDatabase().update("calendar_group", values, whereClause, sColValue);
	}
	
	/**
	 * Builds a map of group id to group. A group is PERSONAL when its owner equals userMail and
	 * SHARED otherwise.
	 */
	public Map<Long, CalendarGroup> getCalendarGroups(long accountID, String userMail) {
		Map<Long, CalendarGroup> groupsMap = new ConcurrentHashMap<Long, CalendarGroup>();
    	String[] whereArgs = { String.valueOf(accountID) };
    	String whereClause = "uid" + " = ?";
		Cursor cursor = getWritableDatabase().query("calendar_group", TableCalendarGroup.COLUMNS,  whereClause , whereArgs,null, null, "group_id" + " asc");
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				long groupId = cursor.getInt(cursor.getColumnIndex("group_id"));
				String owner = cursor.getString(cursor.getColumnIndex("owner"));
				
				CalendarGroup aCalendarGroup = new CalendarGroup();
				aCalendarGroup.setGroupId(groupId);
				aCalendarGroup.setOwner(owner);
				aCalendarGroup.setGroupName(cursor.getString(cursor.getColumnIndex("group_name")));
				String sColor = cursor.getString(cursor.getColumnIndex("color"));
				// Parsing as a long accepts values above 0x7FFFFFFF, which then wrap when cast.
				// "FF3366CC" is 4281558732 as a long and -13408564 as an int, the form an ARGB
				// color takes.
				aCalendarGroup.setColor( (int) Long.parseLong(sColor, 16));
				aCalendarGroup.setShow(cursor.getInt(cursor.getColumnIndex("show")) > 0 ? true : false);
				aCalendarGroup.setDefaultCalendar(cursor.getInt(cursor.getColumnIndex("nDefault")) > 0 ? true : false);
				aCalendarGroup.setWriteable(cursor.getInt(cursor.getColumnIndex("writable")) > 0 ? true : false);
				if (userMail.equals(owner)) {
					aCalendarGroup.setCalendarType(com.belrodor.api.shared.calendar.CalendarGroup.CalendarType.PERSONAL);
				} else {
					aCalendarGroup.setCalendarType(com.belrodor.api.shared.calendar.CalendarGroup.CalendarType.SHARED);
				}
				groupsMap.put(groupId, aCalendarGroup);
			} while (cursor.moveToNext());			
		}
		if (null != cursor) {
			cursor.close();
		}
		return groupsMap;
	}
	
	/**
	 * The overlap test lEnd >= lStart and lStart <= lEnd keeps every event touching the window, so
	 * for a window 100..200 the events 50..100 and 200..300 both match. Ids go into a set, so the
	 * rows of one repeating event count once.
	 */
	public HashSet<String> getEventsId(long accountID, CalendarGroup group, long lStart, long lEnd) throws ParseException {
		HashSet<String> ids = new HashSet<String>();
    	String whereClause = "uid" + " = ? AND " + "group_id" + " = ? AND " +
    						 "lEnd" + " >= ? AND " + "lStart" + " <= ?";
    	String[] whereArgs = { String.valueOf(accountID), String.valueOf(group.getGroupId()), String.valueOf(lStart), String.valueOf(lEnd) };
		Cursor cursor = getWritableDatabase().query("calendar", TableCalendarEvent.COLUMNS,  whereClause , whereArgs,null, null, "id" + " asc");
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				ids.add(cursor.getString(cursor.getColumnIndex("id")));
			} while (cursor.moveToNext());			
		}
		if (null != cursor) {
			cursor.close();
		}
		return ids;
	}
	
	/**
	 * Builds one Event per cached row overlapping the window, in the same way as getEventsId
	 * selects them. statusColor is indexed by the busy status value, so it must have an entry for
	 * every status that can be stored.
	 */
	public List<Event> getCacheEvents(String userMail, long accountID, CalendarGroup group, List<Integer> statusColor, long lStart, long lEnd, DateFormat df) throws ParseException {
		List<Event> events = new ArrayList<Event>();
		String whereClause = "uid" + " = ? AND " + "group_id" + " = ? AND " +
				 "lEnd" + " >= ? AND " + "lStart" + " <= ?";
    	String[] whereArgs = { String.valueOf(accountID), String.valueOf(group.getGroupId()), String.valueOf(lStart), String.valueOf(lEnd) };
		Cursor cursor = getWritableDatabase().query("calendar", TableCalendarEvent.COLUMNS,  whereClause , whereArgs,null, null, "id" + " asc");
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {				
				Event event = new Event();
				event.setId(cursor.getString(cursor.getColumnIndex("id")));
				event.setGroupId(cursor.getLong(cursor.getColumnIndex("group_id")));
				event.setOwner(cursor.getString(cursor.getColumnIndex("owner")));
				event.setTitle(cursor.getString(cursor.getColumnIndex("subject")));
				event.setLocation(cursor.getString(cursor.getColumnIndex("location")));
				event.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
				event.setAllDay(cursor.getInt(	cursor.getColumnIndex("all_day")) > 0 ? true : false );
				event.setStartDateString(cursor.getString(cursor.getColumnIndex("dstart")));
				event.setEndDateString(cursor.getString(cursor.getColumnIndex("dend")));
				event.setStartTimezone(cursor.getString(cursor.getColumnIndex("tzstart")));				
				event.setEndTimezone(cursor.getString(cursor.getColumnIndex("tzend")));
				event.setDetail(cursor.getString(cursor.getColumnIndex("body")));
				event.setStatus(CalendarData.CalendarStatus.getCalendarStatus(cursor.getInt(cursor.getColumnIndex("busy_status"))));
				event.setCustomValue(cursor.getString(cursor.getColumnIndex("custom_status")));
				event.setImportance(CalendarData.CalendarImportances.getCalendarImportances(cursor.getInt(cursor.getColumnIndex("importance"))));
				event.setSensitivity(cursor.getInt(cursor.getColumnIndex("sensitivity")) > 0 ? true : false);
				int recType = cursor.getInt(cursor.getColumnIndex("rec_type"));
				// -1 is the placeholder type written for events without a repeat rule, and such
				// events get no recurrence object.
				if (recType != -1) {
					
					CalendarRecurrence aRecurrence = new CalendarRecurrence();
					aRecurrence.setType(recType);
					aRecurrence.setInterval(cursor.getInt(cursor.getColumnIndex("rec_interval")));
					aRecurrence.setMonthOfYear(cursor.getInt(cursor.getColumnIndex("rec_month_of_year")));
					aRecurrence.setDayOfMonth(cursor.getInt(cursor.getColumnIndex("rec_day_of_month")));
					aRecurrence.setDayOfWeekMask(cursor.getInt(cursor.getColumnIndex("rec_day_of_week_mask")));
					aRecurrence.setInstance(cursor.getInt(cursor.getColumnIndex("rec_instance")));
					aRecurrence.setStartDate(cursor.getString(cursor.getColumnIndex("rec_start_date_pattern")));
					aRecurrence.setNoEndDate(cursor.getInt(cursor.getColumnIndex("rec_no_end_date")) > 0 ? true : false);
					aRecurrence.setRecEndRepeatType(cursor.getInt(cursor.getColumnIndex("rec_end_by_repeat")) > 0 ? true : false);
					aRecurrence.setRepeatTimes(cursor.getInt(cursor.getColumnIndex("rec_repeat_times")));
					aRecurrence.setEndDate(cursor.getString(cursor.getColumnIndex("rec_end_date_pattern")));
					
					event.setCalendarRecurrence(aRecurrence);
				}
				event.setReminderTime(cursor.getInt(cursor.getColumnIndex("reminder_time")));
				// An event is editable when the user owns the event itself or owns its group.
				event.setEditable(userMail.equals(event.getOwner()) || userMail.equals(group.getOwner()));
				
				Event.buildDateParams(event, df, event.getStartDateString(), event.getStartTimezone(), event.getEndDateString(), event.getEndTimezone());
				
				// Color and group name come from the group passed in, not from the event row.
				event.color = group.getColor();
				event.groupName = group.getGroupName();
				event.statusColor = statusColor.get(event.getStatus().getValueAsInt());
				events.add(event);
			} while (cursor.moveToNext());			
		}
		if (null != cursor) {
			cursor.close();
		}		
		return events;
	}
	
	/**
	 * Removes every occurrence row of the event in its group, whatever its lStart.
	 */
	public void deleteCalendar(long accountID, Event event) {
		String whereClause = "uid" + " = ? AND " + "group_id" + " = ? AND " + "id" + " = ?";
    	String whereArgs[] = { String.valueOf(accountID), String.valueOf(event.getGroupId()), String.valueOf(event.getId()) };
		getWritableDatabase().delete("calendar", whereClause, whereArgs);
	}
	
	/**
	 * The update matches uid and id only. Every cached row of this event, in any group and at any
	 * start, takes these values, including lStart and lEnd. A row is inserted only when none
	 * exists.
	 */
	public void saveCalendar(long accountID, Event event) {
		ContentValues values = new ContentValues();
		String whereClause = "uid" + " = ? AND " + "id" + " = ?";
		String whereArgs[] = { String.valueOf(accountID), event.getId() };
		
		values.put("group_id", event.getGroupId());
		values.put("rec_parent_id", "");
		values.put("owner", event.getOwner());
		values.put("subject", event.getTitle());
		values.put("location", event.getLocation());
		values.put("icon", event.getIcon());

		values.put("all_day", event.isAllDay());
		values.put("dstart", event.getStartDateString());
		values.put("dend", event.getEndDateString());
		values.put("lStart", event.startMillis);
		values.put("lEnd", event.endMillis);
		values.put("tzstart", event.getStartTimezone());
		values.put("tzend", event.getEndTimezone());
		values.put("body", event.getDetail());
		values.put("busy_status", event.getStatus().getValueAsInt());
		values.put("custom_status", event.getCustomValue());
		values.put("importance", event.getImportance().getValueAsInt());
		values.put("sensitivity", event.isSensitivity());
		
		// Puts a placeholder recurrence on the event when it has none, so the reads below never
		// hit a null. Its type -1 makes getCacheEvents skip the recurrence on the way back.
		checkRecurrence(event);
		CalendarRecurrence recurrence = event.getCalendarRecurrence();
		values.put("rec_type", recurrence.getType());
		values.put("rec_interval", recurrence.getInterval());
		values.put("rec_month_of_year", recurrence.getMonthOfYear());
		values.put("rec_day_of_month", recurrence.getDayOfMonth());
		values.put("rec_day_of_week_mask", recurrence.getDayOfWeekMask());
		values.put("rec_instance", recurrence.getInstance());
		values.put("rec_start_date_pattern", recurrence.getStartDate());
		values.put("rec_no_end_date", recurrence.isNoEndDate());
		values.put("rec_end_date_pattern", recurrence.getEndDate());
		values.put("rec_end_by_repeat", recurrence.isRecEndRepeatType());
		values.put("rec_repeat_times", recurrence.getRepeatTimes());
		values.put("reminder_time", event.getReminderTime());
		int affectRow = getWritableDatabase().update("calendar", values, whereClause, whereArgs);
		if (0 == affectRow) {
			values.put("uid", accountID);
			values.put("group_id", event.getGroupId());
			values.put("id", event.getId());
			getWritableDatabase().insert("calendar", null, values);
			Log.i(TAG, "saveCalendar , " + event.getId() + ", " + event.getTitle());
		}
		
		values.clear();
	}
	
	/**
	 * This changes the caller's event: a placeholder recurrence with type -1, zero counts, empty
	 * date patterns and repeat times -1 stays attached after saving.
	 */
	private void checkRecurrence(Event event) {
		CalendarRecurrence recurrence = event.getCalendarRecurrence();
		if ( recurrence == null ) {
			recurrence = new CalendarRecurrence();
			recurrence.setType(-1);
			recurrence.setInterval(0);
			recurrence.setMonthOfYear(0);
			recurrence.setDayOfMonth(0);
			recurrence.setDayOfWeekMask(0);
			recurrence.setInstance(0);
			recurrence.setStartDate("");
			recurrence.setNoEndDate(false);
			recurrence.setEndDate("");
			recurrence.setRecEndRepeatType(false);
			recurrence.setRepeatTimes(-1);
			event.setCalendarRecurrence(recurrence);
		}
	}
	
	/**
	 * Returns 0 when this account, group and window start have never been synced.
	 */
	public long getCalendarLastUpdate(long accountID, long groupID, long lStart) {
		long lastUpdate = 0;
		String whereClause = "uid" + " = ? AND " + "lStart" + " = ? AND " + "group_id" + " = ?";
    	String whereArgs[] = { String.valueOf(accountID), String.valueOf(lStart), String.valueOf(groupID)};
		Cursor cursor = getWritableDatabase().query("calendar_last_sync", TableCalendarLastSync.COLUMNS,  whereClause , whereArgs,null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			lastUpdate = cursor.getLong(cursor.getColumnIndex("last_anchor"));			
		}
		if (null != cursor) {
			cursor.close();
		}
		return lastUpdate;
	}
	
	/**
	 * Upsert: the anchor is updated first, and uid, lStart and group_id are added for the insert
	 * only when no row matched.
	 */
	public void updateCalendarLastUpdate(long accountID, CalendarGroup group, long lStart, long lastUpdate) {
		ContentValues values = new ContentValues();
		String whereClause = "uid" + " = ? AND " + "lStart" + " = ? AND " + "group_id" + " = ?";
		String whereArgs[] = { String.valueOf(accountID), String.valueOf(lStart), String.valueOf(group.getGroupId()) };
		values.put("last_anchor", lastUpdate);
		
		int affectRow = getWritableDatabase().update("calendar_last_sync", values, whereClause, whereArgs);
		if (0 == affectRow) {
			values.put("uid", accountID);
			values.put("lStart", lStart);
			values.put("group_id", group.getGroupId());
			getWritableDatabase().insert("calendar_last_sync", null, values);
			Log.i(TAG, "updateCalendarLastUpdate " + group.getGroupId() + ", " + lStart);
		}
		
		values.clear();
	}
	
	/**
	 * Clears only the events. Groups and sync anchors have their own methods below, and
	 * deleteMailId touches none of the three.
	 */
	public void deleteUserAllCalendars(long accountID) {
		getWritableDatabase().delete("calendar", "uid" + " = ? ",	new String[] { String.valueOf(accountID) });
	}
	
	public void deleteUserAllGroups(long accountID) {
		getWritableDatabase().delete("calendar_group", "uid" + " = ? ",	new String[] { String.valueOf(accountID) });
	}
	
	public void deleteUserAllGroupsLastSync(long accountID) {
		getWritableDatabase().delete("calendar_last_sync", "uid" + " = ? ",	new String[] { String.valueOf(accountID) });
	}
	
	/**
	 * A null list is ignored. Each entry removes every row with that id for the account, across
	 * groups and occurrences, and each delete commits on its own without a shared transaction.
	 */
	public void deleteCalendars(long accountID, List<CalendarDeleteData> calendarDeletes) {
		if ( calendarDeletes == null )
			return;
		SQLiteDatabase db = getWritableDatabase();
		for (CalendarDeleteData calendarDel : calendarDeletes) {
			Log.i(TAG, "deleteCalendars " + calendarDel.getId());
			db.delete("calendar", "uid" + " = ? AND " + "id" + " = ? ",
					new String[] {String.valueOf(accountID), String.valueOf(calendarDel.getId()) });	
		}
	}
	
	/**
	 * Upserts each event on the full unique key (uid, id, group_id, lStart), so every occurrence
	 * keeps its own row. Unlike saveCalendar, recurrence is not filled in here, so each event must
	 * already have one.
	 */
	public void insertCalendars(long accountID, List<Event> calendarEvents) {
		if ( calendarEvents == null )
			return;
		
		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues();
		db.beginTransaction();
		try {
			for (Event event : calendarEvents) {
				
				Log.i(TAG, "insertCalendars " + event.getId() + ", " + event.getTitle() + ", " + event.getStartDateString() + ", " + event.startMillis);
				
				String whereClause = "uid" + " = ? AND " + "id" + " = ? AND "
									+ "group_id" + " = ? AND " + "lStart" + " = ?";
				String whereArgs[] = { String.valueOf(accountID), String.valueOf(event.getId()), String.valueOf(event.getGroupId()), String.valueOf(event.startMillis)  };
				CalendarRecurrence recurrence = event.getCalendarRecurrence();
						
				values.put("group_id", event.getGroupId());
				values.put("rec_parent_id", "");
				values.put("owner", event.getOwner());
				values.put("subject", event.getTitle());
				values.put("location", event.getLocation());
				values.put("icon", event.getIcon());
				values.put("all_day", event.isAllDay());
				values.put("lStart", event.startMillis);
				values.put("lEnd", event.endMillis);			
				// Dates longer than 19 characters, the length of "yyyy-MM-dd HH:mm:ss", are cut to
				// their first 19. A 25-character value therefore keeps only its date and time
				// part.
				values.put("dstart", convertDateString(event.getStartDateString()));
				values.put("dend", convertDateString(event.getEndDateString()));
				values.put("tzstart", event.getStartTimezone());
				values.put("tzend", event.getEndTimezone());
				values.put("body", event.getDetail());
				values.put("busy_status", event.getStatus().getValueAsInt());
				values.put("custom_status", event.getCustomValue());
				values.put("importance", event.getImportance().getValueAsInt());
				values.put("sensitivity", event.isSensitivity());
				values.put("rec_type", recurrence.getType());
				values.put("rec_interval", recurrence.getInterval());
				values.put("rec_month_of_year", recurrence.getMonthOfYear());
				values.put("rec_day_of_month", recurrence.getDayOfMonth());
				values.put("rec_day_of_week_mask", recurrence.getDayOfWeekMask());
				values.put("rec_instance", recurrence.getInstance());
				values.put("rec_start_date_pattern", recurrence.getStartDate());
				values.put("rec_no_end_date", recurrence.isNoEndDate());
				values.put("rec_end_by_repeat", recurrence.isRecEndRepeatType());
				values.put("rec_repeat_times", recurrence.getRepeatTimes());
				values.put("rec_end_date_pattern", recurrence.getEndDate());	
				values.put("reminder_time", event.getReminderTime());
				// The reminder flag is 1 unless the reminder time is -1.
				values.put("reminder", event.getReminderTime() != -1);
				
				int affectRow = db.update("calendar", values, whereClause, whereArgs);
				if (0 == affectRow) {
					values.put("uid", accountID);
					values.put("id", event.getId());
					db.insert("calendar", null, values);
				}
				values.clear();
			}

			// The whole list is one transaction. If any update or insert throws, the finally block
			// ends it without success and none of this call's events are kept.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Keeps at most the first 19 characters and returns shorter strings unchanged.
	 */
	private static String convertDateString(String dateStr) {
		return dateStr.length() > 19 ? dateStr.substring(0, 19) : dateStr;
	}
	
	/**
	 * Mark-and-sweep refresh: all groups are flagged, each received group is updated or inserted
	 * with the flag cleared, and the groups still flagged are deleted. An empty list therefore
	 * deletes every group. A null list returns after the marking, so the rows stay flagged until
	 * the next non-null call sweeps them.
	 */
	public void insertCalendarGroups(long accountID, List<com.belrodor.api.shared.calendar.CalendarGroup> groups, List<Color> defaultColors) {
		markAllBeDeleted(accountID);
		if ( groups == null )
			return;

		ContentValues values = new ContentValues();

		for (com.belrodor.api.shared.calendar.CalendarGroup group : groups) {
			String whereClause = "uid" + " = ? AND " + "group_id" + " = ? ";
			String[] whereArgs = { String.valueOf(accountID), String.valueOf(group.getGroupId()) };
			values.put("owner", group.getOwner());
			values.put("group_name", group.getGroupName());
			values.put("nDelete", false);
			values.put("nDefault", group.isDefaultCalendar());
			values.put("writable", group.isWriteable());
			// The update leaves color and show alone, so a color picked through updateGroupColor
			// or a hidden group survives the refresh.
			int affectRow = getWritableDatabase().update("calendar_group", values, whereClause, whereArgs);
			if (0 == affectRow) {
				values.put("uid", accountID);
				values.put("group_id", group.getGroupId());
				// A new group gets a random color from defaultColors, which must then be non-empty
				// because nextInt(0) throws IllegalArgumentException.
				values.put("color", defaultColors.get(new Random().nextInt(defaultColors.size())).color);
				getWritableDatabase().insert("calendar_group", null, values);
			}
			values.clear();
		}
		deletedNotExist(accountID);
	}
	
	///////////////DataBase Utils///////////////
    private boolean isColumnExist(SQLiteDatabase db, String tableName, String columnName) {
    	Log.i(TAG, "isColumnExist");
    	// PRAGMA table_info(<table-name>);
    	String sql = "PRAGMA table_info(" + tableName + ")";
    	Cursor aColumnInfo = db.rawQuery(sql, null);
    	boolean bIsExist = false;
    	if (null != aColumnInfo && 0 < aColumnInfo.getCount() && aColumnInfo.moveToFirst()) {
    		String sName;
		    do { 
		    	sName = aColumnInfo.getString(aColumnInfo.getColumnIndex("name"));
		    	if (null != sName && sName.equals(columnName)) {
		    		bIsExist = true;
		    		Log.d(TAG, "eixst Column::sName = " + sName);
		    		break;
		    	}
		    } while (aColumnInfo.moveToNext());
    	}
    	aColumnInfo.close();
    	return bIsExist;
    }
    
	/**
	 * Newest first. The "yyyy-MM-dd HH:mm:ss" text sorts in time order. Returns null, not an empty
	 * list, when the account has no matching rows or when any row fails to read, for example
	 * through a ParseException.
	 */
	public ArrayList<Bulletin> getBulletins(long accountId, boolean deleted) {
		ArrayList<Bulletin> bulletins = null;
		Cursor cursor = null;
		try {
			String sWhereClause = "uid" + " = ? AND " +
					"deleted" + " = ? "; 
			String[] sWhereClauseValue = { String.valueOf(accountId), deleted?"1":"0" }; 
			cursor = getWritableDatabase().query("bulletin", TableBulletin.COLUMNS, sWhereClause , sWhereClauseValue, null, null, "publish_date" + " DESC");
			if (null != cursor && 0 < cursor.getCount()) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
				bulletins = new ArrayList<Bulletin>(cursor.getCount());
				cursor.moveToFirst();
				do {
					Bulletin bulletin = transCursorToBullein(cursor, sdf);
					bulletins.add(bulletin);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.w(TAG, "error", e);
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return bulletins;
	}
	
	/**
	 * Stamps the current local time. The unique (uid, type) rule replaces any earlier anchor, so a
	 * plain insert is enough.
	 */
	public void insertLastSyncTime(long accountId, int type) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		ContentValues values = new ContentValues();
		values.put("uid", accountId);
		values.put("type", type);
		values.put("last_anchor", format.format(new Date()) );
		getWritableDatabase().insert("last_sync", null, values);
	}
	
	/**
	 * Parses column 0 of the projection. A missing row or unreadable text yields new Date(0), the
	 * epoch, so anything dated is newer than the returned anchor.
	 */
	public Date getLastSyncTime(long accountId, int type) {
		Date date = null;
		Cursor cursor = null;
		String sWhereClause = "uid" + " = ? AND " +
				"type" + " = ? "; 
		String[] sWhereClauseValue = { String.valueOf(accountId), String.valueOf(type) }; 
		try {
			cursor = getWritableDatabase().query("last_sync", TableLastSync.COLUMNS, sWhereClause , sWhereClauseValue, null, null, null);
			if (null != cursor && 0 < cursor.getCount()) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
				cursor.moveToFirst();
				date = sdf.parse(cursor.getString(0));
			}
		} catch (Exception e) {
			Log.w(TAG, "error", e);
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		
		return date == null ? new Date(0):date; 
	}
	
	private Bulletin transCursorToBullein(Cursor cursor, SimpleDateFormat sdf) throws ParseException {
		// column positions follow the order of TableBulletin.COLUMNS
		Bulletin bulletin = new Bulletin();
		bulletin.setId(cursor.getInt(0));
		bulletin.setPublisherMail(SQLiteAccount.getNoEscapeChar(cursor.getString(1)));
		bulletin.setPublisherName(SQLiteAccount.getNoEscapeChar(cursor.getString(2)));
		bulletin.setSubject(SQLiteAccount.getNoEscapeChar(cursor.getString(3)));
		// publish_date is NOT NULL and is parsed directly, while the two range dates may be null
		// and are parsed only when present. A ParseException propagates to getBulletins, which
		// then returns null for the whole list.
		bulletin.setPublishDate(sdf.parse(cursor.getString(4)));

		String startDate = cursor.getString(5);
		String endDate = cursor.getString(6);

		if (startDate != null)
			bulletin.setStartDate(sdf.parse(startDate));
		if (endDate != null)
			bulletin.setEndDate(sdf.parse(endDate));
		bulletin.setAppendMail(cursor.getInt(7) == 1);
		bulletin.setImportant(cursor.getInt(8) == 1);
		bulletin.setContent(SQLiteAccount.getNoEscapeChar(cursor.getString(9)));
		bulletin.setDisplayOnLoginPage(cursor.getInt(10) == 1);
		int sendType = cursor.getInt(11);
		bulletin.setSendType(Utility.getSendTypeByInt(sendType));
		bulletin.setDepartmentsName(SQLiteAccount.getNoEscapeChar(cursor.getString(15)));
		
		String domains = SQLiteAccount.getNoEscapeChar(cursor.getString(13));
		String depts = SQLiteAccount.getNoEscapeChar(cursor.getString(14));
		String groupAccount = SQLiteAccount.getNoEscapeChar(cursor.getString(16));
		
		// A column left at its default '' is returned unchanged by getNoEscapeChar, so the
		// matching list stays unset rather than becoming an empty list.
		if (domains != null && domains.length() != 0)
			bulletin.setDomains(Arrays.asList(arrayStringToStrArray(domains)));
		if (depts != null && depts.length() != 0)
			bulletin.setDepartments(Arrays.asList(arrayStringToIntArray(depts)));
		if (groupAccount != null && groupAccount.length() != 0)
			bulletin.setGroupAccounts(Arrays.asList(arrayStringToStrArray(groupAccount)));
		
		return bulletin;
	}
	
	private void upgradeBulletinTable(SQLiteDatabase db) {
		
		if (!isColumnExist(db, "bulletin", "domain")) {
			String table = "bulletin";
			String sql = "ALTER TABLE "+ table +" ADD COLUMN domain TEXT NOT NULL DEFAULT ''";
			db.execSQL(sql);
		}
		
		if (!isColumnExist(db, "bulletin", "department")) {
			String table = "bulletin";
			String sql = "ALTER TABLE "+ table +" ADD COLUMN department TEXT NOT NULL DEFAULT ''";
			db.execSQL(sql);
		}
		
		if (!isColumnExist(db, "bulletin", "departments_name")) {
			String table = "bulletin";
			String sql = "ALTER TABLE "+ table +" ADD COLUMN departments_name TEXT NOT NULL DEFAULT ''";
			db.execSQL(sql);
		}
		
		if (!isColumnExist(db, "bulletin", "group_name")) {
			String table = "bulletin";
			String sql = "ALTER TABLE "+ table +" ADD COLUMN group_name TEXT NOT NULL DEFAULT ''";
			db.execSQL(sql);
		}
		
	}
	
	/**
	 * Strips brackets, splits on commas and trims each part, so "[3, 7]" gives {3, 7}. A part that
	 * is not a number makes Integer.valueOf throw NumberFormatException.
	 */
	private Integer []arrayStringToIntArray(String arrayString) {
		if ("".equals(arrayString)) {
			return new Integer[0];	
		} else {
			arrayString = arrayString.replaceAll("\\[", "").replaceAll("\\]", "");
			String[] arr = arrayString.split(",");	
			Integer []result = new Integer[arr.length];
			for (int i=0; i<arr.length; i++) {
				result[i] = Integer.valueOf(arr[i].trim());
			}
			return result;
		}
	}
	
	/**
	 * Same parsing without the number conversion, so "a.com,b.com" gives {"a.com", "b.com"}. An
	 * empty string gives an empty array.
	 */
	private String[] arrayStringToStrArray(String arrayString) {
		if ("".equals(arrayString)) {
			return new String[0];	
		} else {
			arrayString = arrayString.replaceAll("\\[", "").replaceAll("\\]", "");
			String[] arr = arrayString.split(",");	
			String []result = new String[arr.length];
			for (int i=0; i<arr.length; i++) {
				result[i] = arr[i].trim();
			}
			return result;
		}
	}
}
