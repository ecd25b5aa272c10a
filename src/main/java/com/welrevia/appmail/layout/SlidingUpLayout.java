/*
 * Splits its height between two children: child 0 always gets the top share, and child 1 runs from
 * the panel top to the bottom. startDrag notes whether a touch began on the panel's header. Moves
 * then shift nPanelTop and request a layout, and a release snaps the panel fully open or back to
 * closed. Measuring and layout both read getPanelTop, so the panel's height follows the drag.
 */
package com.welrevia.appmail.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Holds the main view (the month pager) and a panel (the day list) below it. Dragging the panel's
 * header, its first child, slides the panel up over the main view; it settles open or closed.
 */
public class SlidingUpLayout extends ViewGroup {
	/** Share of the height given to the main view; the closed panel starts there. */
	private static final float MAIN_SHARE = 0.6f;
	private final int nTouchSlop;
	/** Top of the panel, or -1 for closed. */
	private int nPanelTop = -1;
	/**
	 * Panel top and touch Y at ACTION_DOWN; each move offsets nPanelTop by the finger's travel
	 * from there.
	 */
	private int nDownTop;
	private float fDownY;
	private boolean bOnHeader;
	private boolean bDragging;

	public SlidingUpLayout(Context context) {
		this(context, null);
	}

	public SlidingUpLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingUpLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		nTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** Height of the panel's visible part. */
	public int getDragViewHeight() {
		return getHeight() - getPanelTop(getHeight());
	}

	private int getPanelTop(int height) {
		// Example: a height of 1000 gives a closed top of 600, so getDragViewHeight returns 400.
		return nPanelTop < 0 ? (int) (height * MAIN_SHARE) : nPanelTop;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		getChildAt(0).measure(widthSpec, MeasureSpec.makeMeasureSpec((int) (height * MAIN_SHARE), MeasureSpec.EXACTLY));
		getChildAt(1).measure(widthSpec, MeasureSpec.makeMeasureSpec(height - getPanelTop(height), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View main = getChildAt(0);
		main.layout(0, 0, main.getMeasuredWidth(), main.getMeasuredHeight());
		int top = getPanelTop(b - t);
		getChildAt(1).layout(0, top, r - l, b - t);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A stored top in pixels would not fit the new height, so a resize closes the panel.
		nPanelTop = -1;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			startDrag(ev);
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && bOnHeader && Math.abs(ev.getY() - fDownY) > nTouchSlop) {
			bDragging = true;
		}
		return bDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				startDrag(ev);
				return bOnHeader;
			case MotionEvent.ACTION_MOVE:
				if (bOnHeader) {
					bDragging = true;
					int closed = (int) (getHeight() * MAIN_SHARE);
					nPanelTop = Math.max(0, Math.min(closed, nDownTop + (int) (ev.getY() - fDownY)));
					requestLayout();
				}
				return bOnHeader;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (bDragging) {
					int closed = (int) (getHeight() * MAIN_SHARE);
					// Snaps at half the closed top. With a height of 1000, a release above 300
					// opens the panel fully; otherwise it returns to 600.
					nPanelTop = nPanelTop < closed / 2 ? 0 : closed;
					requestLayout();
				}
				bDragging = false;
				bOnHeader = false;
				return true;
		}
		return false;
	}

	private void startDrag(MotionEvent ev) {
		View panel = getChildAt(1);
		View header = panel instanceof ViewGroup && ((ViewGroup) panel).getChildCount() > 0 ? ((ViewGroup) panel).getChildAt(0) : panel;
		fDownY = ev.getY();
		nDownTop = panel.getTop();
		// header.getBottom() is relative to the panel, so it is added to the panel's top to get
		// the header's lower edge in this layout's coordinates.
		bOnHeader = fDownY >= panel.getTop() && fDownY < panel.getTop() + header.getBottom();
		bDragging = false;
	}
}
