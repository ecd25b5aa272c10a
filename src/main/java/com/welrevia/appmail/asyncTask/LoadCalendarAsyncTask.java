/*
 * Loads calendar events for a time range in two passes and reports each pass to an
 * EventLoadedTask. First it publishes events already cached in the local database. Then, when
 * remote loading is asked for, it asks the server for changes since each shown group's stored
 * last-update stamp, deletes and inserts rows, stores the new stamp for each shown group, and
 * publishes the cache again. A static set of range starts, shared by every instance, keeps two
 * tasks from fetching the same range at once. After the mark is set, each return path removes it.
 */
package com.welrevia.appmail.asyncTask;

import android.os.AsyncTask;
import android.util.Log;

import com.welrevia.appmail.CalendarGroup;
import com.welrevia.appmail.Event;
import com.welrevia.appmail.activity.CalendarView.RemoteResult;
import com.welrevia.appmail.db.SQLiteAccount;
import com.welrevia.appmail.utl.BaseApp;
import com.welrevia.appmail.utl.CalendarUtils;
import com.welrevia.appmail.utl.CalendarUtils.TimePair;
import com.welrevia.appmail.utl.CmdOper;
import com.welrevia.appmail.utl.Config;
import com.welrevia.appmail.utl.Utility;
import com.belrodor.api.client.exception.ConnectRuntimeException;
import com.belrodor.api.client.exception.ConnectRuntimeException.ConnectErrorType;
import com.belrodor.api.shared.calendar.CalendarData;
import com.belrodor.api.shared.servlet.GetCalendarRequestObject.CalendarGroupSimpleInfo;
import com.belrodor.api.shared.servlet.GetCalendarResponseObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class LoadCalendarAsyncTask extends AsyncTask<Void, List<Event>, RemoteResult> {
	/**
	 * The range bounds are divided by 1000 before the server request, and the full values are used
	 * for the database queries.
	 */
	private long start;
	private long end;
	String TAG = "LoadCalendarAsyncTask";
	private long lMailId;
	private String key;
	private String email;
	private List<Integer> statusColorList;
	private EventLoadedTask mEventLoadedTask;
	private Map<Long, CalendarGroup> mGroupMap;
	private Config config;
	/**
	 * Static, so all tasks share it; it holds the start of every range that is being fetched from
	 * the server right now, and it is also the lock for that check.
	 */
	private static Set<Long> loadingSet = new HashSet<Long>();
	/**
	 * When set, the remote fetch is widened from the visible range to month bounds, and known ids
	 * are read from the database rather than from the cached list.
	 */
	private boolean isWeekDayView;
	private boolean isLoadRemote;

	public LoadCalendarAsyncTask(EventLoadedTask mEventLoadedTask, Config config, 
			long lMailId, long start, long end, boolean isWeekDayView, boolean isLoadRemote) {
		this.key = config.get(Config.Type.KEY, "");
		this.email = config.getEmail();
		this.config = config;
		this.start = start;
		this.end = end;
		this.lMailId = lMailId;
		this.mEventLoadedTask = mEventLoadedTask;
		this.isWeekDayView = isWeekDayView;
		this.isLoadRemote = isLoadRemote;
	}
	
	
	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before the background work, so the colours are ready for both
		// getCacheEvents and Event.create.
		statusColorList = CalendarUtils.getStatusColorListInstance(config.context.getResources());
		super.onPreExecute();
	}


	@Override
	protected RemoteResult doInBackground(Void... params) {
		// With no stored key nothing is published and the task reports success; otherwise the key
		// is replaced by a fresh login key.
		if (key == null) return RemoteResult.SUCCESS;
		key = CmdOper.getLoginKey(config);
		mGroupMap = CalendarUtils.getDbCalGroups(config.context, lMailId, email);
		
		// cancel(false) marks the task as cancelled, so AsyncTask calls onCancelled instead of
		// onPostExecute, and the NO_CAL_GROUP value never reaches the listener's onPostExecute.
		if (mGroupMap == null || mGroupMap.size() == 0) {
			cancel(false);
			return RemoteResult.NO_CAL_GROUP;
		}
		
		SQLiteAccount db = BaseApp.getInstance(config.context);
		long start2 = 0;
		try {
			// Cached events are published before any network call, so the view can show local data
			// at once; without remote loading the task ends here.
			final List<Event> cacheEvents = getCacheEvents(db, email, lMailId, start, end);
			publishProgress(cacheEvents);
			if (!isLoadRemote) {
				return RemoteResult.SUCCESS;
			}
			start2 = start;
			long end2 = end;
			if (isWeekDayView) {
				// A week view is widened to the bounds that CalendarUtils.getMonthFirstDay
				// returns, so the stored stamp and the loadingSet key are the month start, not the
				// week start.
				TimePair pair = changeToMonthStart(start2);
				start2 = pair.monthStart;
				end2 = pair.monthEnd;
			}
		
			// another task is already loading this range; the check and the mark are one locked
			// step, so two tasks cannot both pass
			synchronized (loadingSet) {
				if (isLoading(start2))
					return RemoteResult.SUCCESS;
				beginAccessRemote(start2);
			}
			// These ids go with every group's request info; in month view they come from the
			// cached events of the visible range.
			final HashSet<String> existIds = new HashSet<String>();
			if (!isWeekDayView)
				for (Event e : cacheEvents) {
			    	existIds.add(e.getId());
			    }
			
			ArrayList<Event> newEvents = new ArrayList<Event>();
		    
		    if (isWeekDayView) {
				// In week view the cached list covers only the week, so ids for the whole widened
				// range are read from the database instead.
				getEventsId(existIds, db, lMailId, start2, end2);
			}
			// The result is -1 for a failed or missing response, 0 when no request was made or the
			// response had no event list, and otherwise the server's new last-update stamp.
			long lastUpdate = getRemoteEvents(db, key, start2, end2, existIds, newEvents);
			
			if (lastUpdate > 0) {
				db.insertCalendars(lMailId, newEvents);
				
				for (Entry<Long, CalendarGroup> entry : mGroupMap.entrySet()) {
					final CalendarGroup group = entry.getValue();
					if (!group.isShow())
						continue;
					db.updateCalendarLastUpdate(lMailId, group, start2, lastUpdate);
				}
				// The cache is read again for the original visible range, not the widened one, so
				// the view gets only events it can show.
				publishProgress(getCacheEvents(db, email, lMailId, start, end));
			} else if (lastUpdate == -1) { //last update 回傳-1，表示例外
				finishAccessRemote(start2);
				return RemoteResult.OTHER_FAIL;
			}
			
		
		} catch (Exception e) {
			// Exceptions thrown before the range was marked also land here, and a
			// NumberFormatException from the first-weekday setting is reported as OTHER_FAIL.
			Log.w(LoadCalendarAsyncTask.class.getSimpleName(), "ERROR", e);
			finishAccessRemote(start2);
			if (e instanceof ConnectRuntimeException) {
				ConnectRuntimeException runtimeException = (ConnectRuntimeException) e;
				final ConnectErrorType type = runtimeException.getType();
				if (type == ConnectErrorType.NONETWORK) {
					return RemoteResult.NO_NETWORK;
				} else if (type == ConnectErrorType.TIMEOUT) {
					return RemoteResult.TIMEOUT;
				}
			}
			return RemoteResult.OTHER_FAIL;
		}
		finishAccessRemote(start2);
		return RemoteResult.SUCCESS;
	}
	
	/**
	 * Java monitors are reentrant, so this helper and the two below also work when called inside
	 * the synchronized block in doInBackground.
	 */
	private boolean isLoading(long start) {
		synchronized (loadingSet) {
			return loadingSet.contains(start);
		}
	}
	
	private void beginAccessRemote(long start) {
		synchronized (loadingSet) {
			loadingSet.add(start);
		}
	}
	
	private void finishAccessRemote(long start) {
		synchronized (loadingSet) {
			loadingSet.remove(start);
		}
	}
	
	private TimePair changeToMonthStart(long start) {
		// The stored first-weekday setting is parsed as an int, defaulting to 1 when it is absent.
		final int firstWeekday = Integer.parseInt(config.get(Config.Type.firstWeekday, "1"));
		return CalendarUtils.getMonthFirstDay(start, firstWeekday);
	}
	
	@Override
	protected void onProgressUpdate(List<Event>... values) {
		// Each publishProgress call passes one list, so only the first element is forwarded.
		if (values != null && values.length > 0) {
			mEventLoadedTask.onProgress(values[0]);
		}
		super.onProgressUpdate(values);
	}


	@Override
	protected void onPostExecute(RemoteResult result) {
		mEventLoadedTask.onPostExecute(result);
		super.onPostExecute(result);
	}


	@Override
	protected void onCancelled() {
		mEventLoadedTask.onCancelled();
	}

	/**
	 * Adds the event ids of every shown group within the range to the given set and returns that
	 * same set.
	 */
	private HashSet<String> getEventsId(HashSet<String> existIds, SQLiteAccount db, long lMailId, 
			long weekS, long weekE) throws ParseException {
		for (Entry<Long, CalendarGroup> entry : mGroupMap.entrySet()) {
			final CalendarGroup group = entry.getValue();
			if (!group.isShow()) continue;
			final HashSet<String> ids = db.getEventsId(lMailId, group, weekS, weekE);
			existIds.addAll(ids);
		}
		return existIds;
	}
	
 	/**
 	 * Merges the cached events of every shown group within the range into one list, then sorts it
 	 * with Utility.sortEvent.
 	 */
 	private List<Event> getCacheEvents(final SQLiteAccount db, final String email, final long lMailId, 
			final long start, final long end) throws ParseException {
		final SimpleDateFormat iso8601 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		List<Event> events = new ArrayList<Event>();
		for (Entry<Long, CalendarGroup> entry : mGroupMap.entrySet()) {
			final CalendarGroup group = entry.getValue();
			if (!group.isShow()) continue;
			final List<Event> cacheEvents = db.getCacheEvents(email, lMailId, group, statusColorList, start, end, iso8601);
			events.addAll(cacheEvents);
		}
		Utility.sortEvent(events);		
		return events;
	}
 	
 	private void saveEvents(long lMailId, List<Event> newEvents) {
 		final SQLiteAccount db = BaseApp.getInstance(config.context);
 		try {
			db.insertCalendars(lMailId, newEvents);
		} catch (Exception e) {
			Log.w(LoadCalendarAsyncTask.class.getSimpleName(), "ERROR", e);
		}
 	}
 	
	/**
	 * Builds one request entry per shown group, with that group's stored stamp for this range
	 * start and the shared set of known ids, then sends a single request covering all of them.
	 */
	private long getRemoteEvents(SQLiteAccount db, String key, long start, long end, 
			HashSet<String> existIds, List<Event> newEvents) {
		long lastUpdate = 0;				
		
		List<CalendarGroupSimpleInfo> groupList = new ArrayList<CalendarGroupSimpleInfo>();
		for (Entry<Long, CalendarGroup> entry : mGroupMap.entrySet()) {
			final CalendarGroup group = entry.getValue();
			if (!group.isShow()) continue;
			final long calendarId = group.getGroupId();
			final CalendarGroupSimpleInfo info = new CalendarGroupSimpleInfo();
			final long lastUpdate2 = db.getCalendarLastUpdate(lMailId, calendarId, start);
			
			info.setType(group.getCalendarType());
			info.setId(String.valueOf(calendarId));
			info.setLastUpdate(lastUpdate2);
			info.setCalendarIds(existIds);
			
			groupList.add(info);
		}
		
		// When the task is cancelled or no group is shown, it returns 0 without a request, so
		// nothing is stored.
		if (isCancelled() || groupList.size() == 0)
			return lastUpdate;
		
		final GetCalendarResponseObject remoteCal = CmdOper.getCalendar(key, groupList, start/1000, end/1000);
		if (remoteCal == null || !remoteCal.isSuccess()) {
			return -1;
		}
		lastUpdate = remoteCal.getLastUpdate();
		
		// 刪除此時間區間的事件
		db.deleteCalendars(lMailId, remoteCal.getDelCalendars());
		
		final List<CalendarData> calendars = remoteCal.getCalendars();
		if (calendars == null) return 0;
		
		final SimpleDateFormat iso8601 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		for (CalendarData cal : calendars) {
			try {
				long groupId = cal.getGroupId();
				final CalendarGroup calGroup = mGroupMap.get(groupId);
				
				final Event event = Event.create(cal, calGroup, statusColorList, iso8601);
				newEvents.add(event);
			} catch (ParseException e) {
				Log.e(TAG, e.getMessage());
			}
		}
		Utility.sortEvent(newEvents);
		return lastUpdate;
	}

	
	
	/**
	 * Receives the cached and refreshed event lists, the final RemoteResult, or the cancellation,
	 * all on the UI thread.
	 */
	public interface EventLoadedTask {
		void onProgress(final List<Event> result);
		void onPostExecute(final RemoteResult result);
		void onCancelled();
	}

}
