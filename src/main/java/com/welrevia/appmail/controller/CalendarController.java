/*
 * Routes calendar UI events between the activity, its month pages and the day or week pane through
 * one shared instance. Handlers are kept in two maps, one per EventType and one per month page
 * index, and a later registration for the same key replaces the earlier one. fireEvent calls the
 * matching handler directly and drops the event when none is registered, so a sender never learns
 * whether anyone listened. The helper methods either build an EventInfo (or pass null) and fire
 * it, read the stored selected date from Config, or start the event editor.
 */
package com.welrevia.appmail.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.format.Time;

import com.welrevia.appmail.Event;
import com.welrevia.appmail.activity.EditEventActivity;
import com.welrevia.appmail.utl.CalendarUtils;
import com.welrevia.appmail.utl.Config;
import com.welrevia.appmail.utl.Utility;

import java.util.Calendar;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The calendar screens' event bus: one instance per process, one handler per event type (a new
 * registration replaces the old one) and one refresh handler per month page. Events are handled
 * synchronously on the caller's (UI) thread.
 */
public class CalendarController {
	private static CalendarController sInstance;
	private final Map<EventType, EventHandler> mHandlers = new EnumMap<EventType, EventHandler>(EventType.class);
	private final Map<Integer, EventHandler> mMonthHandlers = new HashMap<Integer, EventHandler>();

	public interface EventHandler {
		void handleEvent(EventInfo info);
	}

	public static class EventInfo {
		public Time startTime;
		public String tzStart;
		public List<Event> eventList;
		public int monthIndex;
		public boolean monthSelect;
		public Time selectedTime;
		public boolean reloadRemote;
	}

	/**
	 * REFRESH_DAY_VIEW reloads the day or week pane, as the month pages' refresh handlers do for months.
	 */
	public enum EventType {
		UPDATE_TITLE, GO_TO_DATE, REFRESH, UPDATE_MONTH_LIST, GO_TO_MONTH, SELECT_DATE, REFRESH_DAY_VIEW
	}

	private CalendarController() {
	}

