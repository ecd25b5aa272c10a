package com.welrevia.appmail.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.welrevia.appmail.Event;
import com.welrevia.appmail.R;
import com.welrevia.appmail.asyncTask.SaveCalendarAsyncTask;
import com.welrevia.appmail.fragments.EditEventFragment;
import com.welrevia.appmail.utl.Config;
import com.welrevia.appmail.utl.Utility;

/**
 * Creates or edits one event (extras "lMailId" and "calendar_info"). Save sends it to the server and
 * returns it as "saved_event" with "no_load_calendar" = "1", so the calendar shows it without reloading.
 */
public class EditEventActivity extends FragmentActivity implements View.OnClickListener, SaveCalendarAsyncTask.EventSaveTask {
	private EditEventFragment mFragment;
	private Config mConfig;
	private long lMailId;
	private Event mSavedEvent;
	private boolean bSaving = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mConfig = new Config(this);
		// EditEventFragment puts Cancel and Save in the action bar as its custom view.
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		lMailId = getIntent().getLongExtra("lMailId", 0);
		if (savedInstanceState == null) {
			mFragment = EditEventFragment.newInstance(lMailId, (Event) getIntent().getSerializableExtra(Utility.CALENDAR_INFO_KEY));
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, mFragment).commit();
		} else {
			mFragment = (EditEventFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.action_cancel:
				setResult(RESULT_CANCELED);
				finish();
				break;
			case R.id.action_save:
				save();
				break;
		}
	}

	private void save() {
		if (bSaving) {
			return;
		}
		Event event = mFragment.prepareEvent(true);
		if (event.getTitle() == null || event.getTitle().trim().length() == 0) {
			Toast.makeText(this, R.string.calendar_no_title, Toast.LENGTH_SHORT).show();
			return;
		}
		if (event.endMillis < event.startMillis) {
			Toast.makeText(this, R.string.calendar_end_before_start, Toast.LENGTH_SHORT).show();
			return;
		}
		bSaving = true;
		mSavedEvent = event;
		new SaveCalendarAsyncTask(this, mConfig, lMailId, event, false).executeOnExecutor(Utility.getExecutor());
	}

	@Override
	public void onPostExecute(CalendarView.RemoteResult result) {
		bSaving = false;
		if (CalendarView.RemoteResult.SUCCESS == result) {
			Intent data = new Intent();
			data.putExtra(Utility.NO_LOAD_CALENDAR_KEY, "1");
			data.putExtra(Utility.SAVED_EVENT_KEY, mSavedEvent);
			setResult(RESULT_OK, data);
			finish();
		} else {
			Toast.makeText(this, Utility.isNetworkConnected(this) ? R.string.update_failed : R.string.remote_error, Toast.LENGTH_SHORT).show();
		}
	}
}
