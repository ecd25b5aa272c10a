/*
 * Caps a scroll view's height at a third of the screen: a third of the height in portrait and a
 * third of the width in landscape. init reads the display metrics once and swaps width and height
 * when created in landscape. That lets onConfigurationChanged recompute the cap after rotation
 * without reading the display again. onMeasure replaces the parent's height spec with an AT_MOST
 * spec of the cap.
 */
package com.welrevia.appmail.view;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ScrollView;

/**
 * 動態調整mail scroll max height
 */
public class ScrollMailHeaderView extends ScrollView {

	private int heightPixels;
	private int widthPixels;
	/**
	 * Each constructor calls init, which replaces this 200 before the first measure.
	 */
	private int maxHeight = 200;

	public ScrollMailHeaderView(Context context) {
		super(context);
		init(context);

	}

	public ScrollMailHeaderView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public ScrollMailHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getMetrics(displaymetrics);
		// A 1080x1920 portrait screen gives a cap of 640. The same screen in landscape reports
		// 1920x1080; after the swap heightPixels is 1920, widthPixels is 1080, and the cap is 360.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			this.heightPixels = displaymetrics.widthPixels;
			this.widthPixels = displaymetrics.heightPixels;
			maxHeight = widthPixels / 3;
		} else {
			this.heightPixels = displaymetrics.heightPixels;
			this.widthPixels = displaymetrics.widthPixels;
			maxHeight = heightPixels / 3;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int newHeightMeasureSpec = heightMeasureSpec;
		// AT_MOST lets shorter content keep its own height, while taller content scrolls inside
		// the cap. The parent's own height spec is discarded, unless the cap is 0.
		if (maxHeight > 0) {
			newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight,
					MeasureSpec.AT_MOST);
		}
		super.onMeasure(widthMeasureSpec, newHeightMeasureSpec);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		// The cap is rebuilt from the dimensions stored in init and is used the next time
		// onMeasure runs.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			maxHeight = widthPixels / 3;
		} else {
			maxHeight = heightPixels / 3;
		}
		super.onConfigurationChanged(newConfig);
	}
}
