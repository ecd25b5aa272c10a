/*
 * Draws one month as a grid of day cells under a row of weekday names. It can add a week-number
 * column, festival or solar-term text taken from LunarCalendar, and a strip of colored bars for
 * the events touching each day. The constructor derives the year and month from a month index and
 * calls init(), which fixes the grid's first day, its week count and the cell maps; onSizeChanged
 * then supplies the sizes that onDraw needs. Events arrive through the LoadCalendarAsyncTask
 * callbacks or reloadsEventsFromMem. A tap selects a cell and hands that day's events to the
 * CalendarController, and a long press also opens a create popup.
 */
package com.welrevia.appmail.view;

import android.app.Activity;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.welrevia.appmail.CalendarCreatePopup;
import com.welrevia.appmail.CalendarGroup;
import com.welrevia.appmail.DateFormatter;
import com.welrevia.appmail.Event;
import com.welrevia.appmail.LunarCalendar;
import com.welrevia.appmail.R;
import com.welrevia.appmail.activity.CalendarView;
import com.welrevia.appmail.asyncTask.LoadCalendarAsyncTask;
import com.welrevia.appmail.controller.CalendarController;
import com.welrevia.appmail.utl.CalendarUtils;
import com.welrevia.appmail.utl.Config;
import com.welrevia.appmail.utl.Utility;
import com.belrodor.api.shared.calendar.CalendarData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the EventLoadedTask listener of the LoadCalendarAsyncTask it starts, so loaded events
 * come back through onProgress and the final result through onPostExecute.
 */
public class CalendarMonthView extends View implements LoadCalendarAsyncTask.EventLoadedTask {
    private String TAG = "CalendarMonthView";

    private Activity mActivity;
    private Fragment mFragment;
    private Config mConfig;
    private long lMailId;
    /**
     * Months counted from January of LunarCalendar.getMinYear(). Index 13 gives the year after the
     * minimum and month 1, which is February, because months here are zero-based as in
     * GregorianCalendar.
     */
    private int mMonthIndex;
    private CalendarController mController;
    private String locale;

    private final Rect mRect;
    private final Paint mPaint;
    /**
     * Grid index to cell, where index = row * 7 + column; filled by initCellMap and read when
     * drawing and selecting.
     */
    private final Map<Integer, CalendarMonthCell> mCellMap;
    /**
     * Reverse lookup from a cell's start time in millis to its grid index, used to find a date's
     * cell again after a rebuild or from setSelectedDay.
     */
    private final Map<Long, Integer> mCellPositionMap;
    /**
     * Events for the whole grid range; every cell filters this one list by time when it is drawn
     * or selected.
     */
    private List<Event> aEventList = new ArrayList<Event>();

    private int mCellHeight; // Height of a day cell
    private int mViewWidth; // Width of this View
    private int mViewHeight; // Height of this View
    /**
     * Rows in the grid, from 4 to 6; set by init() and used as the divisor for the cell height.
     */
    private int mMaxWeeks;
    /**
     * Weekday of the first column in Calendar.DAY_OF_WEEK numbering, 1 for Sunday through 7 for
     * Saturday.
     */
    private int mWeekdayStart = 0;
    private static int CELL_ALLDAY_GAP = 2;

    //天
    private String[] dayNames;
    private Time mSelectedDate;
    private final GestureDetector mGestureDetector;
    /**
     * Grid index of the selected cell, or -1 when nothing is selected.
     */
    private int mSelectionPositon = -1;
    private int year, month;

    /**
     * Days of month of the displayed month's two solar terms, and the columns where Saturday and
     * Sunday fall for the current first weekday.
     */
    private int solarTerm1, solarTerm2, saturdayIndex, sundayIndex;
    /**
     * Midnight of the grid's first cell; each cell's date is built by adding calendar days to it.
     */
    public long firstDayMillis;
    /**
     * Midnight after the last cell, so the grid covers firstDayMillis up to but not including this
     * time.
     */
    public long lastDayMillis;
    private DateFormatter fomatter;

    //周
    private boolean bShowWeekIndex = false;

    private int mCalendarEventImageColor, mCalendarDateBannerFestivalBgColor,
            mCalendarDateBannerFestivalTextColor, mCalendarDateBannerTextColor,
            mCalendarBannerBgColor, mCalendarNormalTextColor,
            mCalendarOutRangeTextColor, mCalendarFestivalTextColor,
            mCalendarSolarTermTextColor, mCalendarLightTextColor,
            mCalendarHolidayHeaderTextColor, mCalendarHolidayTextColor,
            mCalendarGridLineInnerVerticalColor, mCalendarGridLineInnerHorizontalColor,
            mCalendarNormalBgColor, mCalendarOutRangeBgColor, mCalendarTodayTextColor,
            mCalendarTodayBgColor, mCalendarSelectedBgColor, mCalendarSelectedTillBgColor;


    private static float WEEK_INDEX_LEFT_MARGIN = 3;

    private static int WEEKS_WIDTH = 20;
    private int mWeeksAreaWidth;

    //天 線
    private static int GRID_LINE_INNER_WIDTH = 1;
    private static int DAY_HEADER_HEIGHT = 20;
    private static float DAY_HEADER_FONT_SIZE = 12;
    private static int DAY_HEADER_BOTTOM_MARGIN = 5;
    private static int DAY_HEADER_RIGHT_MARGIN = 4;

    //天文字
    private static float DATE_TEXT_SIZE = 18;
    private static int DATE_TEXT_RIGHT_MARGIN = 3;
    private static int WEEK_DAYS = 7;
    private static float FESTIVAL_TEXT_SIZE = 12;

    //天圖
    private static int EVENT_IMAGE_SIZE = 5;
    private static int EVENT_IMAGE_MARGIN = 3;
    /**
     * Shared display density; 0 means the static sizes above have not been scaled yet in this
     * process.
     */
    private static float mScale = 0;

