/*
 * Inflates the date_time_picker layout into itself and exposes its DatePicker and TimePicker, so a
 * caller can read or set both parts of one moment.
 */
package com.welrevia.appmail.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.welrevia.appmail.R;

/**
 * A date picker and a time picker side by side (the period dialog of WriteMailAppendBulletin).
 */
public class DateTimePickerLayout extends LinearLayout {

	private DatePicker mDatePicker;
	private TimePicker mTimePicker;

	public DateTimePickerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// There is only the AttributeSet constructor, so the view is created by inflation, and the
		// two pickers are looked up once here.
		inflate(context, R.layout.date_time_picker, this);
		mDatePicker = (DatePicker) findViewById(R.id.date_time_picker_date);
		mTimePicker = (TimePicker) findViewById(R.id.date_time_picker_time);
	}

	public DatePicker getDatePicker() {
		return mDatePicker;
	}

	public TimePicker getTimePicker() {
		return mTimePicker;
	}
}
