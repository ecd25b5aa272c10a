/*
 * Shows one month of the calendar as a pager page, built as a CalendarMonthView for the page index
 * passed in its arguments. The page keeps its view in step with two Config values,
 * calendar_select_date and calendar_month_page. It also registers with the shared
 * CalendarController for SELECT_DATE events and for a refresh handler keyed by this page's index.
 * On resume, it either reloads events or applies one edited event from memory. The choice depends
 * on flags the host sets through setNoLoadCalendar and setEditEvent before the page resumes.
 */
package com.welrevia.appmail.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welrevia.appmail.Event;
import com.welrevia.appmail.activity.CalendarView;
import com.welrevia.appmail.controller.CalendarController;
import com.welrevia.appmail.controller.CalendarController.EventHandler;
import com.welrevia.appmail.controller.CalendarController.EventInfo;
import com.welrevia.appmail.controller.CalendarController.EventType;
import com.welrevia.appmail.utl.BaseApp;
import com.welrevia.appmail.utl.CalendarUtils;
import com.welrevia.appmail.utl.Config;
import com.welrevia.appmail.utl.Config.Type;
import com.welrevia.appmail.view.CalendarMonthView;

import java.util.Calendar;

public class CalendarPagerFragment extends Fragment implements EventHandler {
	private static final String TAG = "CalendarPagerFragment";
	public static final String  ARG_PAGE = "page";
	
	private int nMonthIndex;
	private long lMailId;
	private Config mConfig;
	private CalendarController mController;
	private CalendarMonthView rootView;
	/**
	 * When true, the next onResume applies savedEvent from memory instead of reloading events;
	 * onResume clears it, so it affects only one resume.
	 */
	private boolean noLoadCalendar = false;
	private Event savedEvent;

	/**
	 * The page number and mail id go into the arguments, which survive recreation; the Config set
	 * here is replaced by a new one in onAttach.
	 */
	public static CalendarPagerFragment create(int pageNumber, long lMailId, Config mConfig) {
		CalendarPagerFragment fragment = new CalendarPagerFragment();
		fragment.setConfig(mConfig);
	    Bundle args = new Bundle();
	    args.putInt(ARG_PAGE, pageNumber);
	    args.putLong("lMailId", lMailId);
	    fragment.setArguments(args);
	    return fragment;
	}
	
	public void setConfig(Config mConfig) {
		this.mConfig = mConfig;
	}
	
	@Override
	public void onAttach(Activity activity) {
		Log.i(TAG, "onAttach");
		super.onAttach(activity);
		mConfig = new Config(activity);
		// The controller is created here, so handler registration in setListeners and
		// setUserVisibleHint depends on the page being attached first.
		mController = CalendarController.getInstance(mConfig.context);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		nMonthIndex = getArguments().getInt(ARG_PAGE);
		lMailId = getArguments().getLong("lMailId");
		// A mail id of 0 means none was passed, so it is looked up from the configured email; the
		// finally block closes the database even if the lookup throws.
		if (lMailId == 0) {
			try {
				lMailId = BaseApp.getInstance(getActivity().getApplicationContext()).getMailId(mConfig.getEmail());
			} finally {
				BaseApp.closeDb();
			}
		}
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();		
		// The view does not exist yet before onCreateView has run, so nothing is refreshed until
		// then.
		if (rootView != null) {
			if (!noLoadCalendar) {
				// A normal resume skips the reload while CalendarView.loadingGroup is set; the
				// reload argument true asks the view to also load remotely.
				if (!CalendarView.loadingGroup) rootView.reloadsEvents(true);
			}
			else {
				// After an edit, only the saved event is applied from memory, with isRemove false,
				// so the edited item shows without a full reload.
				refreshAfterEdit(savedEvent, false);
			}
			noLoadCalendar = false;
			
			// for weekday setting 
			boolean showWeekNum = mConfig.get(Config.Type.showWeekNum, false);
			String firstWeekday = mConfig.get(Config.Type.firstWeekday, "1");
			
			// for month calendar setting
			int showWhoseEvent = Integer.parseInt(mConfig.get(Config.Type.showWhoseEvent, "1"));
			
			rootView.setShowWhoseEvent(showWhoseEvent);
			rootView.setShowWeekIndex(showWeekNum);
			rootView.setFirstWeekday(Integer.parseInt(firstWeekday));
			rootView.invalidate();
			
			// Only the page whose index equals the stored calendar_month_page rebuilds its month
			// list; for example, with 5 stored, only the fragment with nMonthIndex 5 does.
			int currentPagerIndex = mConfig.get(Type.calendar_month_page, -1);			
			if (nMonthIndex == currentPagerIndex) {
				rootView.updateMonthList();
			} 
		}		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The stored selected date defaults to now, and only its day of month reaches the view;
		// for example, a stored date of the 14th selects day 14 in whichever month this page
		// shows.
		Time selectedDay = new Time(CalendarUtils.getTimeZone(mConfig.context));
		selectedDay.set(mConfig.get(Type.calendar_select_date, Calendar.getInstance().getTimeInMillis()));
		
		// for weekday setting 
		boolean showWeekNum = mConfig.get(Config.Type.showWeekNum, false);
		String firstWeekday = mConfig.get(Config.Type.firstWeekday, "1");
		
		rootView = new CalendarMonthView(mConfig, getActivity(), this, mController, lMailId, nMonthIndex, showWeekNum, Integer.parseInt(firstWeekday));		
		rootView.setSelectedDay(selectedDay.monthDay);		
		
		setListeners();	
		
		return rootView;
	}		
	