	/**
	 * The context is not used; the first call creates the instance and every later call returns
	 * that same one.
	 */
	public static synchronized CalendarController getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new CalendarController();
		}
		return sInstance;
	}

	public void registerEventHandler(EventType type, EventHandler handler) {
		mHandlers.put(type, handler);
	}

	public void registerRefreshMonth(EventHandler handler, int monthIndex) {
		mMonthHandlers.put(monthIndex, handler);
	}

	/**
	 * Works with a null info too; each handler decides what null means for its type.
	 */
	public void fireEvent(EventType type, EventInfo info) {
		EventHandler handler = mHandlers.get(type);
		if (handler != null) {
			handler.handleEvent(info);
		}
	}

	public void updateTitle(Time time, boolean monthSelect) {
		EventInfo info = new EventInfo();
		info.startTime = time;
		info.monthSelect = monthSelect;
		fireEvent(EventType.UPDATE_TITLE, info);
	}

	public void updateTitle(Config config) {
		updateTitle(selectedTime(config, 0), true);
	}

	public void goToMonth(Time time) {
		EventInfo info = new EventInfo();
		info.monthIndex = CalendarUtils.getSelectedMonthIndex(time.year, time.month);
		fireEvent(EventType.GO_TO_MONTH, info);
	}

	public void goPreviousDay(Config config) {
		moveDay(config, -1);
	}

	public void goNextDay(Config config) {
		moveDay(config, 1);
	}

	private void moveDay(Config config, int days) {
		// The old date is read before updateSelectDate stores the new one, so the two months can
		// be compared.
		Time old = selectedTime(config, 0);
		Time time = selectedTime(config, days);
		CalendarUtils.updateSelectDate(config, time.toMillis(false));
		// Crossing a month boundary, for example 31 January plus one day giving 1 February,
		// switches the month page through GO_TO_MONTH; within the month only SELECT_DATE fires,
		// with null info, so its handler must accept null.
		if (time.month != old.month) {
			goToMonth(time);
		} else {
			fireEvent(EventType.SELECT_DATE, null);
		}
	}

	/** The stored selected date, moved by days, in the calendar's zone. */
	private Time selectedTime(Config config, int days) {
		Time time = new Time(CalendarUtils.getTimeZone(config.context));
		time.set(config.get(Config.Type.calendar_select_date, System.currentTimeMillis()));
		// Adding to monthDay can push it out of range; normalize rolls it into the next or
		// previous month, e.g. monthDay 0 becomes the last day of the month before.
		time.monthDay += days;
		time.normalize(false);
		return time;
	}

	/**
	 * The visible month page re-reads the selected date and publishes its day list (header and events)
	 * itself, in the calendar's zone.
	 */
	public void updateListDate(Time time, String timeZone) {
		// Both parameters are ignored; the handler reads the selected date on its own.
		fireEvent(EventType.SELECT_DATE, null);
	}

	public void refreshCurrentView(Config config, boolean reloadRemote) {
		EventInfo info = new EventInfo();
		info.reloadRemote = reloadRemote;
		int viewType = config.get(Config.Type.calendar_currentViewType, -1);
		// View types 2 and 3 are the day and week panes. Any other value, including the -1
		// default, goes to the refresh handler of the stored month page, and nothing happens if
		// that page has none.
		if (viewType == 2 || viewType == 3) {
			fireEvent(EventType.REFRESH_DAY_VIEW, info);
			return;
		}
		EventHandler handler = mMonthHandlers.get(config.get(Config.Type.calendar_month_page, -1));
		if (handler != null) {
			handler.handleEvent(info);
		}
	}

	/**
	 * Opens the editor on a new event of groupId: all day on startMillis's day, or one hour from
	 * startMillis.
	 */
	public void launchCreateEvent(Activity activity, Fragment fragment, long lMailId, long startMillis, boolean allDay, long groupId) {
		String timeZone = CalendarUtils.getTimeZone();
		// A timed event defaults to one hour, e.g. a start of 14:30 gives an end of 15:30.
		long endMillis = startMillis + 60 * 60 * 1000L;
		if (allDay) {
			Calendar day = Calendar.getInstance();
			day.setTimeInMillis(startMillis);
			day.set(Calendar.HOUR_OF_DAY, 0);
			day.set(Calendar.MINUTE, 0);
			day.set(Calendar.SECOND, 0);
			day.set(Calendar.MILLISECOND, 0);
			// An all-day event starts and ends on the same midnight, taken in the device's default
			// zone by Calendar.getInstance.
			startMillis = endMillis = day.getTimeInMillis();
		}
		Event event = new Event();
		event.setOwner(new Config(activity).getEmail());
		event.setGroupId(groupId);
		event.setAllDay(allDay);
		event.setEditable(true);
		event.setStartTimezone(timeZone);
		event.setEndTimezone(timeZone);
		event.setStartDateString(CalendarUtils.getDateString(startMillis, timeZone));
		event.setEndDateString(CalendarUtils.getDateString(endMillis, timeZone));
		event.startMillis = startMillis;
		event.endMillis = endMillis;
		launchEditEvent(activity, fragment, lMailId, event);
	}

	/** Started from the fragment with request code 0, so its onActivityResult gets the saved event. */
	public void launchEditEvent(Activity activity, Fragment fragment, long lMailId, Event event) {
		Intent intent = new Intent(activity, EditEventActivity.class);
		intent.putExtra("lMailId", lMailId);
		// The Event is sent as an extra under CALENDAR_INFO_KEY, which requires Event to be
		// Parcelable or Serializable.
		intent.putExtra(Utility.CALENDAR_INFO_KEY, event);
		fragment.startActivityForResult(intent, 0);
	}
}
