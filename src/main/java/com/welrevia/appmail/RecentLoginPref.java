package com.welrevia.appmail;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.google.gson.Gson;

/**
 * Keeps the recent logins (as JSON, keyed by id) and the auto-save switch in their own preference
 * file.
 */
public class RecentLoginPref {

	private static final String PREF_NAME = "RecentLogin";
	private static final String KEY_AUTO_SAVE = "autoSave";
	private static final String KEY_RECORDS = "records";

	// null until read from the preferences
	private static Boolean bAutoSave;

	private static SharedPreferences getPref(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static boolean isAutoSaveRecord(Context context) {
		if (null == bAutoSave)
			bAutoSave = getPref(context).getBoolean(KEY_AUTO_SAVE, true);
		return bAutoSave;
	}

	/** Changes the switch in memory; updateAutoSaveRecord stores it. */
	public static void setAutoSaveRecord(boolean bSave) {
		bAutoSave = bSave;
	}

	public static void updateAutoSaveRecord(Context context) {
		getPref(context).edit().putBoolean(KEY_AUTO_SAVE, isAutoSaveRecord(context)).commit();
	}

	public static synchronized SparseArray<RecentLoginInfo> getRecentLoginSparseArray(Context context) {
		SparseArray<RecentLoginInfo> sa = new SparseArray<RecentLoginInfo>();
		String sJson = getPref(context).getString(KEY_RECORDS, null);
		if (null != sJson) {
			for (RecentLoginInfo info : new Gson().fromJson(sJson, RecentLoginInfo[].class))
				sa.put(info.id, info);
		}
		return sa;
	}

	/**
	 * A record with the same host, port and e-mail is replaced and keeps its id; a new one gets the
	 * next id.
	 */
	public static synchronized void saveRecentLoginInfo(Context context, RecentLoginInfo info) {
		SparseArray<RecentLoginInfo> sa = getRecentLoginSparseArray(context);
		info.id = (sa.size() > 0) ? sa.keyAt(sa.size() - 1) + 1 : 1;
		for (int i = 0; i < sa.size(); i++) {
			RecentLoginInfo old = sa.valueAt(i);
			if (old.getHost().equals(info.getHost()) && old.getPort() == info.getPort()
					&& old.getEmail().equals(info.getEmail())) {
				info.id = old.id;
				break;
			}
		}
		sa.put(info.id, info);
		save(context, sa);
	}

	public static synchronized void removeRecentLoginInfo(Context context, int id) {
		SparseArray<RecentLoginInfo> sa = getRecentLoginSparseArray(context);
		sa.remove(id);
		save(context, sa);
	}

	private static void save(Context context, SparseArray<RecentLoginInfo> sa) {
		RecentLoginInfo[] aInfo = new RecentLoginInfo[sa.size()];
		for (int i = 0; i < aInfo.length; i++)
			aInfo[i] = sa.valueAt(i);
		getPref(context).edit().putString(KEY_RECORDS, new Gson().toJson(aInfo)).commit();
	}
}
