/*
 * Shows one day or one week of calendar events as columns, built from a list that
 * LoadCalendarAsyncTask delivers. onCreate fixes the first day at midnight (for a week, moved back
 * to the configured first weekday) and resolves the account id. onCreateView builds empty columns,
 * and onResume registers the REFRESH_DAY_VIEW handler, updates the title and starts a load. Each
 * onProgress replaces the event list and rebuilds every column. Previews, the create popup and the
 * delete dialog are opened from the rows and columns, and a successful delete reloads the pane.
 */
package com.welrevia.appmail.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrevia.appmail.CalendarCreatePopup;
import com.welrevia.appmail.CalendarGroup;
import com.welrevia.appmail.CalendarPreviewPopup;
import com.welrevia.appmail.Event;
import com.welrevia.appmail.R;
import com.welrevia.appmail.activity.CalendarView;
import com.welrevia.appmail.asyncTask.LoadCalendarAsyncTask;
import com.welrevia.appmail.asyncTask.SaveCalendarAsyncTask;
import com.welrevia.appmail.controller.CalendarController;
import com.welrevia.appmail.utl.BaseApp;
import com.welrevia.appmail.utl.CalendarUtils;
import com.welrevia.appmail.utl.Config;
import com.welrevia.appmail.utl.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The day view (1 column) or week view (7 columns, from Config.firstWeekday): each column lists
 * its day's events. Tapping an event previews it; a long press on a column creates an event there.
 */
public class CalendarDayFragment extends Fragment implements CalendarView.EventBuilder, LoadCalendarAsyncTask.EventLoadedTask {
	private Config mConfig;
	private CalendarController mController;
	private long lMailId;
	/**
	 * 1 for the day view, 7 for the week view; it sets both the column count and the load range.
	 */
	private int mDays;
	/** Midnight of the first day shown. */
	private long mStartMillis;
	private LinearLayout mColumns;
	/**
	 * Replaced as a whole by each non-null progress result; it starts empty so columns can be
	 * built before the first load arrives.
	 */
	private List<Event> mEvents = new ArrayList<Event>();
	private LoadCalendarAsyncTask mLoadTask;

