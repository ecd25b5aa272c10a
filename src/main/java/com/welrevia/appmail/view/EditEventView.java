/*
 * Binds an Event to the fields of an event form under a given root view. The constructor copies
 * the event into the widgets and into two Calendars, mStart and mEnd, kept in the event's start
 * and end zones. The pickers and the all-day box change only those widgets and Calendars.
 * prepareEvent later copies everything back into the same Event object and returns it. mGroups and
 * mReminderValues hold the values behind the group and reminder spinners, index for index, so
 * positions read from the spinners map back to real groups and minutes.
 */
package com.welrevia.appmail.view;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.welrevia.appmail.CalendarGroup;
import com.welrevia.appmail.Event;
import com.welrevia.appmail.R;
import com.welrevia.appmail.utl.CalendarUtils;
import com.welrevia.appmail.utl.Config;
import com.belrodor.api.shared.calendar.CalendarData.CalendarStatus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

/**
 * The event form (layout calendar_edit_event): title, place, group, start and end, all day, status,
 * reminder and detail. Dates and times are edited in the event's own zones.
 */
public class EditEventView {
	/** Reminder choices in minutes before the start, in the order of R.array.calendar_reminder; -1 is none. */
	private static final long[] REMINDERS = {-1, 0, 5, 15, 30, 60, 1440};
	private final Activity mActivity;
	private final Event mEvent;
	private final EditText mTitle;
	private final EditText mPlace;
	private final EditText mDetail;
	private final Spinner mGroup;
	private final Spinner mStatus;
	private final Spinner mReminder;
	private final CheckBox mAllDay;
	private final Button mStartDate;
	private final Button mStartTime;
	private final Button mEndDate;
	private final Button mEndTime;
	/**
	 * Working copies of start and end; the event's millis change only in prepareEvent.
	 */
	private final Calendar mStart;
	private final Calendar mEnd;
	/**
	 * Same order as the group spinner's items.
	 */
	private final List<CalendarGroup> mGroups = new ArrayList<CalendarGroup>();
	/**
	 * Minutes behind each reminder spinner position; it can hold one more entry than REMINDERS.
	 */
	private final List<Long> mReminderValues = new ArrayList<Long>();

