/*
 * Keeps one shared SQLiteAccount for the process and counts its users: each getInstance call adds
 * one and each closeDb call subtracts one (or nClose), and the database is closed and dropped only
 * when the count reaches zero. Callers must pair every getInstance with a closeDb.
 */
package com.welrevia.appmail.utl;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.welrevia.appmail.db.SQLiteAccount;

public class BaseApp extends Application {

	private static final String TAG = "BaseApp";

	private static SQLiteAccount uniqueInstance;

	/* 加一流水號查看還有多少連線還正在使用 */
	private static int nDbConnect = 0;

	/** The application, for utl.Log's private log file. */
	static Context sContext;

	public BaseApp() {
		Log.i(TAG, "BaseApp()");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set once the application object starts, so it stays null until onCreate has run.
		sContext = this;
	}

	public synchronized static SQLiteAccount getInstance(Context context) {
		nDbConnect++;
		Log.d(TAG, "getInstance" + "::nDbConnect = " + nDbConnect);

		if (uniqueInstance == null) {
			uniqueInstance = new SQLiteAccount(context.getApplicationContext());
		}
		return uniqueInstance;
	}

	public synchronized static void closeDb(int nClose) {
		nDbConnect -= nClose;
		close();
	}

	public synchronized static void closeDb() {
		nDbConnect--;
		close();
	}

	private static void close() {
		Log.d(TAG, "nDbConnect = " + nDbConnect);
		// With the count at zero and an open instance, the next getInstance builds a fresh
		// SQLiteAccount.
		if (0 == nDbConnect && null != uniqueInstance) {
			Log.d(TAG, "0 == nDbConnect; really close db!");
			uniqueInstance.close();
			uniqueInstance = null;
		}
	}
}