	public static CalendarDayFragment newInstance(long timeMillis, int days) {
		CalendarDayFragment fragment = new CalendarDayFragment();
		Bundle args = new Bundle();
		args.putLong("time", timeMillis);
		args.putInt("days", days);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mConfig = new Config(activity);
		mController = CalendarController.getInstance(mConfig.context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDays = getArguments().getInt("days");
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(getArguments().getLong("time"));
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		if (mDays == 7) {
			// firstWeekday is Calendar.DAY_OF_WEEK as text: "1" Sunday, "2" Monday, "7" Saturday.
			int firstWeekday = Integer.parseInt(mConfig.get(Config.Type.firstWeekday, "1"));
			// Steps back one day at a time, e.g. a Wednesday with firstWeekday 2 moves back two
			// days to Monday; a day already on the first weekday stays where it is.
			while (day.get(Calendar.DAY_OF_WEEK) != firstWeekday) {
				day.add(Calendar.DATE, -1);
			}
		}
		mStartMillis = day.getTimeInMillis();
		try {
			// The account id is looked up once here and reused for loads, saves and popups; the
			// database is closed even if the lookup throws.
			lMailId = BaseApp.getInstance(getActivity().getApplicationContext()).getMailId(mConfig.getEmail());
		} finally {
			BaseApp.closeDb();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.calendar_day_view, container, false);
		mColumns = (LinearLayout) rootView.findViewById(R.id.calendar_day_columns);
		buildColumns();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered on every resume, so this pane's handler replaces whatever was registered for
		// the type before; a null info reloads from the server.
		mController.registerEventHandler(CalendarController.EventType.REFRESH_DAY_VIEW, new CalendarController.EventHandler() {
			@Override
			public void handleEvent(CalendarController.EventInfo info) {
				load(info == null || info.reloadRemote);
			}
		});
		// The title gets the first day shown, in the calendar's zone, with monthSelect true.
		Time start = new Time(CalendarUtils.getTimeZone(mConfig.context));
		start.set(mStartMillis);
		mController.updateTitle(start, true);
		// Right after the calendar opens, the group load refreshes this pane when it is done.
		if (!CalendarView.loadingGroup) {
			load(true);
		}
	}

	@Override
	public void onDestroyView() {
		if (mLoadTask != null) {
			// Cancels a load that is still running; with mColumns set to null, any buildColumns
			// that still comes returns at once.
			mLoadTask.cancel(true);
		}
		mColumns = null;
		super.onDestroyView();
	}

	private long getEndMillis() {
		// Adds calendar days rather than fixed milliseconds, so the end is the midnight after the
		// last day even across a daylight saving change; e.g. a week starting Monday 00:00 ends
		// the next Monday 00:00.
		Calendar end = Calendar.getInstance();
		end.setTimeInMillis(mStartMillis);
		end.add(Calendar.DATE, mDays);
		return end.getTimeInMillis();
	}

	private void load(boolean reloadRemote) {
		mLoadTask = new LoadCalendarAsyncTask(this, mConfig, lMailId, mStartMillis, getEndMillis(), true, reloadRemote);
		mLoadTask.executeOnExecutor(Utility.getExecutor());
	}

	@Override
	public void onProgress(List<Event> result) {
		// A null result keeps the previous events, but the columns are still rebuilt.
		if (result != null) {
			mEvents = result;
		}
		buildColumns();
	}

	@Override
	public void onPostExecute(CalendarView.RemoteResult result) {
		// The result toast appears only when CalendarView.showUpdateMsg was set, and the flag is
		// cleared after one toast, so later loads stay silent.
		if (!CalendarView.showUpdateMsg || getActivity() == null) {
			return;
		}
		// On failure, a device without network gets remote_error, and one with network gets
		// update_failed.
		int msg = CalendarView.RemoteResult.SUCCESS == result ? R.string.update_complete
				: !Utility.isNetworkConnected(getActivity()) ? R.string.remote_error : R.string.update_failed;
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
		CalendarView.showUpdateMsg = false;
	}

	@Override
	public void onCancelled() {
	}

	private void buildColumns() {
		if (mColumns == null || getActivity() == null) {
			return;
		}
		mColumns.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// showWhoseEvent: 0 all, 1 mine, 2 none; showColor 1 paints the busy status instead of the group.
		int showWhoseEvent = Integer.parseInt(mConfig.get(Config.Type.showWhoseEvent, "1"));
		boolean useStatusColor = Integer.parseInt(mConfig.get(Config.Type.showColor, "0")) == 1;
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(mStartMillis);
		for (int i = 0; i < mDays; i++) {
			// Each column covers the half-open span from dayStart to dayEnd, stepped with
			// Calendar.add so every column starts on a midnight.
			final long dayStart = day.getTimeInMillis();
			day.add(Calendar.DATE, 1);
			long dayEnd = day.getTimeInMillis();
			LinearLayout column = (LinearLayout) inflater.inflate(R.layout.calendar_day_column, mColumns, false);
			TextView header = (TextView) column.findViewById(R.id.calendar_day_header);
			header.setText(DateUtils.formatDateTime(getActivity(), dayStart, DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY
					| DateUtils.FORMAT_SHOW_DATE | (mDays == 1 ? 0 : DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_NO_YEAR)));
			Time headerDay = new Time(CalendarUtils.getTimeZone(mConfig.context));
			headerDay.set(dayStart);
			if (CalendarUtils.isToday(mConfig.context, headerDay)) {
				header.setBackgroundColor(getResources().getColor(R.color.calendar_today_bg_color));
			}
			for (final Event event : mEvents) {
				// The same overlap test as the month grid: an all-day event ends at the start of its last day.
				if (dayStart > event.endMillis || dayEnd <= event.startMillis || showWhoseEvent == 2
						|| (showWhoseEvent == 1 && !mConfig.getEmail().equals(event.getOwner()))) {
					// Example: an all-day event with start and end both at midnight of day D
					// passes for column D (dayStart equals endMillis, not greater). It is skipped
					// for D+1, where dayStart is past endMillis, and for D-1, where dayEnd equals
					// startMillis.
					continue;
				}
				View row = inflater.inflate(R.layout.calendar_day_event, column, false);
				row.findViewById(R.id.calendar_day_event_color).setBackgroundColor(useStatusColor ? event.statusColor : event.color);
				TextView title = (TextView) row.findViewById(R.id.calendar_day_event_title);
				// All-day events show the all_day label; others show their start as HH:mm,
				// formatted in the device's default zone.
				String time = event.isAllDay() ? getString(R.string.all_day) : timeFormat.format(new Date(event.startMillis));
				title.setText(time + " " + event.getTitle());
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showPreview(v, event);
					}
				});
				column.addView(row);
			}
			// A long press anywhere in the column offers to create an event on that column's day.
			column.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					showCreatePopup(v, dayStart);
					return true;
				}
			});
			mColumns.addView(column);
		}
	}

	private void showPreview(View v, Event event) {
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		// The popup points its triangle at the middle of the event's box.
		event.left = location[0];
		event.right = location[0] + v.getWidth();
		new PreviewPopup(event).show(v, location[0], location[1], v.getWidth());
	}

	private void showCreatePopup(View column, long dayStart) {
		Map<Long, CalendarGroup> groups = CalendarUtils.getDbCalGroups(getActivity(), lMailId, mConfig.getEmail());
		// Creating needs at least one calendar group for the account; with none, a toast explains
		// this and no popup opens.
		if (groups == null || groups.size() == 0) {
			Toast.makeText(getActivity(), R.string.no_calendar_group, Toast.LENGTH_LONG).show();
			return;
		}
		int[] location = new int[2];
		column.getLocationOnScreen(location);
		// The popup is anchored at the column's screen position and is given the group id from
		// getMostUsedGroupId, which receives the loaded events.
		new CalendarCreatePopup(lMailId, getActivity(), this, mController, dayStart, true, CalendarUtils.getMostUsedGroupId(mConfig, mEvents))
				.show(column, location[0], location[1], column.getWidth());
	}

	@Override
	public void create() {
		// Creates an all-day event on the stored selected date, or on the current time's day when
		// none is stored.
		long time = mConfig.get(Config.Type.calendar_select_date, System.currentTimeMillis());
		mController.launchCreateEvent(getActivity(), this, lMailId, time, true, CalendarUtils.getMostUsedGroupId(mConfig, mEvents));
	}

	private void confirmDelete(final Event event) {
		new AlertDialog.Builder(getActivity())
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.calendarDelete)
				.setMessage(R.string.calendarDelete_msg)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						new SaveCalendarAsyncTask(new SaveCalendarAsyncTask.EventSaveTask() {
							@Override
							public void onPostExecute(CalendarView.RemoteResult result) {
								if (getActivity() == null) {
									return;
								}
								int msg = R.string.calendarDeleted;
								if (CalendarView.RemoteResult.SUCCESS != result) {
									msg = !Utility.isNetworkConnected(getActivity()) ? R.string.remote_error : R.string.update_failed;
								} else {
									// The server and the cache have already dropped the event, so
									// the pane reloads without asking the server again.
									load(false);
								}
								Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
							}
						}, mConfig, lMailId, event, true).executeOnExecutor(Utility.getExecutor());
					}
				})
				.setNegativeButton(R.string.btn_cancel, null)
				.show();
	}

	/**
	 * An inner class, so its edit and delete actions can reach the fragment's account id,
	 * controller and delete dialog.
	 */
	private class PreviewPopup extends CalendarPreviewPopup {
		private final Event mEvent;

		PreviewPopup(Event event) {
			super(lMailId, getActivity(), mController, event);
			mEvent = event;
		}

		@Override
		protected void launchEvent() {
			// The preview is dismissed before the editor or the delete dialog opens.
			dismiss();
			mController.launchEditEvent(getActivity(), CalendarDayFragment.this, lMailId, mEvent);
		}

		@Override
		protected void deleteEvent() {
			dismiss();
			confirmDelete(mEvent);
		}
	}
}