	public EditEventView(Activity activity, long lMailId, View root, Event event) {
		mActivity = activity;
		mEvent = event;
		mTitle = (EditText) root.findViewById(R.id.edit_event_title);
		mPlace = (EditText) root.findViewById(R.id.edit_event_place);
		mDetail = (EditText) root.findViewById(R.id.edit_event_detail);
		mGroup = (Spinner) root.findViewById(R.id.edit_event_group);
		mStatus = (Spinner) root.findViewById(R.id.edit_event_status);
		mReminder = (Spinner) root.findViewById(R.id.edit_event_reminder);
		mAllDay = (CheckBox) root.findViewById(R.id.edit_event_all_day);
		mStartDate = (Button) root.findViewById(R.id.edit_event_start_date);
		mStartTime = (Button) root.findViewById(R.id.edit_event_start_time);
		mEndDate = (Button) root.findViewById(R.id.edit_event_end_date);
		mEndTime = (Button) root.findViewById(R.id.edit_event_end_time);
		mStart = Calendar.getInstance(zone(event.getStartTimezone()));
		mStart.setTimeInMillis(event.startMillis);
		mEnd = Calendar.getInstance(zone(event.getEndTimezone()));
		mEnd.setTimeInMillis(event.endMillis);

		mTitle.setText(event.getTitle());
		mPlace.setText(event.getLocation());
		mDetail.setText(event.getDetail());
		initGroups(lMailId);
		mStatus.setAdapter(adapter(activity.getResources().getStringArray(R.array.calendar_status)));
		// The spinner position is taken to equal the status's int value, with BUSY when the event
		// has none. prepareEvent maps the position back the same way.
		mStatus.setSelection(event.getStatus() == null ? CalendarStatus.BUSY.getValueAsInt() : event.getStatus().getValueAsInt());
		initReminders();
		mAllDay.setChecked(event.isAllDay());
		mAllDay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				showDates();
			}
		});
		mStartDate.setOnClickListener(new DateListener(mStart));
		mStartTime.setOnClickListener(new DateListener(mStart));
		mEndDate.setOnClickListener(new DateListener(mEnd));
		mEndTime.setOnClickListener(new DateListener(mEnd));
		showDates();
		if (!event.isEditable()) {
			// A read-only event shows its values with every field disabled. prepareEvent can still
			// be called and writes the unchanged values back.
			for (View v : new View[] {mTitle, mPlace, mDetail, mGroup, mStatus, mReminder, mAllDay, mStartDate, mStartTime, mEndDate, mEndTime}) {
				v.setEnabled(false);
			}
		}
	}

	private static TimeZone zone(String id) {
		// A null zone id means the device's default zone.
		return id == null ? TimeZone.getDefault() : TimeZone.getTimeZone(id);
	}

	private ArrayAdapter<String> adapter(List<String> items) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}

	private ArrayAdapter<String> adapter(String[] items) {
		List<String> list = new ArrayList<String>();
		Collections.addAll(list, items);
		return adapter(list);
	}

	/** Groups the user may write to, plus the event's own; a new event without one gets the default group. */
	private void initGroups(long lMailId) {
		String email = new Config(mActivity).getEmail();
		for (CalendarGroup group : CalendarUtils.getDbCalGroups(mActivity, lMailId, email).values()) {
			// A group is offered when the user owns it, may write to it, or already holds this
			// event in it, so an event in a read-only group keeps its group.
			if (email.equals(group.getOwner()) || group.isWriteable() || group.getGroupId() == mEvent.getGroupId()) {
				mGroups.add(group);
			}
		}
		Collections.sort(mGroups, new Comparator<CalendarGroup>() {
			@Override
			public int compare(CalendarGroup a, CalendarGroup b) {
				return Long.valueOf(a.getGroupId()).compareTo(b.getGroupId());
			}
		});
		List<String> names = new ArrayList<String>();
		int selected = -1;
		for (int i = 0; i < mGroups.size(); i++) {
			names.add(mGroups.get(i).getGroupName());
			// The event's own group wins over the default even when the default comes first; the
			// default is taken only while nothing is chosen. When neither is found, position 0 is
			// used.
			if (mGroups.get(i).getGroupId() == mEvent.getGroupId() || (selected == -1 && mGroups.get(i).isDefaultCalendar())) {
				selected = i;
			}
		}
		mGroup.setAdapter(adapter(names));
		mGroup.setSelection(Math.max(selected, 0));
	}

	private void initReminders() {
		List<String> labels = new ArrayList<String>();
		Collections.addAll(labels, mActivity.getResources().getStringArray(R.array.calendar_reminder));
		for (long minutes : REMINDERS) {
			mReminderValues.add(minutes);
		}
		// A reminder the list does not offer is kept as an extra choice.
		if (!mReminderValues.contains(mEvent.getReminderTime())) {
			// Example: a reminder of 120 minutes is not in REMINDERS, so it is appended at
			// position 7 with a label from calendar_reminder_minutes.
			mReminderValues.add(mEvent.getReminderTime());
			labels.add(mActivity.getString(R.string.calendar_reminder_minutes, mEvent.getReminderTime()));
		}
		mReminder.setAdapter(adapter(labels));
		mReminder.setSelection(mReminderValues.indexOf(mEvent.getReminderTime()));
	}

	private void showDates() {
		// All day hides both time buttons, but the dates are still redrawn from mStart and mEnd.
		int timeVisibility = mAllDay.isChecked() ? View.GONE : View.VISIBLE;
		mStartTime.setVisibility(timeVisibility);
		mEndTime.setVisibility(timeVisibility);
		mStartDate.setText(format(DateFormat.getDateInstance(DateFormat.MEDIUM), mStart));
		mStartTime.setText(format(new SimpleDateFormat("HH:mm"), mStart));
		mEndDate.setText(format(DateFormat.getDateInstance(DateFormat.MEDIUM), mEnd));
		mEndTime.setText(format(new SimpleDateFormat("HH:mm"), mEnd));
	}

	private static String format(DateFormat format, Calendar calendar) {
		// Formatting in the Calendar's own zone shows the event's local time rather than the
		// device's.
		format.setTimeZone(calendar.getTimeZone());
		return format.format(calendar.getTime());
	}

	/** Opens the date or time picker for start or end; moving the start moves the end with it. */
	private class DateListener implements View.OnClickListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
		/**
		 * Either mStart or mEnd, the same object and not a copy, so changes show in the form and
		 * reach prepareEvent.
		 */
		private final Calendar mCalendar;

		DateListener(Calendar calendar) {
			mCalendar = calendar;
		}

		@Override
		public void onClick(View v) {
			if (v == mStartDate || v == mEndDate) {
				// The clicked button decides between a date and a time picker, so one listener
				// serves both buttons of a Calendar.
				new DatePickerDialog(mActivity, this, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DATE)).show();
			} else {
				new TimePickerDialog(mActivity, this, mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), true).show();
			}
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			long old = mCalendar.getTimeInMillis();
			// Only year, month and day change; the hour and minute stay as they were.
			mCalendar.set(year, month, day);
			moved(old);
		}

		@Override
		public void onTimeSet(TimePicker view, int hour, int minute) {
			long old = mCalendar.getTimeInMillis();
			mCalendar.set(Calendar.HOUR_OF_DAY, hour);
			mCalendar.set(Calendar.MINUTE, minute);
			moved(old);
		}

		private void moved(long old) {
			if (mCalendar == mStart) {
				// The end shifts by the start's change, which keeps the event's length. Example:
				// start 10:00 and end 11:00; setting the start time to 14:30 adds 4.5 hours, so
				// the end becomes 15:30. Changing the end never moves the start.
				mEnd.setTimeInMillis(mEnd.getTimeInMillis() + mStart.getTimeInMillis() - old);
			}
			showDates();
		}
	}

	/**
	 * Writes the form into the event and returns it. It has no other effect, so it also serves the
	 * saved instance state (saved is true on both paths).
	 */
	public Event prepareEvent(boolean saved) {
		mEvent.setTitle(mTitle.getText().toString());
		mEvent.setLocation(mPlace.getText().toString());
		mEvent.setDetail(mDetail.getText().toString());
		// Checked because the spinner may be empty or have no selection; in that case the event
		// keeps its group, color and name.
		if (mGroup.getSelectedItemPosition() >= 0 && mGroup.getSelectedItemPosition() < mGroups.size()) {
			CalendarGroup group = mGroups.get(mGroup.getSelectedItemPosition());
			mEvent.setGroupId(group.getGroupId());
			mEvent.color = group.getColor();
			mEvent.groupName = group.getGroupName();
		}
		CalendarStatus status = CalendarStatus.getCalendarStatus(mStatus.getSelectedItemPosition());
		mEvent.setStatus(status);
		mEvent.statusColor = CalendarUtils.getStatusColorListInstance(mActivity.getResources()).get(status.getValueAsInt());
		// The minutes come from mReminderValues, not from the label, so an appended extra value is
		// kept.
		mEvent.setReminderTime(mReminderValues.get(mReminder.getSelectedItemPosition()));
		mEvent.setAllDay(mAllDay.isChecked());
		mEvent.setStartTimezone(mStart.getTimeZone().getID());
		mEvent.setEndTimezone(mEnd.getTimeZone().getID());
		// An all-day event runs from the start of its first day to the start of its last day.
		mEvent.startMillis = dayOrTime(mStart);
		mEvent.endMillis = dayOrTime(mEnd);
		mEvent.setStartDateString(CalendarUtils.getDateString(mEvent.startMillis, mEvent.getStartTimezone()));
		mEvent.setEndDateString(CalendarUtils.getDateString(mEvent.endMillis, mEvent.getEndTimezone()));
		return mEvent;
	}

	private long dayOrTime(Calendar calendar) {
		// Works on a clone, so the form's Calendars keep their hour and minute.
		Calendar copy = (Calendar) calendar.clone();
		if (mAllDay.isChecked()) {
			copy.set(Calendar.HOUR_OF_DAY, 0);
			copy.set(Calendar.MINUTE, 0);
		}
		// Seconds and milliseconds are always cleared. Example: with all day checked, 14:37:12.500
		// becomes 00:00:00.000 of the same day in the Calendar's zone.
		copy.set(Calendar.SECOND, 0);
		copy.set(Calendar.MILLISECOND, 0);
		return copy.getTimeInMillis();
	}
}
