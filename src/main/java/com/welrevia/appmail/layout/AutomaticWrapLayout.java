/*
 * Flows the visible children in rows. Each child follows the previous one until it would pass the
 * content width; then a new row starts below the tallest child of the row before. onMeasure and
 * onLayout apply the same break rule, so the measured height matches the rows laid out, and GONE
 * children take no space.
 */
package com.welrevia.appmail.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right in insertion order and starts a new line when the width is
 * used up (the recipient chips of WriteMailAppendBulletin).
 */
public class AutomaticWrapLayout extends ViewGroup {

	public AutomaticWrapLayout(Context context) {
		super(context);
	}

	public AutomaticWrapLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With an UNSPECIFIED width no row ever breaks.
		int nMaxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int x = 0, nLineHeight = 0, nHeight = 0, nWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			// The x > 0 test stops a child wider than the row from leaving an empty row; such a
			// child gets a row of its own. Example: width 300 and children 120, 120 and 100 give
			// one row of 240 and one of 100.
			if (x > 0 && x + child.getMeasuredWidth() > nMaxWidth) {
				nHeight += nLineHeight;
				x = 0;
				nLineHeight = 0;
			}
			x += child.getMeasuredWidth();
			nWidth = Math.max(nWidth, x);
			nLineHeight = Math.max(nLineHeight, child.getMeasuredHeight());
		}
		nHeight += nLineHeight;
		setMeasuredDimension(resolveSize(nWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(nHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int nRight = r - l - getPaddingRight();
		int x = getPaddingLeft(), y = getPaddingTop(), nLineHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			if (x > getPaddingLeft() && x + w > nRight) {
				x = getPaddingLeft();
				y += nLineHeight;
				nLineHeight = 0;
			}
			child.layout(x, y, x + w, y + h);
			x += w;
			nLineHeight = Math.max(nLineHeight, h);
		}
	}
}
