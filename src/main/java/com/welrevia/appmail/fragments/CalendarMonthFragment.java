/*
 * Shows a month calendar as a swipeable pager of month pages above a list of the selected day's
 * events, and handles opening, editing and deleting those events. The fragment gets its data
 * through CalendarController: it registers for UPDATE_MONTH_LIST, which refills the list and its
 * date headers, and for GO_TO_MONTH, which moves the pager. Page swipes store the chosen month and
 * push the new date back through the controller. Edit and create screens return through
 * onActivityResult, and the flags they leave are passed to each child page on the next onResume.
 * Deletes run in SaveCalendarAsyncTask, whose result arrives in onPostExecute and refreshes every
 * child page.
 */
package com.welrevia.appmail.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrevia.appmail.Event;
import com.welrevia.appmail.LunarCalendar;
import com.welrevia.appmail.R;
import com.welrevia.appmail.activity.CalendarView;
import com.welrevia.appmail.adapter.CalendarPagerAdapter;
import com.welrevia.appmail.asyncTask.SaveCalendarAsyncTask;
import com.welrevia.appmail.controller.CalendarController;
import com.welrevia.appmail.layout.SlidingUpLayout;
import com.welrevia.appmail.utl.BaseApp;
import com.welrevia.appmail.utl.CalendarUtils;
import com.welrevia.appmail.utl.Config;
import com.welrevia.appmail.utl.Utility;
import com.welrevia.appmail.view.MonthListView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class CalendarMonthFragment extends Fragment	implements
															CalendarController.EventHandler,
															CalendarView.EventBuilder,
															SaveCalendarAsyncTask.EventSaveTask
{
	private String				TAG									= "CalendarMonthFragment";

	private Activity			mActivity;
	private CalendarPagerAdapter	mPagerAdapter;
	private CalendarController	mController;
	private SlidingUpLayout		mSlidingLayout;

	/**
	 * Replaced wholesale by handleEvent on each UPDATE_MONTH_LIST; the list adapter reads it
	 * directly and also passes it to CalendarUtils.getMostUsedGroupId when creating an event.
	 */
	public List<Event>			eventList							= new ArrayList<Event>();

	/**
	 * Static, so it is computed once when the class is loaded and does not move forward if the app
	 * stays open past a month boundary.
	 */
	public static int			nTodayPage						= CalendarUtils.getTodayMonthIndex();
	/**
	 * Month page index, with twelve pages per year counted from LunarCalendar.getMinYear(); set in
	 * onCreate from the stored selected date and updated on every page swipe.
	 */
	public int					nCurrentPage;
	private int					year, month;

	private MonthListView		list;
	private ViewPager				mPager;
	private MonthListAdapter		lAdapter;
	private TextView				listDate;
	private TextView				listLunar;

	private long					lMailId;
	/**
	 * Set from an edit result in onActivityResult, handed to the child pages in onResume, then
	 * cleared there so it applies to one resume only.
	 */
	private boolean				noLoadCalendar						= false;
	private Event				savedEvent;
	private Config				mConfig;
	private Resources			resources;

	private int					mCalendarListImgLeftMargin;
	private int					mCalendarListImgAlldayMargin;
	private int					mCalendarListImgWidth;
	private int					mCalendarListImgHeight;

	/**
	 * A mail id of 0 makes init() look the id up from the account email instead.
	 */
	public static CalendarMonthFragment newInstance(long lMailId)
	{
		CalendarMonthFragment c = new CalendarMonthFragment();
		Bundle b = new Bundle();
		b.putLong("lMailId", lMailId);
		c.setArguments(b);
		return c;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		// init() needs mConfig from onAttach, which runs before onCreate, to resolve the account
		// email when no mail id was passed.
		init();

		Time tempTime = new Time(CalendarUtils.getTimeZone(mConfig.context));
		long selectTime = Long.valueOf(mConfig.get(Config.Type.calendar_select_date, Calendar.getInstance().getTimeInMillis()));
		tempTime.set(selectTime);

		// Read back in initViews, which runs later in onCreateView, to open the pager on the
		// stored month instead of today.
		nCurrentPage = CalendarUtils.getSelectedMonthIndex(tempTime.year, tempTime.month);
	}

	private void init()
	{
		lMailId = this.getArguments().getLong("lMailId");

		if (lMailId == 0)
		{
			try
			{
				// The database opened by BaseApp is closed in the finally block even if the lookup
				// throws.
				lMailId = BaseApp.getInstance(getActivity().getApplicationContext()).getMailId(mConfig.getEmail());
			}
			finally
			{
				BaseApp.closeDb();
			}
		}

		// Replaces the Config made in onAttach; the list, pager adapter and setting reads all use
		// this instance from here on.
		mConfig = new Config(this.getActivity());
		resources = mConfig.context.getResources();

		mCalendarListImgWidth = (int) resources.getDimension(R.dimen.calendar_list_img_width);
		mCalendarListImgHeight = (int) resources.getDimension(R.dimen.calendar_list_img_height);
		mCalendarListImgLeftMargin = (int) resources.getDimension(R.dimen.calendar_list_img_left_margin);
		mCalendarListImgAlldayMargin = (int) resources.getDimension(R.dimen.calendar_list_img_margin);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.i(TAG, "onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 0 is the one used for the edit and create screens; a cancelled or failed
		// result leaves the flags unchanged.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK)
		{
			String isCreate = data.getStringExtra(Utility.NO_LOAD_CALENDAR_KEY);

			savedEvent = (Event) data.getSerializableExtra("saved_event");

			if ("1".equals(isCreate))
			{
				noLoadCalendar = true;
			}
		}
	};

	public void onResume()
	{
		super.onResume();

		if (getChildFragmentManager() != null && getChildFragmentManager().getFragments() != null)
		{
			// Every child fragment is cast to CalendarPagerFragment, so any other child type added
			// to this manager would throw ClassCastException here.
			for (Fragment fragment : getChildFragmentManager().getFragments())
			{
				if (fragment != null)
				{
					((CalendarPagerFragment) fragment).setNoLoadCalendar(noLoadCalendar);
					((CalendarPagerFragment) fragment).setEditEvent(savedEvent);
				}
			}
		}
		// reset value
		noLoadCalendar = false;
	}

	/**
	 * Handlers are registered here, before any view exists, so the GO_TO_MONTH handler below
	 * relies on mPager having been set by onCreateView before that event is fired.
	 */
	public void onAttach(Activity activity)
	{
		Log.i(TAG, "onAttach");

		mActivity = activity;
		mConfig = new Config(mActivity);
		mController = CalendarController.getInstance(mConfig.context);
		mController.registerEventHandler(CalendarController.EventType.UPDATE_MONTH_LIST, this);
		mController.registerEventHandler(CalendarController.EventType.GO_TO_MONTH, new CalendarController.EventHandler()
		{
			@Override
			public void handleEvent(CalendarController.EventInfo eventInfo)
			{
				// Moving the pager also triggers onPageSelected, which stores the month and
				// updates the list date; SELECT_DATE and the title refresh then follow.
				mPager.setCurrentItem(eventInfo.monthIndex);

				mController.fireEvent(CalendarController.EventType.SELECT_DATE, null);

				mController.updateTitle(mConfig);
			}
		});

		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.d(TAG, "onCreateView");

		View rootView = inflater.inflate(R.layout.calendar_month_view, container, false);

		initViews(inflater, rootView);

		return rootView;
	}

	private void initViews(LayoutInflater inflater, View rootView)
	{
		mSlidingLayout = (SlidingUpLayout) rootView.findViewById(R.id.sliding_layout);

		mPager = (ViewPager) rootView.findViewById(R.id.calendarMonthPager);

		list = (MonthListView) rootView.findViewById(R.id.calendarMonthList);
		list.setConfig(mConfig, this.getActivity());
		listDate = (TextView) rootView.findViewById(R.id.list_date);
		listLunar = (TextView) rootView.findViewById(R.id.list_lunar);

		lAdapter = new MonthListAdapter();
		list.setAdapter(lAdapter);
		list.setVerticalFadingEdgeEnabled(true);
		list.setOnItemClickListener(onItemClickListener);

		mPagerAdapter = new CalendarPagerAdapter(getChildFragmentManager(), lMailId, mConfig);
		mPager.setAdapter(mPagerAdapter);
		mPager.setOnPageChangeListener(new SimplePageChangeListener());
		mPager.setCurrentItem(nCurrentPage);
		// Keeps one page on each side alive, so the child fragments walked in onResume and
		// deleteEvent are the current page and its neighbours.
		mPager.setOffscreenPageLimit(1);
	}

	/**
	 * Shows either the events in eventList or, when there are none, a single placeholder row.
	 * hasEmptyView only changes in notifyDataSetChanged, so any new eventList must be followed by
	 * that call before the list redraws.
	 */
	private class MonthListAdapter extends BaseAdapter
	{
		boolean	hasEmptyView	= false;
		boolean	useStatusColor	= false;

		@Override
		public void notifyDataSetChanged()
		{
			// show empty message when no data.
			if (eventList == null || eventList.size() == 0)
			{
				hasEmptyView = true;
			}
			else
			{
				hasEmptyView = false;
			}

			// use the status color when the showColor setting is 1.
			useStatusColor = Integer.parseInt(mConfig.get(Config.Type.showColor, "0")) == 1 ? true : false;
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			// Example: 0 events gives 1 (the placeholder row), 3 events gives 3.
			return !hasEmptyView && eventList != null && eventList.size() != 0 ? eventList.size() : 1;
		}

		@Override
		public Object getItem(int position)
		{
			// The placeholder row has no event behind it, so null is returned for it.
			if (!hasEmptyView)
				return eventList.get(position);
			else
				return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(final int index, View convertView, ViewGroup parent)
		{
			// The placeholder is inflated fresh and never tagged, which is how the click listener
			// tells it apart from event rows.
			if (hasEmptyView)
			{
				View emptyHeader = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.calendar_month_empty_header, null);
				// The placeholder fills the space under the date header: the sliding panel's drag
				// height when that layout exists, otherwise the pager's measured height.
				if (mSlidingLayout == null)
				{
					AbsListView.LayoutParams layoutParams =
								new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
															mPager.getMeasuredHeight() - listDate.getMeasuredHeight());
					emptyHeader.setLayoutParams(layoutParams);
				}
				else
				{
					AbsListView.LayoutParams layoutParams =
								new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
															mSlidingLayout.getDragViewHeight() - listDate.getMeasuredHeight());
					emptyHeader.setLayoutParams(layoutParams);
				}
				// Dividers are hidden for the placeholder and restored to 1 pixel as soon as a
				// real event row is drawn.
				list.setDividerHeight(0);
				emptyHeader.setClickable(false);
				emptyHeader.setFocusable(true);
				return emptyHeader;
			}
			else
			{
				list.setDividerHeight(1);
				final ViewHolder holder;
				// Recycled rows are reused only when they carry a ViewHolder tag, so a placeholder
				// view passed back as convertView is never filled with event data.
				if (convertView != null && convertView.getTag() != null)
				{
					holder = (ViewHolder) convertView.getTag();
				}
				else
				{
					convertView = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.calendar_month_list, null);
					holder = new ViewHolder();
					convertView.setTag(holder);
				}

				holder.title = (TextView) convertView.findViewById(R.id.calendar_month_list_title);
				holder.time = (TextView) convertView.findViewById(R.id.calendar_month_list_time);
				holder.timeImg = convertView.findViewById(R.id.calendar_month_list_img);

				Event ev = eventList.get(index);

				// 12-hour clock with AM/PM marker, formatted in the default locale and the JVM
				// default time zone.
				DateFormat df = new SimpleDateFormat("hh:mm a");

				holder.index = index;
				holder.event = ev;

				holder.title.setText(ev.getTitle());
				holder.timeImg.setBackgroundResource(R.drawable.calendar_event_rec);

				int color = useStatusColor ? ev.statusColor : ev.color;

				holder.timeImg.setBackgroundColor(color);

				long time = ev.startMillis;

				// All-day events get no time text; their color bar stretches to the row height
				// with equal top and bottom margins, while timed events get a fixed-size bar with
				// only a left margin.
				if (ev.isAllDay())
				{
					holder.time.setText(R.string.all_day);
					LinearLayout.LayoutParams layoutParams =
								new LinearLayout.LayoutParams(mCalendarListImgWidth,
															ViewGroup.LayoutParams.MATCH_PARENT);
					layoutParams.setMargins(mCalendarListImgLeftMargin,
											mCalendarListImgAlldayMargin,
											0,
											mCalendarListImgAlldayMargin);
					layoutParams.gravity = android.view.Gravity.CENTER;
					holder.timeImg.setLayoutParams(layoutParams);
				}
				else
				{
					holder.time.setText(df.format(new Date(time)));
					LinearLayout.LayoutParams layoutParams =
								new LinearLayout.LayoutParams(mCalendarListImgWidth,
															mCalendarListImgHeight);
					layoutParams.setMargins(mCalendarListImgLeftMargin,
											0,
											0,
											0);
					layoutParams.gravity = android.view.Gravity.CENTER;
					holder.timeImg.setLayoutParams(layoutParams);
				}
			}
			return convertView;
		}
	}

	/**
	 * Tagged on each event row; the click listener reads event from it to know which event was
	 * tapped.
	 */
	public class ViewHolder
	{
		public int	index;
		private Event	event;
		private TextView	title;
		private TextView	time;
		private View	timeImg;
	}

	private AdapterView.OnItemClickListener	onItemClickListener			= new AdapterView.OnItemClickListener()
																{
																	@Override
																	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
																	{
																		Activity activity = getActivity();
																		ViewHolder viewHolder = (ViewHolder) view.getTag();

																		// the empty header row has no event
																		if (viewHolder == null)
																		{
																			return;
																		}

																		// Kept in a field so the dialog callbacks and, after
																		// a delete, onPostExecute and deleteEvent can still
																		// reach the tapped event.
																		mClickedEvent = viewHolder.event;

																		// Events that are not editable skip the chooser and
																		// go straight to launchEditEvent.
																		if (!mClickedEvent.isEditable())
																		{
																			mController.launchEditEvent(mActivity,
																										CalendarMonthFragment.this,
																										lMailId,
																										mClickedEvent);
																		}
																		else
																		{
																			final CharSequence[] items = {activity.getString(R.string.calendarEdit),
																										activity.getString(R.string.calendarDelete) };

																			new AlertDialog.Builder(CalendarMonthFragment.this.getActivity())
																			.setTitle("")
																			.setItems(items,
																					new DialogInterface.OnClickListener() {
																				public void onClick(DialogInterface dialog, int option) {
																					// Option 0 is Edit and 1 is Delete, matching the
																					// order of items above.
																					if (0 == option)
																					{
																						mController.launchEditEvent(mActivity,
																													CalendarMonthFragment.this,
																													lMailId,
																													mClickedEvent);
																					} else if (1 == option) {

																						new AlertDialog.Builder(CalendarMonthFragment.this.getActivity())
																						.setIcon(android.R.drawable.ic_dialog_alert)
																						.setTitle(R.string.calendarDelete)
																						.setMessage(R.string.calendarDelete_msg)
																						.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
																							public void onClick(DialogInterface dialog, int which) {

																								// Runs off the UI thread on Utility's executor; its
																								// result comes back to this fragment's
																								// onPostExecute.
																								new SaveCalendarAsyncTask(CalendarMonthFragment.this,
																															mConfig, lMailId,
																															mClickedEvent,
																															true).executeOnExecutor(Utility.getExecutor());
																							}

																						})
																						.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
																							public void onClick(DialogInterface dialog, int which) {

																							}

																						}).show();

																					}
																				}
																			}).show().setCanceledOnTouchOutside(true);
																		}
																	}
																};

	/**
	 * Overwritten on every row tap, so a second tap before a delete finishes changes which event
	 * deleteEvent refreshes.
	 */
	private Event	mClickedEvent;

	@Override
	public void handleEvent(CalendarController.EventInfo eventInfo)
	{
		Log.i(TAG, "UPDATE_MONTH_LIST");

		// Passing true lets Time ignore its daylight-saving flag when converting to milliseconds.
		long time = eventInfo.startTime.toMillis(true);

		setDate(listDate, time, eventInfo.tzStart);
		setLunarDate(listLunar, time);

		eventList = eventInfo.eventList;

		lAdapter.notifyDataSetChanged();
	}

	/**
	 * The JVM default time zone is swapped to the event's zone only while DateUtils formats, then
	 * reset with setDefault(null) so later calls fall back to the system zone. The lock only
	 * guards against other code that also synchronizes on TimeZone.class.
	 */
	private void setDate(TextView view, long millis, String timeZone)
	{
		final String timeString;
		synchronized (TimeZone.class)
		{
			TimeZone.setDefault(TimeZone.getTimeZone(timeZone));
			timeString = DateUtils.formatDateTime(mConfig.context, millis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH);
			TimeZone.setDefault(null);
		}
		view.setText(timeString);
	}

	private void setLunarDate(TextView dateNumber, long millis)
	{
		Resources res = mConfig.context.getResources();

		LunarCalendar lunar = new LunarCalendar(millis);
		StringBuilder sb = new StringBuilder();

		// setLunar writes the lunar date text into sb and returns whether the day is a festival;
		// the last argument adds solar terms when that setting is on.
		boolean festival = lunar.setLunar(res, sb, mConfig.get(Config.Type.showSolarTerms, false));

		dateNumber.setText(sb.toString());

		// highlight festivals.
		if (festival)
		{
			dateNumber.setTextColor(res.getColor(R.color.calendar_month_list_header_festival));
		}
		else
		{
			dateNumber.setTextColor(res.getColor(R.color.calendar_month_list_header_normal));
		}
	}

	@Override
	public void create()
	{
		// The new event starts on the stored selected date, or now if none was stored, and takes
		// the group used most often in the current day's events.
		long time = mConfig.get(Config.Type.calendar_select_date, System.currentTimeMillis());
		mController.launchCreateEvent(mActivity, this, lMailId, time, true, CalendarUtils.getMostUsedGroupId(mConfig, eventList));
	}

	private class SimplePageChangeListener extends ViewPager.SimpleOnPageChangeListener
	{
		@Override
		public void onPageSelected(int position)
		{
			String oldTimeZone = CalendarUtils.getTimeZone(mConfig.context);
			// Only the day of the month is taken from the stored date; the year and month come
			// from the page position.
			long originTime = mConfig.get(Config.Type.calendar_select_date, Calendar.getInstance().getTimeInMillis());

			Time time = new Time();
			time.set(originTime);

			// save selected month.
			mConfig.set(Config.Type.calendar_month_page, position);

			// Example: position 25 gives year getMinYear() + 2 and month 2, since 25 / 12 = 2 and
			// 25 % 12 + 1 = 2.
			year = LunarCalendar.getMinYear() + position / 12;
            month = (position % 12) + 1;

			Time stime = new Time(oldTimeZone);
			// Time months are zero-based, so the one-based month is shifted back by one.
			stime.set(time.monthDay, month - 1, year);

			mController.updateTitle(stime, false);

			mController.updateListDate(stime, oldTimeZone);

			nCurrentPage = position;
		}
	}

	@Override
	public void onPostExecute(CalendarView.RemoteResult result)
	{
		String strMsg;

		// The screen was left while the task ran: the task has done its work, nothing is left to show.
		if (getActivity() == null)
		{
			return;
		}
		if (CalendarView.RemoteResult.SUCCESS != result)
		{
			// A failure is reported as a connection error when there is no network, and as a
			// generic update failure otherwise.
			if (!Utility.isNetworkConnected(getActivity()))
			{
				strMsg = getActivity().getResources().getString(R.string.remote_error);
			}
			else
			{
				strMsg = getActivity().getResources().getString(R.string.update_failed);
			}
		}
		else
		{
			strMsg = getActivity().getResources().getString(R.string.calendarDeleted);
			deleteEvent();
		}

		Toast.makeText(getActivity(), strMsg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Tells each live child page to refresh for mClickedEvent, passing true as the second argument
	 * of refreshAfterEdit; it is called only after the async task reports success.
	 */
	private void deleteEvent()
	{
		if (getChildFragmentManager() != null
			&& getChildFragmentManager().getFragments() != null)
		{
			for (Fragment fragment : getChildFragmentManager().getFragments())
			{
				if (fragment != null)
				{
					((CalendarPagerFragment) fragment).refreshAfterEdit(mClickedEvent, true);
				}
			}
		}
	}

}