    /**
     * Height of the header font's ascent, used to place week numbers below the header.
     */
    private int mWeekIndexTextHeight;

    /**
     * 0 shows every event, 1 shows only events owned by the configured email, 2 shows none.
     */
    private int mShowWhoseEvent = 0;
    private boolean useStatusColor;
    private LoadCalendarAsyncTask receiveCalendarTask;

    /**
     * init() runs before the view has a size, so the cell height it computes is only replaced with
     * a usable value by onSizeChanged.
     */
    public CalendarMonthView(Config config, Activity activity, Fragment fragment, CalendarController controller, long lMailId, int monthIndex, boolean showWeekIndex, int weekdayStart) {
        super(activity);
        mRect = new Rect();
        mPaint = new Paint();
        mCellMap = new HashMap<Integer, CalendarMonthCell>();
        mCellPositionMap = new HashMap<Long, Integer>();
        this.mConfig = config;
        mActivity = activity;
        mFragment = fragment;
        this.lMailId = lMailId;
        mMonthIndex = monthIndex;
        mController = controller;
        mWeekdayStart = weekdayStart;
        bShowWeekIndex = showWeekIndex;
        Resources r = mActivity.getResources();
        locale = r.getConfiguration().locale.getCountry();
        mSelectedDate = new Time(CalendarUtils.getTimeZone(config.context));
        mGestureDetector = new GestureDetector(config.context, new CalendarGestureListener());
        year = LunarCalendar.getMinYear() + monthIndex / 12;
        month = monthIndex % 12;
        fomatter = new DateFormatter(r);

        init();

        mCalendarEventImageColor = r.getColor(R.color.calendar_event_image);
        mCalendarDateBannerFestivalBgColor = r.getColor(R.color.calendar_date_banner_festival_bg_color);
        mCalendarDateBannerFestivalTextColor = r.getColor(R.color.calendar_date_banner_festival_text_color);
        mCalendarDateBannerTextColor = r.getColor(R.color.calendar_date_banner_text_color);
        mCalendarBannerBgColor = r.getColor(R.color.calendar_banner_bg_color);
        mCalendarNormalTextColor = r.getColor(R.color.calendar_normal_gregorian);
        mCalendarOutRangeTextColor = r.getColor(R.color.calendar_outrange_text);
        mCalendarFestivalTextColor = r.getColor(R.color.calendar_festival_text);

        mCalendarSolarTermTextColor = r.getColor(R.color.calendar_solar_term_text);
        mCalendarLightTextColor = r.getColor(R.color.calendar_light_text);
        mCalendarHolidayHeaderTextColor = r.getColor(R.color.calendar_holiday_header_text);
        mCalendarHolidayTextColor = r.getColor(R.color.calendar_holiday_text);
        mCalendarGridLineInnerVerticalColor = r.getColor(R.color.calendar_grid_line_inner_vertical_color);
        mCalendarGridLineInnerHorizontalColor = r.getColor(R.color.calendar_grid_line_inner_horizontal_color);
        mCalendarNormalBgColor = r.getColor(R.color.calendar_future_bg_color);
        mCalendarOutRangeBgColor = r.getColor(R.color.calendar_outrange_bg_color);
        mCalendarTodayTextColor = r.getColor(R.color.calendar_today_text_color);
        mCalendarTodayBgColor = r.getColor(R.color.calendar_today_bg_color);
        mCalendarSelectedBgColor = r.getColor(R.color.calendar_selected_bg_color);
        mCalendarSelectedTillBgColor = r.getColor(R.color.calendar_selected_till_bg_color);
        // The static sizes are scaled only while mScale is still 0, so the first view created
        // scales them once and later views reuse the results. Int sizes keep only the whole part:
        // with a density of 1.5, EVENT_IMAGE_SIZE 5 becomes 7.
        if (mScale == 0) {
            mScale = r.getDisplayMetrics().density;
            if (mScale != 1) {
                EVENT_IMAGE_MARGIN *= mScale;
                EVENT_IMAGE_SIZE *= mScale;
                DAY_HEADER_RIGHT_MARGIN *= mScale;
                GRID_LINE_INNER_WIDTH *= mScale;
                DAY_HEADER_FONT_SIZE *= mScale;
                DAY_HEADER_BOTTOM_MARGIN *= mScale;
                DAY_HEADER_HEIGHT *= mScale;
                DATE_TEXT_RIGHT_MARGIN *= mScale;
                DATE_TEXT_SIZE *= mScale;
                FESTIVAL_TEXT_SIZE *= mScale;
                WEEK_INDEX_LEFT_MARGIN *= mScale;
                WEEKS_WIDTH *= mScale;
                CELL_ALLDAY_GAP *= mScale;
            }
        }
        // The week-number column takes width only when shown; every x position in the drawing code
        // is offset by this width.
        mWeeksAreaWidth = bShowWeekIndex ? WEEKS_WIDTH : 0;

        Paint paint = new Paint();
        paint.setTextSize(DAY_HEADER_FONT_SIZE);
        // ascent() is negative above the baseline, so its absolute value gives the text height
        // above the baseline.
        mWeekIndexTextHeight = (int) Math.abs(paint.ascent());
    }

