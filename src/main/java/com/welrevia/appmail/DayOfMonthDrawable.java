/*
 * Draws one string centred in its bounds with a single Paint, set up once from resources.
 * setDayOfMonth swaps the text and asks the host to redraw it. Alpha and colour filter go straight
 * to that Paint, so they affect only the digits.
 */
package com.welrevia.appmail;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * The day number drawn in bold in the middle of the "today" icon.
 */
public class DayOfMonthDrawable extends Drawable {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Shows "1" until setDayOfMonth is called.
	 */
	private String mDayOfMonth = "1";

	public DayOfMonthDrawable(Context context) {
		mPaint.setColor(context.getResources().getColor(R.color.calendar_today_text_color));
		mPaint.setTypeface(Typeface.DEFAULT_BOLD);
		mPaint.setTextAlign(Paint.Align.CENTER);
		// Scaled by screen density: 12 gives 24 px on a density 2.0 screen.
		mPaint.setTextSize(12 * context.getResources().getDisplayMetrics().density);
	}

	public void setDayOfMonth(int day) {
		mDayOfMonth = String.valueOf(day);
		// Without this call the old number stays on screen until something else triggers a redraw.
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		// The baseline is moved down by half the text height to centre it.
		canvas.drawText(mDayOfMonth, bounds.centerX(), bounds.centerY() - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		mPaint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		// Reported translucent because only the digits are painted and the rest of the bounds
		// stays transparent.
		return PixelFormat.TRANSLUCENT;
	}
}
