/*
 * Builds a view-ready event from a server CalendarData. A Gson round trip copies every field into
 * a new Event, then create fills in the recurrence and time-zone defaults, copies the group colour
 * and name, and computes the span. buildDateParams can also be called alone to recompute the span
 * after the dates change. It changes the zone of the DateFormat it is given.
 */
package com.welrevia.appmail;

import com.belrodor.api.shared.calendar.CalendarData;
import com.belrodor.api.shared.calendar.CalendarRecurrence;
import com.belrodor.api.shared.calendar.Invitees;
import com.google.gson.Gson;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * A calendar event with what the views draw: its span in millis, the group and status colours and,
 * in the day and week view, the on-screen x of its box.
 */
public class Event extends CalendarData {
	public long startMillis;
	/**
	 * For an all-day event this is the start of its last day, so the span is inclusive.
	 */
	public long endMillis;
	public int color;
	public int statusColor;
	public String groupName;
	public float left;
	public float right;

	/**
	 * Copies a server record. group may be null (e.g. invitations). Invitees are dropped because they
	 * are not Serializable and an Event travels in Intents.
	 */
	public static Event create(CalendarData cal, CalendarGroup group, List<Integer> statusColors, SimpleDateFormat df) throws ParseException {
		Gson gson = new Gson();
		// Serialising and reading back as Event gives a separate object; the view-only fields
		// start at 0 or null.
		Event event = gson.fromJson(gson.toJson(cal), Event.class);
		event.setInvitees(new ArrayList<Invitees>());
		// insertCalendars stores the recurrence as is; a single event carries the type -1 marker.
		if (event.getCalendarRecurrence() == null) {
			CalendarRecurrence recurrence = new CalendarRecurrence();
			recurrence.setType(-1);
			event.setCalendarRecurrence(recurrence);
		}
		if (group != null) {
			event.color = group.getColor();
			event.groupName = group.getGroupName();
		}
		// The status value indexes statusColors, so the list needs one colour per status value:
		// value 2 reads the third entry.
		event.statusColor = statusColors.get(event.getStatus().getValueAsInt());
		// A missing zone means the default one, as buildDateParams reads it; the views need it set.
		if (event.getStartTimezone() == null) {
			event.setStartTimezone(TimeZone.getDefault().getID());
		}
		if (event.getEndTimezone() == null) {
			// The end zone defaults to the start zone, so an event with no zones uses the device's
			// zone at both ends.
			event.setEndTimezone(event.getStartTimezone());
		}
		buildDateParams(event, df, event.getStartDateString(), event.getStartTimezone(), event.getEndDateString(), event.getEndTimezone());
		return event;
	}

	/**
	 * Sets startMillis and endMillis from "yyyy/MM/dd HH:mm:ss" strings, each read in its own zone
	 * (the default zone when null). '-' separators are taken too; text after the seconds is ignored.
	 */
	public static void buildDateParams(Event event, DateFormat df, String startStr, String startTz, String endStr, String endTz) throws ParseException {
		event.startMillis = parse(df, startStr, startTz);
		event.endMillis = parse(df, endStr, endTz);
	}

	private static long parse(DateFormat df, String date, String timeZone) throws ParseException {
		if (date == null) {
			// A missing string is reported as a ParseException at offset 0 rather than a
			// NullPointerException.
			throw new ParseException("no date", 0);
		}
		// Sets the zone on the shared DateFormat each time, so the end is read in its own zone
		// after the start; the format keeps the last zone used.
		df.setTimeZone(timeZone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZone));
		// Turning '-' into '/' lets dashed and slashed forms parse with the same pattern.
		return df.parse(date.replace('-', '/')).getTime();
	}
}
