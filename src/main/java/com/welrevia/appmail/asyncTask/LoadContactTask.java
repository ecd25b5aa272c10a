/*
 * Reads the contact list through the given profile on a background thread and passes it to the
 * callback on the UI thread.
 */
package com.welrevia.appmail.asyncTask;

import android.os.AsyncTask;

import com.welrevia.appmail.Profile;
import com.welrevia.appmail.utl.Config;
import com.belrodor.api.shared.contact.ContactList;

public class LoadContactTask extends AsyncTask<Void, Void, ContactList> {

	private Config mConfig;
	private Callback mCallback;
	private Profile mCwm;
	
	public interface Callback {
		void onPostExecute(ContactList contactList);
	}
	
	public LoadContactTask(Config config, Profile cwm, Callback callback) {
		mConfig = config;
		mCallback = callback;
		mCwm = cwm;
	}


	
	@Override
	protected ContactList doInBackground(Void... params) {
		// Both the work and any failure handling belong to the profile; this task only moves the
		// result across threads.
		return mCwm.getContact(mConfig);
	}

	@Override
	protected void onPostExecute(ContactList result) {
		mCallback.onPostExecute(result);
		super.onPostExecute(result);
	}
	
		
}