    /**
     * Rebuilds every date-dependent field for the current year, month and mWeekdayStart; it runs
     * from the constructor and again whenever the first weekday changes.
     */
    private void init() {
        GregorianCalendar calendar = new GregorianCalendar(year, month, 1);
        int firstDay = calendar.get(Calendar.DAY_OF_WEEK);
        int deltaDay = 1 - firstDay; //確定上一個月信息的天數  左移一個格子
        // deltaDay ends between -6 and 0. It equals mWeekdayStart - firstDay, less 7 when that is
        // positive. For a month starting on Wednesday (4), a Sunday start gives -3, a Monday start
        // -2, and a Thursday start (5) gives -6, the Thursday before.
        deltaDay += (mWeekdayStart <= firstDay) ? (mWeekdayStart - 1) : (mWeekdayStart - 1 - WEEK_DAYS);
        calendar.add(GregorianCalendar.DATE, deltaDay);
        // firstDayMillis must be read here, before the calendar is moved again to the end of the
        // grid.
        mMaxWeeks = getWeeksNum(deltaDay);
        firstDayMillis = calendar.getTimeInMillis();
        // Stepping by calendar days lands on the midnight after the last cell, even across a clock
        // change.
        calendar.add(GregorianCalendar.DATE, mMaxWeeks * WEEK_DAYS);
        lastDayMillis = calendar.getTimeInMillis();
        solarTerm1 = LunarCalendar.getSolarTerm(year, month * 2 + 1);
        solarTerm2 = LunarCalendar.getSolarTerm(year, month * 2 + 2);
        // With a Sunday start (1), Saturday is column 6 and Sunday column 0; with a Monday start
        // (2), they are columns 5 and 6.
        this.saturdayIndex = (WEEK_DAYS - mWeekdayStart) % WEEK_DAYS;
        this.sundayIndex = (WEEK_DAYS - mWeekdayStart + 1) % WEEK_DAYS;
        initWeekdayNames(mWeekdayStart);
        initCellMap();
        // mViewHeight is still 0 on the first call, so onSizeChanged sets the real value at the
        // first layout; later calls reuse the known height.
        mCellHeight = (mViewHeight - DAY_HEADER_HEIGHT) / mMaxWeeks;
    }

    /**
     * Counts the rows needed for the month's days plus the leading days before the 1st. A 31-day
     * month with 3 leading days needs ceil(34 / 7) = 5 rows, a 30-day month with 6 needs 6, and a
     * 28-day month starting in the first column needs 4.
     */
    public int getWeeksNum(int deltaDay) {
        Calendar calendar = new GregorianCalendar(year, month, 1);
        int weeks = calendar.getActualMaximum(Calendar.DATE) + Math.abs(deltaDay);
        return (int) Math.ceil(weeks / ((double) WEEK_DAYS));
    }

    /**
     * Labels column i with weekday (start + i) % 7, so a start of 7 wraps to 0, which getWeekday
     * maps to Saturday just like 7.
     */
    private void initWeekdayNames(int weekday) {
        dayNames = new String[WEEK_DAYS];
        for (int i = 0; i < WEEK_DAYS; i++) {
            dayNames[i] = getWeekday(weekday % WEEK_DAYS);
            ++weekday;
        }
    }

    /**
     * Only changes the width; nothing is redrawn here, so the change shows on the next draw.
     */
    public void setShowWeekIndex(boolean show) {
        bShowWeekIndex = show;
        mWeeksAreaWidth = show ? WEEKS_WIDTH : 0;
    }

    /**
     * Captures the selected cell before init() rebuilds the grid, because the same index usually
     * points at a different date afterwards.
     */
    public void setFirstWeekday(int weekday) {
        CalendarMonthCell selected = mCellMap.get(mSelectionPositon);
        mWeekdayStart = weekday;
        init();
        // the selected date keeps its selection in the new grid
        if (selected != null) {
            // Looking the date up by its millis keeps the same day selected when its row and
            // column move; if the day left the grid, the selection becomes -1.
            Integer position = mCellPositionMap.get(selected.date.getTimeInMillis());
            mSelectionPositon = (position != null) ? position : -1;
        }
    }

    public void setShowWhoseEvent(int event) {
        mShowWhoseEvent = event;
    }

    /**
     * Cells are built in index order so that both maps describe the same grid.
     */
    private void initCellMap() {
        CalendarMonthCell cell;
        // a rebuilt grid keeps no dates of the one before
        mCellPositionMap.clear();
        for (int i = 0; i < mMaxWeeks; i++) {
            for (int j = 0; j < WEEK_DAYS; j++) {
                int index = i * WEEK_DAYS + j;
                cell = buildDateInfo(index);
                mCellMap.put(index, cell);
                mCellPositionMap.put(cell.date.getTimeInMillis(), index);
            }
        }
    }

    /**
     * Loads events for exactly the grid range on the shared executor; results arrive via
     * onProgress and onPostExecute. Only the last task started is kept for stopLoads.
     */
    public void reloadsEvents(boolean isInit) {
        receiveCalendarTask = new LoadCalendarAsyncTask(this, mConfig, lMailId, firstDayMillis, lastDayMillis, false, isInit);
        receiveCalendarTask.executeOnExecutor(Utility.getExecutor());
    }

    /**
     * Applies one change to the loaded list without a reload. A delete removes the first event
     * with the same id; anything else replaces that event or appends it, then re-sorts. Afterwards
     * the view redraws and pushes the selected day's list again.
     */
    public void reloadsEventsFromMem(Event event, boolean isDelete) {
        if (event == null) {
            return;
        }
        if (isDelete) {
            for (Event e : aEventList) {
                if (e.getId().equals(event.getId())) {
                    // Leaving the loop right after the removal keeps the for-each iterator from
                    // advancing over a changed list, which would throw
                    // ConcurrentModificationException.
                    aEventList.remove(e);
                    break;
                }
            }
        } else {
            Event removedEvent = null;
            for (Event e : aEventList) {
                if (e.getId().equals(event.getId())) {
                    removedEvent = e;
                    break;
                }
            }
            if (removedEvent == null) {
                aEventList.add(event);
            } else {
                aEventList.remove(removedEvent);
                aEventList.add(event);
            }
            Utility.sortEvent(aEventList);
        }
        invalidate();
        updateMonthList();
    }

    /**
     * Cancels the last started load with interruption allowed; a null reference means none was
     * started or it was already stopped.
     */
    public void stopLoads() {
        if (receiveCalendarTask != null) {
            receiveCalendarTask.cancel(true);
            receiveCalendarTask = null;
        }
    }

