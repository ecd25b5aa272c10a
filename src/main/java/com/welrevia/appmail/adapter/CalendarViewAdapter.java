/*
 * Feeds the calendar's view-switching spinner with three rows (Month, Week, Day), and draws the
 * closed spinner from the adapter's own state rather than from the spinner's selected position.
 * The owner pushes the current view type through setMainView and the shown instant through
 * setTime. Each of those calls triggers notifyDataSetChanged, so the closed view is redrawn.
 * getView maps the view type to a row and asks getDateText for the date line, which is hidden when
 * showDate was false.
 */
package com.welrevia.appmail.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welrevia.appmail.R;

/**
 * The action-bar list of the calendar: rows 0 Month, 1 Week, 2 Day. The closed spinner shows the
 * current view's name over the shown date (the month, or the day when one is selected; the week's
 * range; the day).
 */
public class CalendarViewAdapter extends BaseAdapter {
	private static final int[] NAMES = {R.string.calendar_view_month, R.string.calendar_view_week, R.string.calendar_view_day};
	private final Context mContext;
	private final boolean mShowDate;
	/** 2 day, 3 week, 4 month. */
	private int mViewType;
	private long mMillis;
	/**
	 * Defaults to true, so until setTime is called a month view shows the full date with its
	 * weekday.
	 */
	private boolean mMonthSelect = true;

	public CalendarViewAdapter(Context context, int viewType, boolean showDate, long timeMillis) {
		mContext = context;
		mViewType = viewType;
		mShowDate = showDate;
		mMillis = timeMillis;
	}

	public void setMainView(int viewType) {
		mViewType = viewType;
		notifyDataSetChanged();
	}

	public void setTime(long millis, boolean monthSelect) {
		mMillis = millis;
		mMonthSelect = monthSelect;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return NAMES.length;
	}

	@Override
	public Object getItem(int position) {
		return mContext.getString(NAMES[position]);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.calendar_view_spinner, parent, false);
		}
		// View type 2 maps to row 2 (Day), 3 to row 1 (Week), and anything else, including 4, to
		// row 0 (Month); the position argument is ignored, so the closed view always names the
		// current view.
		int row = mViewType == 2 ? 2 : mViewType == 3 ? 1 : 0;
		((TextView) convertView.findViewById(R.id.calendar_view_name)).setText(NAMES[row]);
		TextView date = (TextView) convertView.findViewById(R.id.calendar_view_date);
		date.setVisibility(mShowDate ? View.VISIBLE : View.GONE);
		date.setText(getDateText(row));
		return convertView;
	}

	private String getDateText(int row) {
		int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH;
		if (row == 1) {
			// The week pane passes its first day; the range ends on its seventh.
			return DateUtils.formatDateRange(mContext, mMillis, mMillis + 6 * DateUtils.DAY_IN_MILLIS + 1, flags);
		}
		// Only a month view with monthSelect false gets FORMAT_NO_MONTH_DAY (month and year);
		// every other case, including a month view with monthSelect true, falls through to the
		// full date with an abbreviated weekday.
		if (row == 0 && !mMonthSelect) {
			return DateUtils.formatDateTime(mContext, mMillis, flags | DateUtils.FORMAT_NO_MONTH_DAY);
		}
		return DateUtils.formatDateTime(mContext, mMillis, flags | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
		}
		((TextView) convertView).setText(NAMES[position]);
		return convertView;
	}
}
