/*
 * Static date helpers for the calendar screens. They turn milliseconds into Time or text in a
 * chosen zone, work out month indexes and week numbers, and find the whole weeks that cover one
 * month for a grid. They also build colour lists from resources and pick a default event group.
 * getDbCalGroups borrows the shared database and always gives it back.
 */
package com.welrevia.appmail.utl;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.format.Time;

import com.welrevia.appmail.CalendarGroup;
import com.welrevia.appmail.Color;
import com.welrevia.appmail.DayOfMonthDrawable;
import com.welrevia.appmail.Event;
import com.welrevia.appmail.LunarCalendar;
import com.welrevia.appmail.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class CalendarUtils {
	private static String TAG = "CalendarUtils";

	public static final int DECLINED_EVENT_TEXT_ALPHA = 192;

	public static String getTimeZone(Context context) {
		return TimeZone.getDefault().getID();
	}

	public static String getTimeZone() {
		return TimeZone.getDefault().getID();
	}
	
	public static void updateSelectDate(Config config, long time){
		config.set(Config.Type.calendar_select_date, time);
	}

	public static class TimePair {
		public long monthStart;
		public long monthEnd;
	}

	/**
	 * 取得當前日期是第幾月
	 */
	public static int getTodayMonthIndex() {
		Calendar calendar = Calendar.getInstance();
		// Counts months from January of LunarCalendar.getMinYear(), with zero-based
		// Calendar.MONTH: two years after the minimum, in March (2), this gives 2*12+2 = 26.
		return (calendar.get(Calendar.YEAR) - LunarCalendar.getMinYear()) * 12 + calendar.get(Calendar.MONTH);
	}

	/**
	 * 取得當前日期或選取的日期是第幾月(Scrolling Calendar時使用)
	 */
	public static int getSelectedMonthIndex(int year, int month) {
		// month must be zero-based, as in Calendar.MONTH, for the result to match
		// getTodayMonthIndex.
		return (year - LunarCalendar.getMinYear()) * 12 + month;
	}

	/**
	 * 取得日期為一年中的第幾週
	 */
	public static int getWeekNumberFromTime(long milliTime, Context context) {
		Time time = new Time(getTimeZone(context));
		time.set(milliTime);

		// normalize(true) ignores daylight saving when it fixes the fields, so moving a day does
		// not shift the hour.
		time.normalize(true);
		int firstDayOfWeek = time.weekDay;
		// Time.getWeekNumber counts ISO weeks, which start on Monday, so a Sunday is moved one day
		// forward and counted with the following week.
		if (firstDayOfWeek == Time.SUNDAY) {
			time.monthDay++;
			time.normalize(true);
		} else {
			firstDayOfWeek -= Time.MONDAY;
		}
		return time.getWeekNumber();

	}

	/**
	 * 將Lunar的時間格式轉換成Android 原生時間格式
	 * 
	 * @param lunarCalendar
	 * @param timeZone
	 */
	public static Time transLunarCalendarToTime(LunarCalendar lunarCalendar, String timeZone) {
		Time time = new Time(timeZone);
		// Only the instant is copied; the fields are then worked out in timeZone, not in the zone
		// of the lunar object.
		time.set(lunarCalendar.getTimeInMillis());
		return time;
	}

	/**
	 * 設定Today Icon的日期
	 * 
	 * @param todayIcon
	 * @param context
	 * @param timeZone
	 */
	public static void setTodayIcon(LayerDrawable todayIcon, Context context, String timeZone) {
		DayOfMonthDrawable dayOfMonthIcon;
		Drawable d = todayIcon.findDrawableByLayerId(R.id.today_icon_day);
		// An existing DayOfMonthDrawable layer is reused; any other drawable in that layer is
		// replaced by a new one.
		if (d != null && d instanceof DayOfMonthDrawable) {
			dayOfMonthIcon = (DayOfMonthDrawable) d;
		} else {
			dayOfMonthIcon = new DayOfMonthDrawable(context);
		}

		Time t = new Time(timeZone);
		t.setToNow();
		t.normalize(false);

		dayOfMonthIcon.setDayOfMonth(t.monthDay);
		// mutate() lets this LayerDrawable change its layer without changing other drawables
		// loaded from the same resource.
		todayIcon.mutate();
		todayIcon.setDrawableByLayerId(R.id.today_icon_day, dayOfMonthIcon);
	}

	/**
	 * 判斷這個日期是否是今天
	 * 
	 * @param context
	 * @param time
	 */
	public static boolean isToday(Context context, Time time) {
		Time today = new Time(getTimeZone(context));
		// Today is taken in the default zone and compared field by field with time, so time is not
		// converted first.
		today.set(Calendar.getInstance().getTimeInMillis());

		return (time.year == today.year
				&& time.month == today.month
				&& time.monthDay == today.monthDay);
	}

	/**
	 * 判斷日期是否相同
	 * 
	 * @param time
	 * @param other
	 */
	public static boolean isSameDay(Time time, Time other) {
		return (time.year == other.year
				&& time.month == other.month
				&& time.monthDay == other.monthDay);
	}

	/**
	 * 取得當月第一天相隔的Millis和最後一天相隔的Millis
	 * 
	 * @param startMillis
	 * @param weekStartDay
	 */
	public static TimePair getMonthFirstDay(long startMillis, int weekStartDay) {
		TimePair result = new TimePair();

		// No zone is given, so startMillis is read in the device's default zone.
		Time startTime = new Time();
		startTime.set(startMillis);

		Calendar cal = new GregorianCalendar(startTime.year, startTime.month, 1);

		int firstDay = cal.get(Calendar.DAY_OF_WEEK);
		// weekStartDay is compared with Calendar.DAY_OF_WEEK, so 1 is Sunday. The result moves
		// back to the nearest weekStartDay on or before the 1st. Example: the 1st is a Wednesday
		// (4) and weeks start on Sunday (1), so offsetDays = 1-4+0 = -3.
		int offsetDays = 1 - cal.get(Calendar.DAY_OF_WEEK) + (weekStartDay <= firstDay ? weekStartDay - 1 : weekStartDay - 1 - 7);
		cal.add(Calendar.DAY_OF_MONTH, offsetDays);
		result.monthStart = cal.getTimeInMillis();

		// Continuing the example for a 31-day month: 31+3 = 34 days, ceil(34/7) = 5 weeks, so
		// monthEnd is 35 days after monthStart, at the start of the day after the grid's last day.
		int nowMonthDay = getWeeksNum(offsetDays, startTime.year, startTime.month) * 7;
		cal.add(Calendar.DAY_OF_MONTH, nowMonthDay);
		result.monthEnd = cal.getTimeInMillis();

		return result;
	}

	private static int getWeeksNum(int startDays, int year, int month) {
		int totalMonthDay = new GregorianCalendar(year, month, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
		// startDays is zero or negative here, so its absolute value adds the days shown before the
		// 1st.
		totalMonthDay += Math.abs(startDays);
		return (int) Math.ceil(totalMonthDay / 7.0d);
	}

	/**
	 * 取得設定中的twTimeZone字串
	 */
	public static String getUTCString(float utcNum) {
		StringBuilder sb = new StringBuilder();
		sb.append("(UTC");
		if (utcNum >= 0) {
			sb.append("+");
		} else {
			sb.append("-");
		}
		// The sign is written first, then the absolute value is split into hours and minutes: 5.5
		// gives "(UTC+05:30)" and -3.75 gives "(UTC-03:45)".
		utcNum = Math.abs(utcNum);
		sb.append(String.format("%02d", (int) utcNum));
		sb.append(":");
		float min = utcNum % 1;
		sb.append(String.format("%02d", (int) (min * 60)));
		sb.append(")");
		return sb.toString();
	}

	/**
	 * 取得日期時間字串
	 * 
	 * @param millis
	 * @param timeZone
	 */
	public static String getDateString(long millis, String timeZone) {
		TimeZone tmz = TimeZone.getTimeZone(timeZone);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		dateFormat.setTimeZone(tmz);
		return dateFormat.format(new Date(millis));
	}

	/**
	 * 取得DB的行事曆群組資料
	 * 
	 * @param context
	 * @param mailId
	 * @param owner
	 */
	public static Map<Long, CalendarGroup> getDbCalGroups(Context context, long mailId, String owner) {
		try {
			// The return value is worked out before the finally block runs, and closeDb runs even
			// if the query throws. This keeps the connection count in BaseApp balanced.
			return BaseApp.getInstance(context).getCalendarGroups(mailId, owner);
		} finally {
			BaseApp.closeDb();
		}
	}

	/**
	 * 取的color的list
	 * 
	 * @param resources
	 */
	public static List<Color> getColorList(Resources resources) {
		List<Color> colorList = new ArrayList<Color>();
		String[] colorName = resources.getStringArray(R.array.color_name);
		String[] colorArray = resources.getStringArray(R.array.color);
		// The two arrays are read in parallel by the index of color_name, so the color array must
		// be at least as long.
		for (int i = 0; i < colorName.length; i++) {
			Color color = new Color();
			color.name = colorName[i];
			color.color = colorArray[i];
			colorList.add(color);
		}
		return colorList;
	}

	/**
	 * 取得使用優先群組
	 * 
	 * @param config
	 * @param eventList
	 */
	public static long getMostUsedGroupId(Config config, List<Event> eventList) {
		// A nonzero saved last group wins at once; the event counting below runs only when none is
		// stored.
		Long groupId = config.get(Config.Type.calendar_last_groupid, 0L); // 使用上次最後一個群組
		if (groupId != 0) {
			return groupId;
		}
		
		Map<Long, Integer> groupMap = new HashMap<Long, Integer>();
		Integer tmp = null;
		for (Event e : eventList) {
			// Only events whose owner equals the configured email are counted.
			if (!config.getEmail().equals(e.getOwner())) {
				continue;
			}
			groupId = e.getGroupId();
			tmp = groupMap.get(groupId);
			if (tmp == null) {
				groupMap.put(groupId, 1);
			} else {
				groupMap.put(groupId, tmp + 1);
			}
		}
		int max = 0;
		groupId = 0l;
		for (Map.Entry<Long, Integer> entry : groupMap.entrySet()) {
			int value = entry.getValue();
			// A strict > keeps the first group to reach the top count in HashMap order, so ties
			// have no set winner. With no matching events the result is 0.
			if (value > max) {
				max = value;
				groupId = entry.getKey();
			}
		}
		return groupId;
	}

	/**
	 * Filled once by getStatusColorListInstance and then shared by every caller.
	 */
	private static List<Integer> statusColorList;

	public static synchronized List<Integer> getStatusColorListInstance(Resources res) {
		// The list is built once from the first Resources passed in, and its index order
		// (available, tentative, busy, not in office, shelve, custom) follows CalendarStatus codes 0..5.
		if (statusColorList == null) {
			statusColorList = new ArrayList<Integer>();
			statusColorList.add(res.getColor(R.color.calendar_availability_available));
			statusColorList.add(res.getColor(R.color.calendar_availability_tentative));
			statusColorList.add(res.getColor(R.color.calendar_availability_Busy));
			statusColorList.add(res.getColor(R.color.calendar_availability_notinoffice));
			statusColorList.add(res.getColor(R.color.calendar_availability_shelve));
			statusColorList.add(res.getColor(R.color.calendar_availability_custom));
		}
		return statusColorList;
	}

	/**
	 * 取得weekday是否為星期六
	 *
	 * @param weekDay
	 */
	public static boolean isSaturday(int weekDay, int weekStart) {
		// Returns true only for the pairs (Sunday start, Saturday), (Monday start, Friday) and
		// (Saturday start, Sunday); any other weekStart gives false.
		return (weekStart == Time.SUNDAY && weekDay == Time.SATURDAY) || (weekStart == Time.MONDAY && weekDay == Time.FRIDAY)
				|| (weekStart == Time.SATURDAY && weekDay == Time.SUNDAY);
	}

	/**
	 * 取得weekday是否為星期日
	 * 
	 * @param weekDay
	 */
	public static boolean isSunday(int weekDay, int weekStart) {
		// Returns true only for the pairs (Sunday start, Sunday), (Monday start, Saturday) and
		// (Saturday start, Monday); any other weekStart gives false.
		return (weekStart == Time.SUNDAY && weekDay == Time.SUNDAY) || (weekStart == Time.MONDAY && weekDay == Time.SATURDAY)
				|| (weekStart == Time.SATURDAY && weekDay == Time.MONDAY);
	}
}
