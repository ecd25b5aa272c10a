package com.welrevia.appmail.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;

import com.welrevia.appmail.ChipsItem;
import com.welrevia.appmail.Profile;
import com.welrevia.appmail.R;
import com.welrevia.appmail.asyncTask.LoadContactTask;
import com.welrevia.appmail.fragments.ContactSelectFragment;
import com.welrevia.appmail.utl.Config;
import com.welrevia.appmail.utl.Utility;
import com.welrevia.appmail.view.ContactSelectView;

import java.util.ArrayList;

/**
 * Contact picker started by WriteMail with "lMailId" and "index" (the recipient field). OK returns
 * "index" and the checked contacts as "contacts", an ArrayList of ChipsItem.
 */
public class ContactSelectActivity extends FragmentActivity {

	private ContactSelectFragment mFragment;
	private int nIndex;
	private long lMailId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lMailId = getIntent().getLongExtra("lMailId", 0);
		nIndex = getIntent().getIntExtra("index", 0);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// the search field; ContactSelectFragment clears this custom view when its view goes
		SearchView searchView = new SearchView(this);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				mFragment.search(query);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				mFragment.search(newText);
				return true;
			}
		});
		getActionBar().setCustomView(searchView);
		getActionBar().setDisplayShowCustomEnabled(true);
		if (savedInstanceState == null) {
			mFragment = ContactSelectFragment.newInstance(lMailId, nIndex);
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, mFragment, "contact_select").commit();
		} else {
			mFragment = (ContactSelectFragment) getSupportFragmentManager().findFragmentByTag("contact_select");
		}
	}

	/**
	 * Loads the contacts once the fragment's view exists (after onStart).
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		final Profile profile = new Profile(this, lMailId);
		new LoadContactTask(new Config(this), profile, contactList -> {
			ContactSelectView view = mFragment.getDisplayView();
			view.setContactList(profile.parseContact(contactList, null));
			view.notifyDataSetChanged();
		}).executeOnExecutor(Utility.getExecutor());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.contact_select, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_contact_select_ok:
			Intent data = new Intent();
			data.putExtra("index", nIndex);
			data.putExtra("contacts", new ArrayList<ChipsItem>(mFragment.getRecipientSet()));
			setResult(RESULT_OK, data);
			finish();
			return true;
		case R.id.menu_contact_select_all:
			mFragment.getDisplayView().doSelectAll(ContactSelectView.SECELTALL);
			return true;
		case R.id.menu_contact_deselect_all:
			mFragment.getDisplayView().doSelectAll(ContactSelectView.DESECELTALL);
			return true;
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
