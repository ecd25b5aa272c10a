/*
 * Row layout for the month list. On touch-down it copies its tag, a
 * CalendarMonthFragment.ViewHolder, to its parent MonthListView so the list knows which row was
 * pressed. It returns false for down and up so the row does not consume them and the list handles
 * the gesture.
 */
package com.welrevia.appmail.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.welrevia.appmail.fragments.CalendarMonthFragment;

public class MonthListItem extends LinearLayout {

	String TAG = "MonthListItem";
	
	public MonthListItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public MonthListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MonthListItem(Context context) {
		super(context);
	}

	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The tag must be a ViewHolder and the parent a MonthListView, or these casts throw
			// ClassCastException. The ViewHolder overload of setTag is chosen, so the holder goes
			// to the list's own field.
			CalendarMonthFragment.ViewHolder holder = (CalendarMonthFragment.ViewHolder) getTag();
			MonthListView mlview = (MonthListView) getParent();
			mlview.setTag(holder);
			return false;
		case MotionEvent.ACTION_UP:
			return false;
		default:
			return super.onTouchEvent(event);
		}

	
	}
}
