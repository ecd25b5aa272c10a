/*
 * Edits one calendar Event inside EditEventActivity through an EditEventView. The fragment also
 * installs a cancel and save action bar whose clicks go to the activity. The event arrives in the
 * arguments, unless a saved state holds a newer copy. That copy is produced in onSaveInstanceState
 * by asking the view for its current edits, so changes survive recreation. Lifecycle order
 * matters: onAttach provides the activity and Config, onCreate resolves the mail id and event, and
 * onCreateView builds the view.
 */
package com.welrevia.appmail.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.welrevia.appmail.Event;
import com.welrevia.appmail.R;
import com.welrevia.appmail.activity.EditEventActivity;
import com.welrevia.appmail.utl.BaseApp;
import com.welrevia.appmail.utl.Config;
import com.welrevia.appmail.utl.Utility;
import com.welrevia.appmail.view.EditEventView;
import com.belrodor.api.shared.calendar.CalendarRecurrence;

public class EditEventFragment extends Fragment {
	
	private static final String TAG = "EditEventFragment";
	
	private EditEventActivity mActivity;
	private EditEventView mView;
	private Config mConfig;
	private Event mEvent;
	private long lMailId;
	
	/**
	 * The event is serialized into the arguments under Utility.CALENDAR_INFO_KEY, the same key
	 * used for saved state.
	 */
	public static EditEventFragment newInstance(long lMailId, Event event) {
		EditEventFragment fragment = new EditEventFragment();
		Bundle args = new Bundle();
		args.putLong("lMailId", lMailId);
		args.putSerializable(Utility.CALENDAR_INFO_KEY, event);
		fragment.setArguments(args);
		return fragment;
	}
	
	private void init(Bundle savedInstanceState){
		Bundle bundle = getArguments();		
		lMailId = bundle.getLong("lMailId");
		// A mail id of 0 means none was given, so it is looked up from the configured email; the
		// database is closed in finally even if the lookup throws.
		if (lMailId == 0) {
			try {
				lMailId = BaseApp.getInstance(getActivity().getApplicationContext()).getMailId(mConfig.getEmail());
			} finally {
				BaseApp.closeDb();
			}
		}
		mEvent = (Event) bundle.getSerializable(Utility.CALENDAR_INFO_KEY);
		// A saved state replaces the argument event, so edits in progress are restored rather than
		// the event as first opened.
		if (savedInstanceState != null)
			mEvent = (Event) savedInstanceState.getSerializable(Utility.CALENDAR_INFO_KEY);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.calendar_edit_event, null);
		mView = new EditEventView(mActivity, lMailId, view, mEvent);
		View custom = inflater.inflate(R.layout.custom_actionbar, new LinearLayout(mActivity), false);
		// Both buttons use the activity as their click listener, so the cancel and save actions
		// run in EditEventActivity.
		custom.findViewById(R.id.action_cancel).setOnClickListener(mActivity);
		View save = custom.findViewById(R.id.action_save);
		save.setOnClickListener(mActivity);
		
		// recurring events and non-editable events cannot be saved here
		CalendarRecurrence rule = mEvent.getCalendarRecurrence();
		if (!mEvent.isEditable() || (rule != null && rule.getType() != -1))
			save.setVisibility(View.GONE);
		
		mActivity.getActionBar().setCustomView(custom);
		return view;
	}
	
	/**
	 * Delegates to the view, passing the saved flag through, so onCreateView must have run first.
	 */
	public Event prepareEvent(boolean saved){
		return mView.prepareEvent(saved);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Removes the cancel and save bar that onCreateView installed, so it does not remain after
		// this view is gone.
		mActivity.getActionBar().setCustomView(null);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast means this fragment can only attach to an EditEventActivity; any other host
		// throws ClassCastException.
		mActivity = (EditEventActivity) activity;
		mConfig = new Config(activity);
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		init(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Stores the view's current edits under the same key that init reads back from
		// savedInstanceState.
		bundle.putSerializable(Utility.CALENDAR_INFO_KEY, prepareEvent(true));
	}
	
}
