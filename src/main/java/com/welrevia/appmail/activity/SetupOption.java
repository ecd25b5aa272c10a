/*
 * Shows the app's settings in a preference fragment and keeps each preference's summary line in
 * step with its stored value. onCreate fills the static cfg, cwm and pref fields, and the nested
 * PrefsFragment reads them while it builds its screen. While the activity is resumed, it listens
 * to shared-preference changes and refreshes the summary that matches the changed key. Some keys
 * also have side effects: the mail-check range calls Utility to start the notifying service, the
 * widget title updates widgets, and the signature choice copies its title into Config. The
 * fragment builds the webmail signature list from the profile's signatures and resets a saved
 * title that is no longer offered.
 */
package com.welrevia.appmail.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;

import com.welrevia.appmail.CacheData;
import com.welrevia.appmail.Profile;
import com.welrevia.appmail.R;
import com.welrevia.appmail.utl.Config;
import com.welrevia.appmail.utl.Utility;
import com.belrodor.api.shared.Signature;

import java.util.ArrayList;
import java.util.List;

/**
 * 設定
 */
public class SetupOption extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	static final String TAG = "SetupOption";

	/**
	 * These are static so that the static nested PrefsFragment can read them without an activity
	 * reference; each onCreate overwrites them.
	 */
	private static Config cfg;
	private static Profile cwm;
	private static com.belrodor.api.shared.Preference pref;
	private CacheData cache;
	/**
	 * The listener reaches the fragment's preference fields through this reference, so those
	 * fields must have been set by the fragment's onCreate before any change arrives.
	 */
	PrefsFragment pf;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: cache needs cfg, the profile needs the cache's lMailId, and pref comes
		// from the profile. All must exist before the fragment, which reads pref, cwm and cfg;
		// a fragment restored from saved state is created in super.onCreate.
		cfg = new Config(this);
		cache = new CacheData(cfg, this);
		cwm = new Profile(this, cache.lMailId);
		pref = cwm.getPref(cfg);//mailid
		super.onCreate(savedInstanceState);

		pf = new PrefsFragment();
		getFragmentManager()
		.beginTransaction()
		.replace(android.R.id.content, pf)
		.commit();
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
	
	}
	
	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
	}
	
	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
		Log.d("SetupOption", "onSharedPreferenceChanged::key = "+key);
		// Each branch compares the key with a Config.Type name, and a key that matches none of
		// them is ignored.
		if (key.equals(com.welrevia.appmail.utl.Config.Type.checkNewMailRangeMin.toString())) {
			pf.lpCheckMailRange.setSummary(pf.lpCheckMailRange.getEntry());
			// Besides refreshing the summary, a new check range calls Utility to start the
			// notifying service.
			Utility.startService_NotifyingService(getApplicationContext());
		} else if (key.equals(com.welrevia.appmail.utl.Config.Type.loadMailNum.toString())) {
			pf.lpLoadMailNum.setSummary(pf.lpLoadMailNum.getEntry());
		} else if (key.equals(com.welrevia.appmail.utl.Config.Type.boxLocalMailNum.toString())) {
			pf.lpBoxLocalMailNum.setSummary(pf.lpBoxLocalMailNum.getEntry());
		} else if (key.equals(com.welrevia.appmail.utl.Config.Type.MAX_ACCOUNT_SIZE.toString())) {
			pf.lpMAX_ACCOUNT_SIZE.setSummary(pf.lpMAX_ACCOUNT_SIZE.getEntry());
		} else if (key.equals(com.welrevia.appmail.utl.Config.Type.MAX_CACHE_KEEP_DAYS.toString())) {
			pf.lpMAX_CACHE_KEEP_DAYS.setSummary(pf.lpMAX_CACHE_KEEP_DAYS.getEntry());
		} else if (key.equals(com.welrevia.appmail.utl.Config.Type.userSignature.toString())) {
			String summaryText = pf.etpUserSignature.getText();
			// A null or empty signature shows the "not set" text instead of a blank summary line.
			pf.etpUserSignature.setSummary( (summaryText == null || summaryText.equals("")) ? getString(R.string.summary_not_set) : summaryText);
		} else if (key.equals(com.welrevia.appmail.utl.Config.Type.Widget_Title_unread_mails.toString())) {
			String summaryText = pf.etpWidgetTitleUnreadMails.getText();
			pf.etpWidgetTitleUnreadMails.setSummary( (summaryText == null || summaryText.equals("")) ? getString(R.string.summary_not_set) : summaryText);
			// The widget title is shown outside this screen, so widgets are updated through
			// Utility as well.
			Utility.updWidget(this);
		} else if(key.equals(com.welrevia.appmail.utl.Config.Type.ADVANCED_SEARCH.toString())) {			
			pf.cbAdvancedSearch.setSummary((pf.cbAdvancedSearch.isChecked())?R.string.summary_on_advanced_search_on:R.string.summary_on_advanced_search_off);
		} else if (key.equals(com.welrevia.appmail.utl.Config.Type.webmailSignatureNum.toString())) {
			// Entries and entry values come from the same array in setListPreferenceEntries, so
			// the entry label is the signature title, which is saved as webmailSignatureTitle.
			CharSequence s = pf.lpWebmailSignatureNum.getEntry();
			cfg.set(com.welrevia.appmail.utl.Config.Type.webmailSignatureTitle, s.toString());
			pf.lpWebmailSignatureNum.setSummary(pf.lpWebmailSignatureNum.getEntry());
		} else if (key.equals(com.welrevia.appmail.utl.Config.Type.contactNameType.toString())) {
			pf.lpContactNameType.setSummary(pf.lpContactNameType.getEntry());
		} 
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registering in onResume and unregistering in onPause means changes are handled only
		// while the screen is in the foreground.
		pf.getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		pf.getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up/Home closes the screen; every item, including Up, is still passed on to the
        // superclass.
        switch (item.getItemId()) {
        // Respond to the action bar's Up/Home button
            case android.R.id.home:
            	finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
	
	@SuppressLint("NewApi")
	public static class PrefsFragment extends PreferenceFragment {
		ListPreference lpCheckMailRange;
		ListPreference lpLoadMailNum;
		ListPreference lpBoxLocalMailNum;
		ListPreference lpMAX_ACCOUNT_SIZE;
		ListPreference lpMAX_CACHE_KEEP_DAYS;
		ListPreference lpWebmailSignatureNum;
		ListPreference lpContactNameType;
		CheckBoxPreference cbAdvancedSearch;
		EditTextPreference etpUserSignature;
		EditTextPreference etpWidgetTitleUnreadMails;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The XML must be inflated before any findPreference lookup below, or those lookups
			// find nothing.
			addPreferencesFromResource(R.xml.activity_setup_option);
			// The signature list gets its entries before setListPreferenceSummary runs on it, so
			// getEntry can map the stored value to a label.
			setListPreferenceEntries(com.welrevia.appmail.utl.Config.Type.webmailSignatureNum.toString());
			lpCheckMailRange = setListPreferenceSummary(com.welrevia.appmail.utl.Config.Type.checkNewMailRangeMin.toString());
			lpLoadMailNum = setListPreferenceSummary(com.welrevia.appmail.utl.Config.Type.loadMailNum.toString());
			lpBoxLocalMailNum = setListPreferenceSummary(com.welrevia.appmail.utl.Config.Type.boxLocalMailNum.toString());
			lpMAX_ACCOUNT_SIZE = setListPreferenceSummary(com.welrevia.appmail.utl.Config.Type.MAX_ACCOUNT_SIZE.toString());
			lpMAX_CACHE_KEEP_DAYS = setListPreferenceSummary(com.welrevia.appmail.utl.Config.Type.MAX_CACHE_KEEP_DAYS.toString());
			lpWebmailSignatureNum = setListPreferenceSummary(com.welrevia.appmail.utl.Config.Type.webmailSignatureNum.toString());
			lpContactNameType = setListPreferenceSummary(com.welrevia.appmail.utl.Config.Type.contactNameType.toString());
			etpUserSignature = setEditTextPreferenceSummary(com.welrevia.appmail.utl.Config.Type.userSignature.toString());
			etpWidgetTitleUnreadMails = setEditTextPreferenceSummary(com.welrevia.appmail.utl.Config.Type.Widget_Title_unread_mails.toString());
			cbAdvancedSearch = setCheckBoxPreferenceSummary(com.welrevia.appmail.utl.Config.Type.ADVANCED_SEARCH.toString());
		}

		/**
		 * The summary becomes the label of the current value; ListPreference.getEntry gives null
		 * when the value has no matching entry.
		 */
		private ListPreference setListPreferenceSummary(String pName) {
			ListPreference lp = (ListPreference) getPreferenceScreen().findPreference(pName);
			lp.setSummary(lp.getEntry());
			return lp;
		}
		
		private EditTextPreference setEditTextPreferenceSummary(String pName) {
			EditTextPreference etp = (EditTextPreference) getPreferenceScreen().findPreference(pName);
			String summaryText = etp.getText();
			// Only non-empty text is shown; the stored string under the same key is read again,
			// with the current text as fallback. Otherwise the summary from the XML stays.
			if(summaryText != null && !summaryText.equals("")){
				summaryText = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(pName,summaryText);
				etp.setSummary(summaryText);
			}
			return etp;
		}
		
		private CheckBoxPreference setCheckBoxPreferenceSummary(String pName) {
			CheckBoxPreference cb = (CheckBoxPreference) getPreferenceScreen().findPreference(pName);
			cb.setSummary((cb.isChecked())?R.string.summary_on_advanced_search_on:R.string.summary_on_advanced_search_off);
			return cb;
		}
		
		/**
		 * Entries are "off" at index 0 and "defaults" at index 1, followed by the titles of
		 * signatures that are not empty and have content; e.g. signatures A (with content) and B
		 * (empty) give [off, defaults, A].
		 */
		private ListPreference setListPreferenceEntries(String pName) {
			ListPreference lp = (ListPreference) findPreference(pName);
			List<String> lstSignature = new ArrayList<>();
			final String EntriesOff = getString(R.string.EntriesOff_WebMailSignature);
			final String defaults = getString(R.string.defaults);
			lstSignature.add(EntriesOff);
			lstSignature.add(defaults);		
			Signature[] sigs = pref.getSignatures();
			if(sigs != null)
				for (int i = 0; i < sigs.length; i++) {
					if(!sigs[i].getEmpty() && !sigs[i].getContent().equals("")){
						String title = sigs[i].getTitle();	
						lstSignature.add(title);
					}
				}
			String[] sigArray = lstSignature.toArray(new String[lstSignature.size()]);
			lp.setEntries(sigArray);
			lp.setEntryValues(sigArray);
			// The listener has no body, so OK only dismisses the dialog.
			DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			};
			
			// Titles from index 2 on are real signatures; the loop checks whether the saved title
			// is still one of them.
			String t = cwm.webmailSignatureTitle(cfg);
			boolean has = false;
			if (!t.equals(EntriesOff) && !t.equals(defaults)) {
				for (int i = 2; i < sigArray.length; i++) {
					if (t.equals(sigArray[i])) {
						has = true;
						break;
					}
				}

				// the saved signature no longer exists, fall back to the default one
				if (!has) {
					lp.setValue(defaults);
					cfg.set(com.welrevia.appmail.utl.Config.Type.webmailSignatureTitle, defaults);
					new AlertDialog.Builder(getActivity())
					.setTitle(R.string.WebMailSignature)
					.setMessage(
						getString(R.string.WebMailSignature) + ":"
								+ defaults)
								.setPositiveButton(R.string.btn_ok, ocl)
								.create().show();
				}
			} else {
				// The saved title is "off" or "defaults" here; only "defaults" sets the value
				// explicitly, and "off" leaves the stored value as it is.
				if(t.equals(defaults))
					lp.setValue(defaults);
			}
			
			return lp;
		}
		
	}

}