    /**
     * Always returns true so this view keeps receiving the rest of each gesture; the
     * GestureDetector turns the stream into the tap and long-press calls below.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        Log.e(TAG, action + " ev.getPointerCount() = " + event.getPointerCount());
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Maps Calendar.DAY_OF_WEEK numbers 1 to 6 to Sunday through Friday; every other value,
     * including 0 and 7, gives Saturday.
     */
    private String getWeekday(int weekday) {
        Resources r = mActivity.getResources();
        switch (weekday) {
            case 1:
                return r.getString(R.string.calendar_sunday);
            case 2:
                return r.getString(R.string.calendar_monday);
            case 3:
                return r.getString(R.string.calendar_tuesday);
            case 4:
                return r.getString(R.string.calendar_wednesday);
            case 5:
                return r.getString(R.string.calendar_thursday);
            case 6:
                return r.getString(R.string.calendar_friday);
            default:
                return r.getString(R.string.calendar_saturday);
        }
    }

    /**
     * Draws in layers: cells first, grid lines over them, then the week-number column, and last
     * the weekday header on top. The status-color setting is stored as text and read on each draw,
     * so "1" takes effect on the next redraw.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        useStatusColor = Integer.parseInt(mConfig.get(Config.Type.showColor, "0")) == 1;
        Paint p = mPaint;
        Rect r = mRect;

        drawDays(r, canvas, p);

        drawGridBackground(r, canvas, p);

        if (bShowWeekIndex) {
            drawWeekIndex(r, canvas, p);
        }

        drawDayHeaderLoop(r, canvas, p);
    }

    /**
     * Fills the whole left column, then writes one week number per row, taken from the row's first
     * cell.
     */
    private void drawWeekIndex(Rect r, Canvas canvas, Paint p) {
        // The numbers are vertically centered in each cell area
        int y = DAY_HEADER_HEIGHT + mWeekIndexTextHeight + mCellHeight / 2;
        p.setColor(mCalendarBannerBgColor);
        r.top = 0;
        r.bottom = mViewHeight;
        r.left = 0;
        r.right = mWeeksAreaWidth;
        p.setStyle(Style.FILL);
        canvas.drawRect(r, p);
        p.setTextAlign(Paint.Align.LEFT);
        p.setTextSize(DAY_HEADER_FONT_SIZE);
        p.setTypeface(Typeface.DEFAULT);
        p.setColor(mCalendarDateBannerTextColor);

        for (int i = 0; i < mMaxWeeks; i++) {
            CalendarMonthCell cell = mCellMap.get(i * WEEK_DAYS);
            String weekNum = buildWeekNum(cell.date.getTimeInMillis());
            // A single digit gets a leading space so one- and two-digit week numbers line up.
            canvas.drawText(weekNum.length() == 1 ? " " + weekNum : weekNum, WEEK_INDEX_LEFT_MARGIN, y, p);
            y += mCellHeight;
        }
    }

    private String buildWeekNum(long time) {
        return String.valueOf(CalendarUtils.getWeekNumberFromTime(time, mActivity));
    }

    /**
     * Each header cell is one grid-line width wider than its column, so neighbors overlap and
     * integer rounding leaves no gaps.
     */
    private void drawDayHeaderLoop(Rect r, Canvas canvas, Paint p) {
        p.setAntiAlias(true);
        p.setTextAlign(Paint.Align.CENTER);
        // Fills the header corner above the week-number column in the banner color.
        if (bShowWeekIndex) {
            r.top = 0;
            r.bottom = DAY_HEADER_HEIGHT;
            r.left = 0;
            r.right = mWeeksAreaWidth + GRID_LINE_INNER_WIDTH;
            p.setColor(mCalendarBannerBgColor);
            p.setStyle(Style.FILL);
            canvas.drawRect(r, p);
        }

        for (int i = 0; i < WEEK_DAYS; i++) {
            int color = mCalendarDateBannerTextColor;
            int bgColor = mCalendarBannerBgColor;
            // The Sunday column gets both the festival text and background colors; Saturday
            // changes only the text color.
            if (i == sundayIndex) {
                color = mCalendarDateBannerFestivalTextColor;
                bgColor = mCalendarDateBannerFestivalBgColor;
            }
            if (i == saturdayIndex) {
                color = mCalendarHolidayHeaderTextColor;
            }
            int dayWidth = (mViewWidth - mWeeksAreaWidth) / WEEK_DAYS + GRID_LINE_INNER_WIDTH;
            int xTemp = computeDayLeftPosition(i);
            r.top = 0;
            r.bottom = DAY_HEADER_HEIGHT;
            r.left = xTemp;
            r.right = xTemp + dayWidth;
            p.setColor(bgColor);
            p.setStyle(Style.FILL);
            canvas.drawRect(r, p);
            p.setColor(color);
            int dX = xTemp + dayWidth / 2;
            int dY = DAY_HEADER_HEIGHT - DAY_HEADER_BOTTOM_MARGIN;
            drawDayHeader(dX, dY, r, dayNames[i], i, canvas, p);

        }
        // Resets the typeface on the shared paint so later draws don't inherit it.
        p.setTypeface(null);
    }

    private void drawDayHeader(int dX, int dY, Rect r, String weekday,
                               int dayOfWeek, Canvas canvas, Paint p) {
        p.setTextSize(DAY_HEADER_FONT_SIZE);
        p.setTypeface(Typeface.DEFAULT);
        canvas.drawText(weekday, dX, dY, p);
    }

    /**
     * Multiplies before dividing so rounding errors don't add up across columns. With 703 px and
     * no week column, column 1 starts at 100 and column 6 at 602, not 6 * 100.
     */
    private int computeDayLeftPosition(int day) {
        return day * (mViewWidth - mWeeksAreaWidth) / WEEK_DAYS + mWeeksAreaWidth;
    }

