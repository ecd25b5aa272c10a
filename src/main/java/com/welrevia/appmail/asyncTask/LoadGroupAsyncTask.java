/*
 * Loads a mail account's calendar groups. It can first refresh them from the server into the local
 * database, then it reads the local groups and passes them to the callback in a LoadGroupResult. A
 * failed remote step is recorded in the result, but the local groups are still returned.
 */
package com.welrevia.appmail.asyncTask;

import android.os.AsyncTask;
import android.util.Log;

import com.welrevia.appmail.CalendarGroup;
import com.welrevia.appmail.Color;
import com.welrevia.appmail.LoadGroupResult;
import com.welrevia.appmail.activity.CalendarView;
import com.welrevia.appmail.db.SQLiteAccount;
import com.welrevia.appmail.utl.BaseApp;
import com.welrevia.appmail.utl.CmdOper;
import com.welrevia.appmail.utl.Config;

import java.util.List;
import java.util.Map;

public class LoadGroupAsyncTask extends AsyncTask<Void, Map<Long, CalendarGroup>, LoadGroupResult> {
	private LoadGroupCallback callback;
	private List<Color> mColorList;
	private String key;
	
	private String TAG = "LoadGroupAsyncTask";
	
	private long lMailId;
	private Config config;
	/**
	 * When false, the server is skipped and only the groups already in the database are returned.
	 */
	private boolean getRemoteData;

	public interface LoadGroupCallback {
		void onPostExecute(final LoadGroupResult result);
	}

	

	public LoadGroupAsyncTask(List<Color> mColorList, LoadGroupCallback callback, Config config, long lMailId, boolean getRemoteData) {
		this.mColorList = mColorList;
		this.callback = callback;
		this.lMailId = lMailId;
		this.key = config.get(Config.Type.KEY, "");
		this.config = config;
		this.getRemoteData = getRemoteData;
		this.lMailId = lMailId;
	}
	
	@Override
	protected void onPreExecute() {
		// A mail id of 0 means unknown, so it is looked up from the account email on the UI
		// thread, and the database is closed again afterward.
		if (lMailId == 0) {
			try {
				final SQLiteAccount db = BaseApp.getInstance(config.context);
				lMailId = db.getMailId(config.getEmail());
			} finally {
				BaseApp.closeDb();
			}
		}
		
		super.onPreExecute();
	}



	@Override
	protected LoadGroupResult doInBackground(Void... params) {
		LoadGroupResult result = null;
		// With no stored key, the callback gets a null result, not an empty one.
		if (key == null) return result;
		key = CmdOper.getLoginKey(config);
		result = initCalendarGroups(key);
		return result;
	}
	
	@Override
	protected void onPostExecute(final LoadGroupResult result) {
		callback.onPostExecute(result);
		super.onPostExecute(result);
	}


	/**
	 * Reads the local groups after any insert, so newly fetched groups are included. If that read
	 * fails, the groups stay unset while the remote status is kept.
	 */
	public LoadGroupResult initCalendarGroups(String key) {
		LoadGroupResult result = new LoadGroupResult();
		final SQLiteAccount db = BaseApp.getInstance(config.context);
		
		if (getRemoteData) {
			try{
				// A null list, an exception or a failed insert marks OTHER_FAIL; local groups are
				// still returned.
				final List<com.belrodor.api.shared.calendar.CalendarGroup> remoteCalendarGroups = CmdOper.getCalendarGroup(key);
				
				if (remoteCalendarGroups != null) {
					try {
						db.insertCalendarGroups(lMailId, remoteCalendarGroups, mColorList);
					} catch (Exception e) {
						Log.w(CalendarView.class.getSimpleName(), "ERROR", e);
						result.setResult(CalendarView.RemoteResult.OTHER_FAIL);
					}
				} else {
					result.setResult(CalendarView.RemoteResult.OTHER_FAIL);
				}
			}catch(Exception e){
				Log.d(TAG, "ERROR", e);
				result.setResult(CalendarView.RemoteResult.OTHER_FAIL);
			}
			
		}
		
		try {
			Map<Long, CalendarGroup> localGroups = db.getCalendarGroups(lMailId, config.getEmail());
			result.setGroups(localGroups);
		} catch (Exception e) {
			Log.w(CalendarView.class.getSimpleName(), "ERROR", e);
		} finally {
			// The database is closed on every path once the local read has finished.
			BaseApp.closeDb();
		}
		super.onCancelled();
		return result;
	}
}
