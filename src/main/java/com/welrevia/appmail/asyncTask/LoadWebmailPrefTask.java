/*
 * Reads webmail preferences through the given profile on a background thread and passes them,
 * unchanged, to the callback on the UI thread.
 */
package com.welrevia.appmail.asyncTask;

import android.os.AsyncTask;

import com.welrevia.appmail.Profile;
import com.welrevia.appmail.utl.Config;
import com.belrodor.api.shared.Preference;

public class LoadWebmailPrefTask extends AsyncTask<Void, Void, Preference> {

	private Config mConfig;
	private Callback mCallback;
	private Profile mProfile;
	
	public interface Callback {
		void onPostExecute(Preference webmailPref);
	}
	
	public LoadWebmailPrefTask(Profile profile, Config config, Callback callback) {
		mProfile = profile;
		mConfig = config;
		mCallback = callback;
	}

	@Override
	protected Preference doInBackground(Void... params) {
		// Whatever the profile returns, null included, reaches the callback as is.
		return mProfile.getPref(mConfig);
	}

	@Override
	protected void onPostExecute(Preference result) {
		mCallback.onPostExecute(result);
		super.onPostExecute(result);
	}

}
