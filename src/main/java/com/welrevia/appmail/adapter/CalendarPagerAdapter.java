/*
 * Supplies one CalendarPagerFragment page per month of the range that LunarCalendar allows, each
 * built from the page position, the mail account id and the Config.
 */
package com.welrevia.appmail.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import com.welrevia.appmail.LunarCalendar;
import com.welrevia.appmail.fragments.CalendarPagerFragment;
import com.welrevia.appmail.utl.Config;

/**
 * ViewPager適配器
 */
public class CalendarPagerAdapter extends FragmentStatePagerAdapter {
    private static final String TAG = "CalendarPagerAdapter";
    private long lMailId;
    private Config cfg;

    /**
     * 
     * @param fm  Fragment的管理器.
     * @param lMailId Email帳號的流水號.
     */
    public CalendarPagerAdapter(FragmentManager fm, long lMailId, Config cfg) {
        super(fm);
        this.lMailId = lMailId;
        this.cfg = cfg;
    }

    @Override
    public Fragment getItem(int position) {
    	Log.i(TAG, ""+position);
        // FragmentStatePagerAdapter can drop pages and ask again, so each call builds a new
        // fragment for the position.
        return CalendarPagerFragment.create(position, lMailId, cfg);
    }

    @Override
    public int getCount() {
        // Pages = (max year - min year) × 12; e.g. years 1901 to 2100 would give 199 × 12 = 2388
        // positions.
        return (LunarCalendar.getMaxYear() - LunarCalendar.getMinYear()) * 12;
    }
}
