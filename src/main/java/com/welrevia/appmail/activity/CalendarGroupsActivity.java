package com.welrevia.appmail.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.welrevia.appmail.R;
import com.welrevia.appmail.utl.BaseApp;
import com.welrevia.appmail.utl.Config;
import com.welrevia.appmail.view.CalendarGroupsView;

/**
 * Lists the account's calendar groups; CalendarGroupsView shows or hides each one and sets its colour.
 */
public class CalendarGroupsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View rootView = getLayoutInflater().inflate(R.layout.activity_calendar_groups, null);
		setContentView(rootView);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		long lMailId;
		try {
			lMailId = BaseApp.getInstance(getApplicationContext()).getMailId(new Config(this).getEmail());
		} finally {
			BaseApp.closeDb();
		}
		new CalendarGroupsView(this, rootView, lMailId);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
