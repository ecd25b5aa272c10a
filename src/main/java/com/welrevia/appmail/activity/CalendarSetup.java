/*
 * Shows a settings screen for three calendar list preferences and keeps each preference's summary
 * equal to the label of its current choice. The activity hosts PrefsFragment, which loads the
 * preference XML and keeps references to the three ListPreference objects. Between onResume and
 * onPause the activity listens to the shared preferences. When one of those three keys changes, it
 * copies the new entry label into the matching preference's summary.
 */
package com.welrevia.appmail.activity;

import android.app.ActionBar;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.MenuItem;

import com.welrevia.appmail.R;
import com.welrevia.appmail.utl.Config;

public class CalendarSetup extends android.preference.PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    final static String TAG = "CalendarSetup";
    /**
     * The change listener and the resume and pause hooks all reach the preferences through this
     * fragment and the ListPreference fields it fills in its onCreate.
     */
    PrefsFragment prefsFragment ;

    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        prefsFragment = new PrefsFragment();
        getFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, prefsFragment)
                .commit();

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

    }

    @Override
    protected void onDestroy(){
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        Log.d(TAG, "onSharedPreferenceChanged::key = " + key);
        // Keys are the Config.Type names, the same keys PrefsFragment looks up, so changes to any
        // other preference key are ignored here.
        if(key.equals(Config.Type.firstWeekday.toString())){
            prefsFragment.lpFirstWeekday.setSummary(prefsFragment.lpFirstWeekday.getEntry());
        } else if(key.equals(Config.Type.showWhoseEvent.toString())){
            prefsFragment.lpShowWhoseEvent.setSummary(prefsFragment.lpShowWhoseEvent.getEntry());
        } else if(key.equals(Config.Type.showColor.toString())){
            prefsFragment.lpShowColor.setSummary(prefsFragment.lpShowColor.getEntry());
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // The listener is attached only while the screen is in the foreground and removed again in
        // onPause, so no summary updates arrive while paused.
        prefsFragment.getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause(){
        prefsFragment.getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        switch (itemId) {
            // 設定主頁
            case android.R.id.home:
                // 關閉本 activity
                finish();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    public static class PrefsFragment extends PreferenceFragment {

        ListPreference lpFirstWeekday;
        ListPreference lpShowWhoseEvent;
        ListPreference lpShowColor;

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.calendar_setup_option); // your preference layout
            // Each call also sets the initial summary, so the screen shows the current choices
            // before any change event fires.
            lpFirstWeekday = setListPreferenceSummary(Config.Type.firstWeekday.toString());
            lpShowWhoseEvent = setListPreferenceSummary(Config.Type.showWhoseEvent.toString());
            lpShowColor = setListPreferenceSummary(Config.Type.showColor.toString());
        }

        private ListPreference setListPreferenceSummary(String key){
            // The key must name a ListPreference defined in calendar_setup_option, since the
            // result is cast and used without a check.
            ListPreference lp = (ListPreference)getPreferenceScreen().findPreference(key);
            // getEntry gives the display label for the stored value, not the stored value itself.
            lp.setSummary(lp .getEntry());
            return lp;
        }

    }
}