	private void setListeners(){
		// Only the page visible at creation registers for SELECT_DATE here; other pages register
		// when setUserVisibleHint later reports them visible.
		if (getUserVisibleHint()) mController.registerEventHandler(EventType.SELECT_DATE, this);
		mController.registerRefreshMonth(new EventHandler() {
			
			@Override
			public void handleEvent(EventInfo event) {
				if (rootView != null) {
					boolean reloadRemote = true;
					// A null event is treated as a request for a remote reload; otherwise the
					// event's reloadRemote flag decides.
					if (event != null) reloadRemote = event.reloadRemote;					
					rootView.reloadsEvents(reloadRemote);
				}
			}
		}, nMonthIndex);		
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		Log.i(TAG, "onPause");
		
		super.onPause();
	}

	/**
	 * 當ViewPager第好幾次顯示，都會呼叫函式
	 * 先註冊EventHandler再setSelectedDayFocused，不然會錯失第一次被觸發的EventType.SELECT_DATE
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);		
		if (isVisibleToUser){			
			// The controller is set in onAttach, so a hint that arrives before attach skips
			// registration here; setListeners registers the page once its view exists.
			if (mController != null)
				mController.registerEventHandler(EventType.SELECT_DATE, this);	
			setSelectedDayFocused();	
		}		
	}
	
	/**
	 * Copies the stored day of month into the view if it differs, then rebuilds the month list and
	 * updates the title. It then writes the view's selected day back to Config, so the stored date
	 * matches what this page shows.
	 */
	private void setSelectedDayFocused() {
		if (rootView == null) return;
		
		Time dayInCal = new Time(CalendarUtils.getTimeZone(mConfig.context));
		Long selectDate = mConfig.get(Type.calendar_select_date, Calendar.getInstance().getTimeInMillis());
		if (selectDate != null)				
			dayInCal.set(selectDate);
		else
			dayInCal.set(Calendar.getInstance().getTimeInMillis());
		
		Time curTop = rootView.getSelectedDay();
		// Only the day of month is compared; for example, stored day 20 against view day 14 moves
		// the view's selection to 20.
		if (dayInCal.monthDay != curTop.monthDay) {
			rootView.setSelectedDay(dayInCal.monthDay);
		}
		
		dayInCal.set(rootView.getSelectedDay());    	
		rootView.updateMonthList();
		updateDropdown(dayInCal);
		CalendarUtils.updateSelectDate(mConfig, dayInCal.toMillis(false));
	}
	
	private void updateDropdown(Time day){    	
    	mController.updateTitle(day, true);
    }
	
	@Override
	public void handleEvent(EventInfo event) {
		// A value of -1 means no date is stored, and the selection is left unchanged.
		long selectDate = mConfig.get(Config.Type.calendar_select_date, -1L);
		if (selectDate != -1L) {
			Time select = new Time(CalendarUtils.getTimeZone(mConfig.context));
			select.set(selectDate);
			rootView.setSelectedDay(select.monthDay);
			rootView.updateMonthList();
			updateDropdown(select);
		}
	}

	public void setNoLoadCalendar(boolean nLoadCalendar) {
		this.noLoadCalendar = nLoadCalendar;
	}
	
	public void setEditEvent(Event event) {
		savedEvent = event;
	}
	
	/**
	 * Only the page whose index equals the stored calendar_month_page, with 0 as the default,
	 * applies the edit; other pages ignore it.
	 */
	public void refreshAfterEdit(Event event, boolean isRemove) {
		
		Integer pageIndex = mConfig.get(Type.calendar_month_page, 0);
		if (pageIndex != null && pageIndex == nMonthIndex)
			rootView.reloadsEventsFromMem(event, isRemove);
		
	}
}
