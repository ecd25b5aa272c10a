/*
 * Shows a contact picker inside ContactSelectActivity by building a ContactSelectView over the
 * inflated contact_select layout. The host activity calls search, getRecipientSet and
 * getDisplayView, each of which delegates to that view. Because of this, those calls need
 * onCreateView to have run first. Lifecycle order matters: onAttach sets the activity and Config,
 * onCreate resolves the mail id, and onCreateView builds the view.
 */
package com.welrevia.appmail.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welrevia.appmail.ChipsItem;
import com.welrevia.appmail.R;
import com.welrevia.appmail.activity.ContactSelectActivity;
import com.welrevia.appmail.utl.BaseApp;
import com.welrevia.appmail.utl.Config;
import com.welrevia.appmail.view.ContactSelectView;

import java.util.HashSet;

public class ContactSelectFragment extends Fragment {
	
	private ContactSelectActivity mActivity;
	private ContactSelectView mView;
	private Config mConfig;
	private long lMailId;
	
	/**
	 * The mail id and column type are stored as arguments under the keys lMailId and index.
	 */
	public static ContactSelectFragment newInstance(long lMailId, int columnType) {
		ContactSelectFragment fragment = new ContactSelectFragment();
		Bundle args = new Bundle();		
	    args.putLong("lMailId", lMailId);
		args.putInt("index", columnType);
	    fragment.setArguments(args);
	    return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.contact_select, null);
		mView = new ContactSelectView(mActivity, mConfig, root);
		return root;
	}
	
	private void init(){
		// When the mail id is 0, it is looked up from the configured email, which needs the Config
		// from onAttach; the database is closed in finally even if the lookup throws.
		if (lMailId == 0) {
			try {
				lMailId = BaseApp.getInstance(getActivity().getApplicationContext()).getMailId(mConfig.getEmail());
			} finally {
				BaseApp.closeDb();
			}
		}
	}
	
	@Override
	public void onDestroyView() {		
		super.onDestroyView();
		// Clears the action bar's custom view when this view is torn down.
		mActivity.getActionBar().setCustomView(null);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast means this fragment can only attach to a ContactSelectActivity; any other host
		// throws ClassCastException.
		mActivity = (ContactSelectActivity) activity;
		mConfig = new Config(mActivity);
	}
	
	/**
	 * Returns whatever ContactSelectView.search reports for the query.
	 */
	public int search(String query) {
		return mView.search(query);
	}
	
	public HashSet<ChipsItem> getRecipientSet() {
		return mView.getRecipientSet();
	}
	
	public ContactSelectView getDisplayView(){
		return mView;
	}
	
}