    /**
     * Rows step down by one cell height plus one grid line, starting at the bottom of the header.
     */
    private void drawDays(Rect r, Canvas canvas, Paint p) {
        float edgeY = DAY_HEADER_HEIGHT;
        float mHeightTem = mCellHeight + GRID_LINE_INNER_WIDTH;

        for (int i = 0; i < mMaxWeeks; i++) {
            for (int j = 0; j < WEEK_DAYS; j++) {
                int index = i * WEEK_DAYS + j;
                drawCell(r, canvas, p, computeDayLeftPosition(j), edgeY,
                        mCellMap.get(index), index);
            }
            edgeY += mHeightTem;
        }
    }

    /**
     * Text color is chosen in order: normal, weekend column, out-of-range, then selected or today,
     * with later rules winning. The method then draws the day number, optional festival or
     * solar-term text, and the event bars.
     */
    private void drawCell(Rect r, Canvas canvas, Paint p, float edgeX, float edgeY,
                          CalendarMonthCell cell, int index) {
        boolean isToday = cell.date.isToday();
        boolean isSelected = mSelectionPositon == index;
        int colWidth = (mViewWidth - mWeeksAreaWidth) / WEEK_DAYS;
        r.top = (int) edgeY;
        r.bottom = r.top + GRID_LINE_INNER_WIDTH + mCellHeight;
        // The fill starts one grid line to the right of the column edge so the vertical line drawn
        // later stays visible.
        r.left = computeDayLeftPosition(index % WEEK_DAYS) + GRID_LINE_INNER_WIDTH;
        r.right = r.left + colWidth;

        // Fill the cell background
        int backgroundColor = mCalendarNormalBgColor;
        int textColor = mCalendarNormalTextColor;

        // The Sunday column is widened by one pixel to the left and the Saturday column by one to
        // the right.
        if (index % WEEK_DAYS == sundayIndex) {
            r.left -= 1;
            textColor = mCalendarFestivalTextColor;
        } else if (index % WEEK_DAYS == saturdayIndex) {
            r.right += 1;
            textColor = mCalendarHolidayTextColor;
        }
        if (cell.isOutOfRange) {
            textColor = mCalendarOutRangeTextColor;
            backgroundColor = mCalendarOutRangeBgColor;
            // Days from the next or previous month still show the festival color on Sunday or on a
            // festival.
            if (index % WEEK_DAYS == sundayIndex || cell.isFestival) {
                textColor = mCalendarFestivalTextColor;
            }
        } else if (cell.isFestival) {
            textColor = mCalendarFestivalTextColor;
        }
        // Selected wins over today and gets a diagonal gradient from the selected color to the
        // till color. p and mPaint are the same object, so the shader set here is the one used by
        // the draw.
        if (isSelected) {
            textColor = mCalendarLightTextColor;
            LinearGradient linearGradient = new LinearGradient(r.left, r.top, r.right, r.bottom, mCalendarSelectedBgColor, mCalendarSelectedTillBgColor, Shader.TileMode.MIRROR);
            p.setShader(linearGradient);
            canvas.drawRect(r, mPaint);
            p.setShader(null);

        } else if (isToday) {
            textColor = mCalendarTodayTextColor;
            p.setColor(mCalendarTodayBgColor);
            canvas.drawRect(r, mPaint);
            p.setStyle(Style.STROKE);
            p.setColor(mCalendarTodayTextColor);
            canvas.drawRect(r.left, r.top, r.right + 1, r.bottom + 1, p);
            p.setStyle(Style.FILL);
        } else {
            p.setColor(backgroundColor);
            p.setStyle(Style.FILL);
            canvas.drawRect(r, p);
        }

        //公歷數字顏色
        p.setColor(textColor);
        // Draw day number text
        p.setTextSize(DATE_TEXT_SIZE);
        p.setTextAlign(Paint.Align.RIGHT);

        // Right-aligned near the column's right edge. The baseline sits a full text height plus
        // EVENT_IMAGE_MARGIN below the cell top, under the strip where event bars go.
        canvas.drawText(cell.txtCellGregorian, edgeX + colWidth - DATE_TEXT_RIGHT_MARGIN, p.descent() + edgeY - p.ascent() + EVENT_IMAGE_MARGIN, p);
        p.measureText(cell.txtCellGregorian);
        // Phones whose configured country is US show no festival or solar-term text, only the
        // event bars.
        if ("US".equals(locale) && !Utility.isTablet(mActivity)) {
            drawEvents(r, canvas, p, edgeX, colWidth - EVENT_IMAGE_MARGIN * 2, edgeY, cell);
            return;
        }
        // Cells without a festival get text only for a solar term that is set to be shown
        if (!cell.isFestival && (!cell.isSolarTerm || !mConfig.get(Config.Type.showSolarTerms, false))) {
            drawEvents(r, canvas, p, edgeX, colWidth - EVENT_IMAGE_MARGIN * 2, edgeY, cell);
            return;
        }

        if (isSelected) {
            p.setColor(mCalendarLightTextColor);
        } else if (cell.isFestival) {
            p.setColor(mCalendarFestivalTextColor);
        } else {
            p.setColor(mCalendarSolarTermTextColor);
        }

        p.setTextSize(FESTIVAL_TEXT_SIZE);

        // Text wider than the column is split at spaces, one word per line, each line one ascent
        // lower, starting at 80% of the cell height.
        float festivalFront = p.measureText(cell.txtCellLunar);
        if (festivalFront > colWidth) {
            String[] passivalSplit = cell.txtCellLunar.split(" ");
            int lineOffset = 0;
            for (String s : passivalSplit) {
                p.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(s, edgeX + colWidth / 2, edgeY + lineOffset + mCellHeight * 0.8f, p);
                lineOffset += (int) Math.abs(p.ascent());
            }
        } else {
            p.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(cell.txtCellLunar, edgeX + colWidth / 2, edgeY + mCellHeight * 0.8f, p);
        }
        drawEvents(r, canvas, p, edgeX, colWidth - EVENT_IMAGE_MARGIN * 2, edgeY, cell);
    }

