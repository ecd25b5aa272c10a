package com.welrevia.appmail;

import android.content.res.Resources;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * One day (default zone) with its Chinese lunar date, festivals and solar terms, as counted in China
 * time (UTC+8). The lunar date comes from the month-length table below; solar terms are computed
 * from the sun's apparent longitude.
 */
public class LunarCalendar {
	private static final int MIN_YEAR = 1900;
	private static final int MAX_YEAR = 2100;
	private static final TimeZone CHINA = TimeZone.getTimeZone("GMT+08:00");
	/** J2000.0 epoch, 2000-01-01 12:00 UTC, in millis. */
	private static final long J2000 = 946728000000L;
	/** Lunar New Year of 1899 (1899-02-10) in days since 1970-01-01. */
	private static final int FIRST_NEW_YEAR = -25892;
	/**
	 * Lunar years 1899..2100: bits 0-3 the leap month (0 = none), bit 16 - m set when month m has 30
	 * days (else 29), bit 16 set when the leap month has 30 days.
	 */
	private static final int[] LUNAR_INFO = {
			0x0ab50, 0x04bd8, 0x04ae0, 0x0a570, 0x054d5, 0x0d260, 0x0d950, 0x16554, 0x056a0, 0x09ad0,
			0x055d2, 0x04ae0, 0x0a5b6, 0x0a4d0, 0x0d250, 0x1d255, 0x0b540, 0x0d6a0, 0x0ada2, 0x095b0,
			0x14977, 0x04970, 0x0a4b0, 0x0b4b5, 0x06a50, 0x06d40, 0x1ab54, 0x02b60, 0x09570, 0x052f2,
			0x04970, 0x06566, 0x0d4a0, 0x0ea50, 0x16a95, 0x05ad0, 0x02b60, 0x186e3, 0x092e0, 0x1c8d7,
			0x0c950, 0x0d4a0, 0x1d8a6, 0x0b550, 0x056a0, 0x1a5b4, 0x025d0, 0x092d0, 0x0d2b2, 0x0a950,
			0x0b557, 0x06ca0, 0x0b550, 0x15355, 0x04da0, 0x0a5b0, 0x14573, 0x052b0, 0x0a9a8, 0x0e950,
			0x06aa0, 0x0aea6, 0x0ab50, 0x04b60, 0x0aae4, 0x0a570, 0x05260, 0x0f263, 0x0d950, 0x05b57,
			0x056a0, 0x096d0, 0x04dd5, 0x04ad0, 0x0a4d0, 0x0d4d4, 0x0d250, 0x0d558, 0x0b540, 0x0b6a0,
			0x195a6, 0x095b0, 0x049b0, 0x0a974, 0x0a4b0, 0x0b27a, 0x06a50, 0x06d40, 0x0af46, 0x0ab60,
			0x09570, 0x04af5, 0x04970, 0x064b0, 0x074a3, 0x0ea50, 0x06b58, 0x05ac0, 0x0ab60, 0x096d5,
			0x092e0, 0x0c960, 0x0d954, 0x0d4a0, 0x0da50, 0x07552, 0x056a0, 0x0abb7, 0x025d0, 0x092d0,
			0x0cab5, 0x0a950, 0x0b4a0, 0x0baa4, 0x0ad50, 0x055d9, 0x04ba0, 0x0a5b0, 0x15176, 0x052b0,
			0x0a930, 0x07954, 0x06aa0, 0x0ad50, 0x05b52, 0x04b60, 0x0a6e6, 0x0a4e0, 0x0d260, 0x0ea65,
			0x0d530, 0x05aa0, 0x076a3, 0x096d0, 0x04afb, 0x04ad0, 0x0a4d0, 0x1d0b6, 0x0d250, 0x0d520,
			0x0dd45, 0x0b5a0, 0x056d0, 0x055b2, 0x049b0, 0x0a577, 0x0a4b0, 0x0aa50, 0x1b255, 0x06d20,
			0x0ada0, 0x14b63, 0x09370, 0x049f8, 0x04970, 0x064b0, 0x168a6, 0x0ea50, 0x06b20, 0x1a6c4,
			0x0aae0, 0x092e0, 0x0d2e3, 0x0c960, 0x0d557, 0x0d4a0, 0x0da50, 0x05d55, 0x056a0, 0x0a6d0,
			0x055d4, 0x052d0, 0x0a9b8, 0x0a950, 0x0b4a0, 0x0b6a6, 0x0ad50, 0x055a0, 0x0aba4, 0x0a5b0,
			0x052b0, 0x0b273, 0x06930, 0x07337, 0x06aa0, 0x0ad50, 0x14b55, 0x04b60, 0x0a570, 0x054e4,
			0x0d160, 0x0e968, 0x0d520, 0x0daa0, 0x16aa6, 0x056d0, 0x04ae0, 0x0a9d4, 0x0a2d0, 0x0d150,
			0x0f252, 0x0d520
	};
	/** Festivals as month * 100 + day, in the order of R.array.lunar_festival; New Year's Eve is last. */
	private static final int[] LUNAR_FESTIVALS = {101, 115, 505, 707, 815, 909, 1208};
	/** In the order of R.array.gregorian_festival. */
	private static final int[] GREGORIAN_FESTIVALS = {101, 214, 308, 404, 501, 1010, 1225};

	private final Calendar mGregorian = Calendar.getInstance();
	/** 1-based lunar month and day; 0 before 1899's New Year. */
	private int mLunarMonth;
	private int mLunarDay;
	private boolean mLeap;
	private boolean mLastDayOfYear;

