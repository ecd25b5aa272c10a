/*
 * Runs one create, update or delete of a calendar event as a background task. The server is
 * changed first, and only after it reports success is the local cache row written or removed, so a
 * failed request leaves the cache as it was. When the caller passed 0 as the mail id, the
 * account's id is resolved on the UI thread before the work starts. Every outcome is reduced to a
 * RemoteResult and handed to the EventSaveTask callback on the UI thread.
 */
package com.welrevia.appmail.asyncTask;

import android.os.AsyncTask;
import android.util.Log;

import com.welrevia.appmail.Event;
import com.welrevia.appmail.activity.CalendarView.RemoteResult;
import com.welrevia.appmail.db.SQLiteAccount;
import com.welrevia.appmail.utl.BaseApp;
import com.welrevia.appmail.utl.CmdOper;
import com.welrevia.appmail.utl.Config;
import com.belrodor.api.client.exception.ConnectRuntimeException;
import com.belrodor.api.shared.servlet.DeleteCalendarResponseObject;
import com.belrodor.api.shared.servlet.SaveCalendarResponseObject;

import java.text.SimpleDateFormat;

/**
 * Saves an event on the server (or deletes it), then in the local cache. A new event takes the id
 * the server gives it before it is stored.
 */
public class SaveCalendarAsyncTask extends AsyncTask<Void, Void, RemoteResult> {
	private static final String TAG = "SaveCalendarAsyncTask";
	private EventSaveTask mCallback;
	private Config config;
	private long lMailId;
	private Event mEvent;
	private boolean isDelete;

	public interface EventSaveTask {
		void onPostExecute(RemoteResult result);
	}

	public SaveCalendarAsyncTask(EventSaveTask callback, Config config, long lMailId, Event event, boolean isDelete) {
		this.mCallback = callback;
		this.config = config;
		this.lMailId = lMailId;
		this.mEvent = event;
		this.isDelete = isDelete;
	}

	@Override
	protected void onPreExecute() {
		// 0 means the caller did not know the account id, so it is looked up by the configured
		// email; the database is closed again even if the lookup throws.
		if (lMailId == 0) {
			try {
				lMailId = BaseApp.getInstance(config.context).getMailId(config.getEmail());
			} finally {
				BaseApp.closeDb();
			}
		}
		super.onPreExecute();
	}

	@Override
	protected RemoteResult doInBackground(Void... params) {
		try {
			String key = CmdOper.getLoginKey(config);
			// Without a login key no request is sent and nothing is cached.
			if (key == null) {
				return RemoteResult.OTHER_FAIL;
			}
			if (isDelete) {
				DeleteCalendarResponseObject response = CmdOper.deleteCalendar(key, mEvent);
				if (response == null || !response.isSuccess()) {
					return RemoteResult.OTHER_FAIL;
				}
			} else {
				// lStart/lEnd of the cache row come from the date strings.
				Event.buildDateParams(mEvent, new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"), mEvent.getStartDateString(),
						mEvent.getStartTimezone(), mEvent.getEndDateString(), mEvent.getEndTimezone());
				SaveCalendarResponseObject response = CmdOper.saveCalendar(key, mEvent, null);
				if (response == null || !response.isSuccess()) {
					return RemoteResult.OTHER_FAIL;
				}
				// Only a new event lacks an id; it takes the server's calendar id so the cache row
				// and later edits or deletes refer to the server's record.
				if (mEvent.getId() == null) {
					mEvent.setId(response.getCalendarId());
				}
			}
			// Reached only after the server call succeeded, so the cache is changed only for
			// operations the server accepted.
			SQLiteAccount db = BaseApp.getInstance(config.context);
			try {
				if (isDelete) {
					db.deleteCalendar(lMailId, mEvent);
				} else {
					db.saveCalendar(lMailId, mEvent);
				}
			} finally {
				BaseApp.closeDb();
			}
			if (!isDelete) {
				// Read back as a long by CalendarUtils.getMostUsedGroupId.
				config.set(Config.Type.calendar_last_groupid, mEvent.getGroupId());
			}
			return RemoteResult.SUCCESS;
		} catch (ConnectRuntimeException e) {
			Log.w(TAG, "ERROR", e);
			// Connection failures are split by type: a timeout becomes TIMEOUT and any other
			// connect error NO_NETWORK; every other exception falls to OTHER_FAIL below.
			return e.getType() == ConnectRuntimeException.ConnectErrorType.TIMEOUT ? RemoteResult.TIMEOUT : RemoteResult.NO_NETWORK;
		} catch (Exception e) {
			Log.w(TAG, "ERROR", e);
			return RemoteResult.OTHER_FAIL;
		}
	}

	@Override
	protected void onPostExecute(RemoteResult result) {
		// Called on the UI thread, so the callback may touch views directly.
		mCallback.onPostExecute(result);
	}
}
