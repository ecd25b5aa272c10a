/*
 * List for the month view that tells taps from horizontal swipes. A row hands over its ViewHolder
 * through setTag on touch-down. On touch-up, a touch that did not move clicks a view built for
 * that holder's index. A swipe right past SCROLL_WIDTH moves the controller to the previous day,
 * and a swipe left moves it to the next. setConfig must run before any swipe, because the
 * controller is only set there.
 */
package com.welrevia.appmail.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import com.welrevia.appmail.controller.CalendarController;
import com.welrevia.appmail.fragments.CalendarMonthFragment;
import com.welrevia.appmail.utl.Config;

// 在ListView中,每這要觸發onItemClick,就要重新繪制畫面,設定選取號碼要取別的Listview Item
public class MonthListView extends ListView {

	/**
	 * These are static, so all instances share them. mScale of 0 means the width has not been
	 * scaled yet.
	 */
	private static int SCROLL_WIDTH = 100;
	private static float mScale = 0;
	private float historicX, historicY;
	private Config mConfig;
	private CalendarController mController;
	private CalendarMonthFragment.ViewHolder holder;

	public MonthListView(Context context) {
		super(context);
		init(context);
	}

	public MonthListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MonthListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// Only the first instance scales the width, so later ones do not multiply it again. With
		// density 1.5, 100 becomes (int) 150.0, which is 150 pixels.
		if (mScale == 0) {
			mScale = context.getResources().getDisplayMetrics().density;
			if (mScale != 1) {
				SCROLL_WIDTH *= mScale;
			}
		}

	}

	public void setConfig(Config config, Activity activity) {
		mConfig = config;
		mController = CalendarController.getInstance(mConfig.context);
	}

	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			historicX = event.getX();
			historicY = event.getY();
			return super.onTouchEvent(event);
		case MotionEvent.ACTION_UP:
			int diffX = (int) (event.getX() - historicX);
			int diffY = (int) (event.getY() - historicY);
			if (diffY == 0 && diffX == 0) {
				if (holder != null) {
					// A fresh row view is built from the adapter with null convertView and parent,
					// and its click is performed. Both offsets must truncate to 0, so any movement
					// under one pixel still counts as a tap.
					this.getAdapter().getView(holder.index, null, null).performClick();
				}
			}
			// With SCROLL_WIDTH 200, a diffX of 250 goes to the previous day, -250 to the next
			// day, and 150 does nothing.
			if (diffX > SCROLL_WIDTH) {
				mController.goPreviousDay(mConfig);

			} else if (diffX < -SCROLL_WIDTH) {
				mController.goNextDay(mConfig);

			}
			// Clearing the holder means the next tap needs a new touch-down from a row before it
			// can click anything.
			holder = null;

			return super.onTouchEvent(event);
		default:
			return super.onTouchEvent(event);
		}
	}

	/**
	 * This overload takes a ViewHolder and stores it in a field. setTag(Object) is left as
	 * inherited.
	 */
	public void setTag(CalendarMonthFragment.ViewHolder holder) {
		this.holder = holder;
	}

}
