/*
 * Loads three string arrays once from resources and hands out entries by index. An index outside
 * an array's length throws ArrayIndexOutOfBoundsException, since no range check is made here.
 */
package com.welrevia.appmail;

import android.content.res.Resources;

/**
 * Names of the festivals and solar terms that LunarCalendar indexes.
 */
public class DateFormatter {
	private final String[] mLunarFestivals;
	private final String[] mGregorianFestivals;
	private final String[] mSolarTerms;

	public DateFormatter(Resources r) {
		mLunarFestivals = r.getStringArray(R.array.lunar_festival);
		mGregorianFestivals = r.getStringArray(R.array.gregorian_festival);
		mSolarTerms = r.getStringArray(R.array.solar_term);
	}

	public CharSequence getLunarFestivalName(int index) {
		// The index is used exactly as the caller computes it.
		return mLunarFestivals[index];
	}

	public CharSequence getGregorianFestivalName(int index) {
		return mGregorianFestivals[index];
	}

	/** index 0..23, 0 = Minor Cold. */
	public CharSequence getSolarTermName(int index) {
		return mSolarTerms[index];
	}
}