    /**
     * colWidth arrives already reduced by two margins. An event is kept unless it ends before the
     * cell's midnight or starts at or after the next one, so an event ending exactly at midnight
     * also counts for the following day.
     */
    private void drawEvents(Rect r, Canvas canvas, Paint p, float edgeX, float colWidth, float edgeY, CalendarMonthCell cell) {
        //colWidth減EVENT_IMAGE_MARGIN * 2才可以分兩邊
        if (aEventList.size() == 0 || mShowWhoseEvent == 2) {
            return;
        }
        long startMillis = cell.date.getTimeInMillis();
        // The day spans from the cell's midnight to the next one, 23 or 25 hours on a clock change.
        long endMillis = addDays(startMillis, 1);

        List<Event> cellEvents = new ArrayList<>();
        for (Event event : aEventList) {
            if (startMillis > event.endMillis || endMillis <= event.startMillis) {
                continue;
            }
            // Mode 1 keeps only events whose owner equals the configured email.
            if (mShowWhoseEvent == 1 && !mConfig.getEmail().equals(event.getOwner())) {
                continue;
            }
            cellEvents.add(event);
        }
        int cellX = (int) edgeX + EVENT_IMAGE_MARGIN;
        int cellY = (int) edgeY;
        drawCellDay(r, canvas, p, cellX, (int) colWidth, cellY + EVENT_IMAGE_MARGIN, cellY + EVENT_IMAGE_MARGIN + EVENT_IMAGE_SIZE, cellEvents);
    }

    /**
     * Draws up to 8 events as equal bars side by side in a strip from y to y2. With w = 90, a gap
     * of 2 and 3 events, each bar is (90 - 4) / 3 = 28 wide, starting at x, x + 30 and x + 60.
     */
    private void drawCellDay(Rect r, Canvas canvas, Paint p, int x, int w, int y, int y2, List<Event> cellEvents) {
        //w 單個單元的寬度
        int size = cellEvents.size();
        if (size == 0) {
            return;
        } else if (size > 8) {
            size = 8;
        }
        int barWidth = (w - ((size - 1) * CELL_ALLDAY_GAP)) / size;
        for (int j = 0; j < size; j++) {
            r.top = y;
            r.bottom = y2;
            r.left = x;
            r.right = x + barWidth;
            if (useStatusColor) {
                p.setColor(cellEvents.get(j).statusColor);
            } else {
                p.setColor(cellEvents.get(j).color);
            }
            p.setStyle(Style.FILL);
            canvas.drawRect(r, p);
            x += barWidth + CELL_ALLDAY_GAP;
        }
    }

    /**
     * Line endpoints are stored as groups of four floats (x0, y0, x1, y1). The array holds 10 +
     * mMaxWeeks lines, enough for both passes: with 6 weeks, 8 horizontal lines and at most 9
     * vertical lines fit in 16.
     */
    private void drawGridBackground(Rect r, Canvas canvas, Paint p) {
        Style savedStyle = p.getStyle();
        float[] lines = new float[(7 + 2 + mMaxWeeks + 1) * 4];
        float startX = bShowWeekIndex ? mWeeksAreaWidth : 0;
        float stopX = mViewWidth;
        float x = startX;
        int mCellHeightTem = mCellHeight + GRID_LINE_INNER_WIDTH;
        int colWidth = (mViewWidth - mWeeksAreaWidth) / WEEK_DAYS;
        float startY = DAY_HEADER_HEIGHT;
        float stopY = startY + (mCellHeightTem * mMaxWeeks);
        float y = startY;
        p.setColor(mCalendarGridLineInnerHorizontalColor);
        p.setStrokeWidth(GRID_LINE_INNER_WIDTH);
        // Anti-aliasing is off so one-pixel lines stay sharp; it is switched back on at the end.
        p.setAntiAlias(false);
        int i = 0;
        for (int c = 0; c <= mMaxWeeks; c++) {
            // The last row boundary is pulled up one line width above the view's bottom so it is
            // drawn inside the view; another line is then added at mViewHeight itself.
            if (c == mMaxWeeks) {
                y = mViewHeight - GRID_LINE_INNER_WIDTH;
            }
            lines[i++] = startX;
            lines[i++] = y;
            lines[i++] = stopX;
            lines[i++] = y;
            y += mCellHeightTem;
        }
        lines[i++] = startX;
        lines[i++] = mViewHeight;
        lines[i++] = stopX;
        lines[i++] = mViewHeight;
        canvas.drawLines(lines, 0, i, p);

        p.setColor(mCalendarGridLineInnerVerticalColor);
        i = 0;
        if (bShowWeekIndex) {
            lines[i++] = mWeeksAreaWidth;
            lines[i++] = startY;
            lines[i++] = mWeeksAreaWidth;
            lines[i++] = stopY;
        }
        for (int c = 0; c <= 6; c++) {
            x = computeDayLeftPosition(c);
            lines[i++] = x;
            lines[i++] = startY;
            lines[i++] = x;
            lines[i++] = stopY;
        }
        // A closing right-edge line is added only when the view is wider than it is tall.
        if (mViewHeight < mViewWidth) {
            lines[i++] = mViewWidth - GRID_LINE_INNER_WIDTH;
            lines[i++] = startY;
            lines[i++] = mViewWidth - GRID_LINE_INNER_WIDTH;
            lines[i++] = stopY;
        }
        canvas.drawLines(lines, 0, i, p);

        p.setStyle(savedStyle);
        p.setAntiAlias(true);
    }

