/*
 * Extends the pull-to-refresh list with a footer row that shows while more items load. A scroll
 * listener set in init starts a load when a user scroll reaches the end. mIsLoadingMore then
 * blocks further loads until the caller calls onLoadMoreComplete, which also hides the footer
 * again.
 */
package com.welrevia.pull_refresh_loadmore;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;

import com.welrevia.appmail.R;

/**
 * PullToRefreshListView with a load-more footer (last row, not selectable): when the user
 * scrolls to the end of the list, the OnLoadMoreListener runs until onLoadMoreComplete().
 */
public class PullAndLoadListView extends PullToRefreshListView {

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	private OnLoadMoreListener mOnLoadMoreListener;
	private View mFooterContent;
	private boolean mIsLoadingMore = false;
	private int mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

	public PullAndLoadListView(Context context) {
		super(context);
		init(context);
	}

	public PullAndLoadListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullAndLoadListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		View footer = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_footer, this, false);
		mFooterContent = footer.findViewById(R.id.load_more_content);
		mFooterContent.setVisibility(View.GONE);
		// The footer is a list row, so totalItemCount in onScroll counts it along with the header.
		addFooterView(footer, null, false);

		// The list keeps a single scroll listener, so a later setOnScrollListener call replaces
		// this one and load-more stops.
		super.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mScrollState = scrollState;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// Only a scroll by the user that reaches the last row loads more, never a pull
				// down for a refresh nor the layout of a new list.
				if (mOnLoadMoreListener != null && !mIsLoadingMore && isIdle()
						&& mScrollState != SCROLL_STATE_IDLE
						&& firstVisibleItem + visibleItemCount >= totalItemCount) {
					// Example: first 10, visible 8 and total 18 give 18 >= 18, so the load starts,
					// and only once.
					mIsLoadingMore = true;
					mFooterContent.setVisibility(View.VISIBLE);
					mOnLoadMoreListener.onLoadMore();
				}
			}
		});
	}

	public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
		mOnLoadMoreListener = onLoadMoreListener;
	}

	public void onLoadMoreComplete() {
		// Must be called after a failed load too, or no further load ever starts.
		mIsLoadingMore = false;
		mFooterContent.setVisibility(View.GONE);
	}
}
