/*
 * Passes a star tap on a list row to the adapter, through OnListMailsStarClick, with the MailItem
 * bound when the listener was built. The adapter is cast to the callback only when a click
 * arrives. Both references are then dropped, so only the first click on an instance reaches the
 * adapter.
 */
package com.welrevia.appmail.view;

import android.view.View;

import com.welrevia.appmail.MailItem;
import com.welrevia.appmail.adapter.ListMailsAdapter;

/**
 * Intercepts the star click event in the listview.
 * 當單點 mail Listview時的影響view
 *
 */
public class ListMailsStarClick implements View.OnClickListener {

	private static final String TAG = "ListMailsStarClick";
	MailItem mailItem;
	ListMailsAdapter listMailsAdapter;


	public ListMailsStarClick(MailItem mailItem, ListMailsAdapter listMailsAdapter) {
		this.mailItem = mailItem;
		this.listMailsAdapter = listMailsAdapter;
	}

	@Override
	public void onClick(View view) {
		try {
			// A failed cast is rethrown with a message naming the interface the adapter must
			// implement.
			mOnListMailsStarClick = (OnListMailsStarClick) listMailsAdapter;
		} catch (ClassCastException e) {
			throw new ClassCastException(
					"listMailsAdapter must implement mOnListMailsStarClick");
		}

		if (mOnListMailsStarClick != null) {
			mOnListMailsStarClick.OnListMailsStartClick(mailItem);
		}
		
		// After these are cleared, a later click casts null, which yields null, so the null check
		// skips the callback and the click does nothing.
		mailItem = null;
		listMailsAdapter = null;
	}

    /**
	 * callback for the star click
	 */
	private OnListMailsStarClick mOnListMailsStarClick;

	public interface OnListMailsStarClick {
		void OnListMailsStartClick(MailItem mailItem);
	}
}