	public LunarCalendar(long millis) {
		mGregorian.setTimeInMillis(millis);
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.clear();
		utc.set(mGregorian.get(Calendar.YEAR), mGregorian.get(Calendar.MONTH), mGregorian.get(Calendar.DATE));
		int offset = (int) (utc.getTimeInMillis() / 86400000L) - FIRST_NEW_YEAR;
		for (int i = 0; i < LUNAR_INFO.length && offset >= 0; i++) {
			int info = LUNAR_INFO[i];
			int leapMonth = info & 0xf;
			for (int month = 1; month <= 12; month++) {
				for (int leap = 0; leap < 2; leap++) {
					if (leap == 1 && month != leapMonth) {
						continue;
					}
					int days = (info & (leap == 1 ? 0x10000 : 0x10000 >> month)) != 0 ? 30 : 29;
					if (offset < days) {
						mLunarMonth = month;
						mLunarDay = offset + 1;
						mLeap = leap == 1;
						mLastDayOfYear = month == 12 && offset == days - 1 && (leap == 1 || leapMonth != 12);
						return;
					}
					offset -= days;
				}
			}
		}
	}

	public static int getMinYear() {
		return MIN_YEAR;
	}

	public static int getMaxYear() {
		return MAX_YEAR;
	}

	/**
	 * Day of month of solar term n (1 = Minor Cold in early January ... 24 = Winter Solstice), which
	 * falls in month (n - 1) / 2 (0-based). Term n is where the sun reaches 285 + 15 (n - 1) degrees.
	 */
	public static int getSolarTerm(int year, int n) {
		double target = (285 + 15 * (n - 1)) % 360;
		Calendar c = Calendar.getInstance(CHINA);
		c.clear();
		c.set(year, (n - 1) / 2, n % 2 == 1 ? 6 : 21);
		double days = (c.getTimeInMillis() - J2000) / 86400000.0;
		for (int i = 0; i < 4; i++) {
			double diff = target - sunLongitude(days);
			diff -= 360 * Math.floor(diff / 360 + 0.5);
			days += diff * 365.2422 / 360;
		}
		c.setTimeInMillis(J2000 + Math.round(days * 86400000.0));
		return c.get(Calendar.DATE);
	}

	/** Apparent ecliptic longitude of the sun in degrees (Meeus, low accuracy: about 0.01 degree). */
	private static double sunLongitude(double days) {
		double t = days / 36525;
		double l0 = 280.46646 + 36000.76983 * t + 0.0003032 * t * t;
		double m = Math.toRadians(357.52911 + 35999.05029 * t - 0.0001537 * t * t);
		double c = (1.914602 - 0.004817 * t - 0.000014 * t * t) * Math.sin(m)
				+ (0.019993 - 0.000101 * t) * Math.sin(2 * m) + 0.000289 * Math.sin(3 * m);
		double omega = Math.toRadians(125.04 - 1934.136 * t);
		return l0 + c - 0.00569 - 0.00478 * Math.sin(omega);
	}

	public int getGregorianDate(int field) {
		return mGregorian.get(field);
	}

	public long getTimeInMillis() {
		return mGregorian.getTimeInMillis();
	}

	public boolean isToday() {
		Calendar now = Calendar.getInstance();
		return now.get(Calendar.YEAR) == mGregorian.get(Calendar.YEAR)
				&& now.get(Calendar.DAY_OF_YEAR) == mGregorian.get(Calendar.DAY_OF_YEAR);
	}

	/** Index for DateFormatter.getLunarFestivalName, or -1. Leap months hold no festival. */
	public int getLunarFestival() {
		if (mLastDayOfYear) {
			return LUNAR_FESTIVALS.length;
		}
		return mLeap ? -1 : indexOf(LUNAR_FESTIVALS, mLunarMonth * 100 + mLunarDay);
	}

	/** Index for DateFormatter.getGregorianFestivalName, or -1. */
	public int getGregorianFestival() {
		return indexOf(GREGORIAN_FESTIVALS, (mGregorian.get(Calendar.MONTH) + 1) * 100 + mGregorian.get(Calendar.DATE));
	}

	private static int indexOf(int[] days, int day) {
		for (int i = 0; i < days.length; i++) {
			if (days[i] == day) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Appends the lunar date, then the festival or (when showSolarTerms is set) the solar term of the
	 * day. Returns true for a festival; Tomb-Sweeping Day (term index 6) counts as one, as in the
	 * month grid.
	 */
	public boolean setLunar(Resources res, StringBuilder sb, boolean showSolarTerms) {
		if (mLunarMonth > 0) {
			String month = res.getStringArray(R.array.lunar_month)[mLunarMonth - 1];
			if (mLeap) {
				month = res.getString(R.string.lunar_leap_month, month);
			}
			sb.append(res.getString(R.string.lunar_date, month, mLunarDay));
		}
		DateFormatter formatter = new DateFormatter(res);
		int festival = getLunarFestival();
		CharSequence name = festival >= 0 ? formatter.getLunarFestivalName(festival) : null;
		if (festival < 0 && (festival = getGregorianFestival()) >= 0) {
			name = formatter.getGregorianFestivalName(festival);
		}
		if (name == null && showSolarTerms) {
			int term = mGregorian.get(Calendar.MONTH) * 2;
			int day = mGregorian.get(Calendar.DATE);
			int year = mGregorian.get(Calendar.YEAR);
			if (day == getSolarTerm(year, term + 2)) {
				term++;
			} else if (day != getSolarTerm(year, term + 1)) {
				term = -1;
			}
			if (term >= 0) {
				name = formatter.getSolarTermName(term);
				festival = term == 6 ? 0 : -1;
			}
		}
		if (name != null) {
			sb.append("  ").append(name);
		}
		return festival >= 0;
	}
}