    /** The time days calendar days after millis, which keeps midnight across a clock change. */
    private static long addDays(long millis, int days) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(millis);
        date.add(Calendar.DATE, days);
        return date.getTimeInMillis();
    }

    /**
     * Builds the cell for grid position pos: its date, the day-of-month text, whether it lies
     * outside the displayed month, and at most one label. The label is picked in order from lunar
     * festival, Gregorian festival, first solar term and second solar term.
     */
    public CalendarMonthCell buildDateInfo(int pos) {
        CalendarMonthCell cell = new CalendarMonthCell();
        // Cells step by calendar days from firstDayMillis, so each starts at its own midnight when a
        // day has 23 or 25 hours.
        LunarCalendar calendar = new LunarCalendar(addDays(firstDayMillis, pos));
        int day = calendar.getGregorianDate(Calendar.DATE);
        boolean isFestival = false;
        boolean isSolarTerm = false;
        String text = null;
        // Leading cells from the previous month and trailing cells from the next month
        boolean isOutOfRange = (pos < WEEK_DAYS && day > WEEK_DAYS) || (pos > WEEK_DAYS && day < pos - WEEK_DAYS - 6);
        String dayText = String.valueOf(day);
        int festivalId = calendar.getLunarFestival();
        if (festivalId >= 0) {
            text = fomatter.getLunarFestivalName(festivalId).toString();
            isFestival = true;
        } else if ((festivalId = calendar.getGregorianFestival()) >= 0) {
            text = fomatter.getGregorianFestivalName(festivalId).toString();
            isFestival = true;
        } else if (day == solarTerm1) {
            int termIndex = calendar.getGregorianDate(Calendar.MONTH) * 2;
            isSolarTerm = true;
            if (termIndex == 6) {
                isFestival = true;
            }
            text = fomatter.getSolarTermName(termIndex).toString();
            Log.i(TAG, "SolarTerm1 " + text);
        } else if (day == solarTerm2) {
            text = fomatter.getSolarTermName(calendar.getGregorianDate(Calendar.MONTH) * 2 + 1).toString();
            isSolarTerm = true;
            Log.i(TAG, "SolarTerm2 " + text);
        }
        cell.index = pos;
        cell.txtCellGregorian = dayText;
        cell.txtCellLunar = text;
        cell.date = calendar;
        cell.isFestival = isFestival;
        cell.isSolarTerm = isSolarTerm;
        cell.isOutOfRange = isOutOfRange;
        return cell;
    }

    /**
     * Holds what buildDateInfo works out for one grid position; txtCellLunar stays null when the
     * day has no festival or solar term.
     */
    public class CalendarMonthCell {
        /**
         * this cell's index
         */
        public int index;
        /**
         * Day of the month
         */
        public String txtCellGregorian;
        public String txtCellLunar;

        public LunarCalendar date;
        public List<CalendarData> eventList;

        public boolean isFestival;
        public boolean isSolarTerm;

        public boolean isOutOfRange;
    }

    /**
     * mMaxWeeks is at least 4, so the division is safe; the height excludes the weekday header.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        mViewWidth = width;
        mViewHeight = height;
        mCellHeight = (mViewHeight - DAY_HEADER_HEIGHT) / mMaxWeeks;
    }

    class CalendarGestureListener extends android.view.GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent ev) {
            Log.e(TAG, "GestureDetector.onSingleTapUp");
            doSingleTapUp(ev);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent ev) {
            Log.e(TAG, "GestureDetector.onLongPress");
            doLongPress(ev);
        }

        @Override
        public boolean onDown(MotionEvent ev) {
            Log.e(TAG, "GestureDetector.onDown");
            doDown(ev);
            return true;
        }
    }

    private void doSingleTapUp(MotionEvent ev) {
        setSelectionFromPosition((int) ev.getX(), (int) ev.getY());
    }

    private void doDown(MotionEvent ev) {
    }

    /**
     * A long press selects the cell first. Only when calendar groups exist for this account does
     * it open the create popup, placed at the cell's corner shifted down by the action bar height
     * and preset to the selected day and the most used group.
     */
    private void doLongPress(MotionEvent ev) {
        Location nextLocation = setSelectionFromPosition((int) ev.getX(), (int) ev.getY());
        if (nextLocation != null) {
            Map<Long, CalendarGroup> groups = CalendarUtils.getDbCalGroups(mActivity, lMailId, mConfig.getEmail());
            if (groups != null && groups.size() != 0) {
                int actionBarHeight = 0;
                TypedArray actionbarSizeTypedArray = getContext().getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
                actionBarHeight = (int) actionbarSizeTypedArray.getDimension(0, 0);
                actionbarSizeTypedArray.recycle();
                new CalendarCreatePopup(lMailId, mActivity, mFragment.getParentFragment(), mController, nextLocation.time.toMillis(false), true, CalendarUtils.getMostUsedGroupId(mConfig, aEventList)).show(this, nextLocation.x, (nextLocation.y + actionBarHeight), ((mViewWidth - mWeeksAreaWidth) / WEEK_DAYS - GRID_LINE_INNER_WIDTH * 4));
            }
        }
    }

    /**
     * Maps a touch point to a cell and selects it, returning the cell's top-left corner and date.
     * It returns null for a touch in the header or past the last row or column. Integer division
     * truncates toward zero, so a touch in the week-number column less than a cell width from the
     * grid counts as column 0.
     */
    private Location setSelectionFromPosition(int x, int y) {
        int cellTop = DAY_HEADER_HEIGHT;
        if (y < cellTop) {
            return null;
        }
        int cellWidth = (mViewWidth - mWeeksAreaWidth) / WEEK_DAYS;
        int colum = (x - mWeeksAreaWidth) / cellWidth;
        int row = (y - cellTop) / mCellHeight;

        Log.i(TAG, "position : " + row + ", " + colum);

        if (colum >= WEEK_DAYS || row >= mMaxWeeks) {
            return null;
        }
        Location nextLocation = new Location();
        Time time = setSelectedDayFromPosition(WEEK_DAYS * row + colum);
        if (mWeeksAreaWidth == 0) {
            // The popup's x is the column's left edge minus one grid line, or two when the week
            // column is shown. With a 100 px cell and no week column, column 2 gives 2 * 101 - 1 =
            // 201.
            nextLocation.x = mWeeksAreaWidth + colum * (cellWidth + GRID_LINE_INNER_WIDTH) - GRID_LINE_INNER_WIDTH;
        } else {
            nextLocation.x = mWeeksAreaWidth + colum * (cellWidth + GRID_LINE_INNER_WIDTH) - GRID_LINE_INNER_WIDTH * 1 - GRID_LINE_INNER_WIDTH;
        }
        nextLocation.y = DAY_HEADER_HEIGHT + row * (mCellHeight + GRID_LINE_INNER_WIDTH);
        nextLocation.time = time;
        return nextLocation;
    }

    class Location {
        Time time;
        int x;
        int y;
    }

    /**
     * Selects the cell, pushes its events to the controller and redraws, then stores the date
     * through CalendarUtils and updates the title. mSelectedDate is not changed here; only
     * setSelectedDay assigns it.
     */
    private Time setSelectedDayFromPosition(int pos) {
        mSelectionPositon = pos;
        updateMonthList(pos);
        invalidate();
        Time time = CalendarUtils.transLunarCalendarToTime(mCellMap.get(pos).date, CalendarUtils.getTimeZone(mActivity));
        CalendarUtils.updateSelectDate(mConfig, time.toMillis(false));
        mController.updateTitle(time, true);
        return time;
    }

    /**
     * day is a day of the displayed month, and month is zero-based to match Time.set. The cell is
     * found by its midnight millis, so nothing changes when that time matches no cell start.
     */
    public void setSelectedDay(int day) {
        Time time = new Time(CalendarUtils.getTimeZone(mActivity));
        time.set(day, month, year);
        Integer position = mCellPositionMap.get(time.toMillis(false));
        if (position != null) {
            mSelectedDate = time;
            this.mSelectionPositon = position;
            invalidate();
        }
    }

    public Time getSelectedDay() {
        return mSelectedDate;
    }

    /**
     * Refreshes the list for the current selection; with no selection (-1), the lookup finds no
     * cell and nothing is sent.
     */
    public void updateMonthList() {
        updateMonthList(mSelectionPositon);
    }

    /**
     * Sends the events overlapping the cell's day to the controller as UPDATE_MONTH_LIST. Here any
     * mode other than 0 keeps only the user's own events, and mode 2 sends an empty list.
     */
    private void updateMonthList(int position) {
        CalendarMonthCell monthCell = mCellMap.get(position);
        if (monthCell == null) {
            return;
        }
        CalendarController.EventInfo eventInfo = new CalendarController.EventInfo();
        eventInfo.startTime = new Time();
        eventInfo.startTime.set(monthCell.date.getTimeInMillis());
        // The start Time is set in the default zone, while tzStart carries the zone from
        // CalendarUtils.
        eventInfo.tzStart = CalendarUtils.getTimeZone(mActivity);

        List<Event> events = new ArrayList<>();

        long startMillis = monthCell.date.getTimeInMillis();
        long endMillis = addDays(startMillis, 1);

        if (mShowWhoseEvent != 2) {
            for (Event event : aEventList) {
                if (startMillis > event.endMillis || endMillis <= event.startMillis) {
                    continue;
                }
                if (mShowWhoseEvent != 0 && !mConfig.getEmail().equals(event.getOwner())) {
                    continue;
                }
                events.add(event);
            }
        }

        // All-day events come first, then events by ascending start time; equal keys compare as 0
        // and keep their order because Collections.sort is stable.
        Collections.sort(events, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                boolean amIAllDay = ((Event) lhs).isAllDay();
                boolean isAnotherAllDay = ((Event) rhs).isAllDay();
                long amIStartMillis = ((Event) lhs).startMillis;
                long isAnotherStartMillis = ((Event) rhs).startMillis;

                if (amIAllDay && !isAnotherAllDay) {
                    return -1;
                }
                if (isAnotherAllDay && !amIAllDay) {
                    return 1;
                }
                if (amIStartMillis < isAnotherStartMillis) {
                    return -1;
                }
                if (amIStartMillis > isAnotherStartMillis) {
                    return 1;
                }
                return 0;
            }
        });
        eventInfo.eventList = events;
        mController.fireEvent(CalendarController.EventType.UPDATE_MONTH_LIST, eventInfo);
    }

    //cancel update
    @Override
    public void onCancelled() {

    }

    /**
     * A null result keeps the current list. A non-null list becomes the one drawn from now on, and
     * only the visible month page pushes it on to the selected-day list.
     */
    @Override
    public void onProgress(List<Event> aEventList) {
        if (aEventList != null) {
            this.aEventList = aEventList;
        }
        loadList();
        invalidate();
    }

    //伺服器更新
    @Override
    public void onPostExecute(CalendarView.RemoteResult remoteResult) {
        if (!CalendarView.showUpdateMsg) {
            return;
        }
        int calendarPage = mConfig.get(Config.Type.calendar_month_page, -1);
        if (calendarPage == mMonthIndex) {
            //finish
            String res;
            if (CalendarView.RemoteResult.SUCCESS == remoteResult) {
                res = mActivity.getResources().getString(R.string.update_complete);
            } else if (!Utility.isNetworkConnected(mActivity)) {
                res = mActivity.getResources().getString(R.string.remote_error);
            } else {
                res = mActivity.getResources().getString(R.string.update_failed);
            }

            Toast.makeText(mActivity, res, Toast.LENGTH_SHORT).show();
            CalendarView.showUpdateMsg = false;
        }
    }

    /**
     * Pushes the selected-day list only when this view's month is the stored page; here a missing
     * setting falls back to 0.
     */
    private void loadList() {
        Integer calendarPage = mConfig.get(Config.Type.calendar_month_page, 0);
        if (calendarPage != null && calendarPage == mMonthIndex) {
            updateMonthList();
        }
    }
}
