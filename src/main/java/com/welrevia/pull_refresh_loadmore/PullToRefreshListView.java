/*
 * Runs a state machine of IDLE, PULL, RELEASE and REFRESHING from onTouchEvent and shows the state
 * in the header row. A gesture that starts at the top of the list, or reaches it, records its Y,
 * and the downward distance then picks PULL or RELEASE. Lifting the finger in RELEASE starts a
 * refresh through doRefresh, and REFRESHING lasts until onRefreshComplete. Every event still goes
 * to ListView, so the list scrolls as usual.
 */
package com.welrevia.pull_refresh_loadmore;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welrevia.appmail.R;

/**
 * ListView whose first row (position 0, not selectable) is a refresh header. Pulling the list
 * down from its top and releasing starts a refresh; the header shows the state and, after a
 * refresh, the time of the last update.
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int IDLE = 0;
	private static final int PULL = 1;
	private static final int RELEASE = 2;
	private static final int REFRESHING = 3;
	/** Pull distance, in dp, past which releasing starts a refresh. */
	private static final int PULL_DP = 60;

	private OnRefreshListener mOnRefreshListener;
	private View mHeaderContent;
	private View mHeaderProgress;
	private TextView mHeaderText;
	private TextView mLastUpdated;
	private int mState = IDLE;
	/** Y where the pull began, or -1 while the list is not pulled from its top. */
	private float mDownY = -1;
	/**
	 * PULL_DP in pixels, for example 120 px at density 2.
	 */
	private int mPullDistance;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		View header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		mHeaderContent = header.findViewById(R.id.ptr_content);
		mHeaderProgress = header.findViewById(R.id.ptr_progress);
		mHeaderText = (TextView) header.findViewById(R.id.ptr_text);
		mLastUpdated = (TextView) header.findViewById(R.id.ptr_last_updated);
		// As a header view the row takes position 0, so positions in item callbacks are shifted by
		// one.
		addHeaderView(header, null, false);
		mPullDistance = (int) (PULL_DP * context.getResources().getDisplayMetrics().density);
		setState(IDLE);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	/**
	 * Starts a refresh from code: the header shows the refreshing state and the listener runs.
	 */
	public void doRefresh() {
		// The state is set before the listener runs, so a listener that finishes at once and calls
		// onRefreshComplete leaves the list IDLE.
		setState(REFRESHING);
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh();
		}
	}

	public void onRefreshComplete() {
		setState(IDLE);
	}

	public void onRefreshComplete(CharSequence lastUpdated) {
		mLastUpdated.setText(lastUpdated);
		// A null text hides the last-update line.
		mLastUpdated.setVisibility(lastUpdated == null ? View.GONE : View.VISIBLE);
		onRefreshComplete();
	}

	/** True while no pull or refresh is going on. */
	protected boolean isIdle() {
		return mState == IDLE;
	}

	private void setState(int state) {
		mState = state;
		mHeaderContent.setVisibility(state == IDLE ? View.GONE : View.VISIBLE);
		mHeaderProgress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		mHeaderText.setText(state == REFRESHING ? R.string.loading
				: state == RELEASE ? R.string.ptr_release : R.string.ptr_pull);
	}

	private boolean isAtTop() {
		// An empty list counts as being at the top; otherwise the first row must not be scrolled
		// above the top padding.
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = isAtTop() ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			// Moves during a refresh are ignored, so a new pull cannot start until
			// onRefreshComplete.
			if (mState == REFRESHING) {
				break;
			}
			// A pull may begin mid-gesture: when a list that was scrolled down reaches the top,
			// that point becomes the start.
			if (mDownY < 0 && isAtTop()) {
				mDownY = ev.getY();
			}
			if (mDownY >= 0) {
				float distance = ev.getY() - mDownY;
				// Example: with a 120 px threshold, 50 px down shows PULL and 130 px shows
				// RELEASE. Moving back above the start returns to IDLE.
				setState(distance >= mPullDistance ? RELEASE : distance > 0 ? PULL : IDLE);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture never refreshes, even in RELEASE.
			if (mState == RELEASE && ev.getActionMasked() == MotionEvent.ACTION_UP) {
				doRefresh();
			} else if (mState != REFRESHING) {
				setState(IDLE);
			}
			mDownY = -1;
			break;
		}
		return super.onTouchEvent(ev);
	}
}
