/*
 * Hosts the main calendar screen, switching its main pane between month, week and day fragments
 * through an action-bar list spinner and menu actions. The selected date and the current view type
 * are kept in Config, which setMainPane and gotoDate both read and write. onCreate resets the date
 * to now and restores the last view type. CalendarController events connect the parts: GO_TO_DATE
 * moves the date, REFRESH reloads calendar groups through LoadGroupAsyncTask, and UPDATE_TITLE
 * passes the shown time to the spinner adapter. When a group load finishes, onPostExecute asks the
 * controller to refresh the current view.
 */
package com.welrevia.appmail.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.format.Time;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.DatePicker;
import android.widget.Toast;

import com.welrevia.appmail.CalendarGroup;
import com.welrevia.appmail.Color;
import com.welrevia.appmail.LoadGroupResult;
import com.welrevia.appmail.R;
import com.welrevia.appmail.adapter.CalendarViewAdapter;
import com.welrevia.appmail.asyncTask.ClearCalendarCacheAsyncTask;
import com.welrevia.appmail.asyncTask.LoadGroupAsyncTask;
import com.welrevia.appmail.controller.CalendarController;
import com.welrevia.appmail.controller.CalendarController.EventInfo;
import com.welrevia.appmail.controller.CalendarController.EventType;
import com.welrevia.appmail.fragments.CalendarDayFragment;
import com.welrevia.appmail.fragments.CalendarMonthFragment;
import com.welrevia.appmail.utl.BaseApp;
import com.welrevia.appmail.utl.CalendarUtils;
import com.welrevia.appmail.utl.CmdOper;
import com.welrevia.appmail.utl.Config;
import com.welrevia.appmail.utl.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class CalendarView extends FragmentActivity implements ActionBar.OnNavigationListener
        , CalendarController.EventHandler, LoadGroupAsyncTask.LoadGroupCallback {

    private static String TAG = "CalendarView";
    private LoadGroupAsyncTask loadGroupAsyncTask;
    /**
     * Zero means no mail id came with the intent; onCreate then looks one up from the configured
     * email.
     */
    private long lMailId = 0;
    /**
     * View type codes are 2 for day, 3 for week and 4 for month. The initial -1 is also the
     * default when no view type was saved, which falls through to month view.
     */
    private int mCurrentView = -1;
    private ActionBar mActionBar;
    private CalendarViewAdapter mActionBarMenuSpinnerAdapter;
    private CalendarController mController;
    private Fragment frag;
    private List<Color> mColorList; // 在onCreate()初始化一次，未來不再重新產生新值
    private Config mConfig;
    /**
     * Both flags are static, so other classes can read them without this instance. loadingGroup is
     * true from each loadGroup call until onPostExecute runs. showUpdateMsg is set only by a
     * manual refresh and cleared on each onCreate.
     */
    public static boolean showUpdateMsg = false;
    public static boolean loadingGroup = true;

    // 由目前顯示的 Fragment 實作，用來建立新事件
    public interface EventBuilder {
        void create();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        mConfig = new Config(this);
        mController = CalendarController.getInstance(this);
        // Each new activity starts on today's date, overwriting any date selected earlier.
        mConfig.set(Config.Type.calendar_select_date, System.currentTimeMillis());
        int viewId = mConfig.get(Config.Type.calendar_currentViewType, mCurrentView);
        lMailId = getIntent().getLongExtra("lMailId", 0);
        if(lMailId == 0){
            try {
                lMailId = BaseApp.getInstance(getApplicationContext()).getMailId(mConfig.getEmail());
            }finally {
                BaseApp.closeDb();
            }
        }

        // The colour list must exist before loadGroup runs, because it is handed to the task.
        initColorList();
        initActionBars(viewId);

        setContentView(R.layout.activity_calendar);
        CalendarView.showUpdateMsg = false;
        loadGroup(true);
        setListeners();

    }

    // 取紅色、橙色等顏色名稱與代碼值
    private void initColorList(){
        mColorList = new ArrayList<Color>();
        String[] arrColorName = getResources().getStringArray(R.array.color_name);
        String[] arrColorCode = getResources().getStringArray(R.array.color);
        // Names and codes are paired by index, so the two resource arrays must list colours in the
        // same order; the loop runs over the name array's length.
        for(int i = 0; i < arrColorName.length; ++i){
            Color cc = new Color();
            cc.name = arrColorName[i];
            cc.color = arrColorCode[i];
            mColorList.add(cc);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart(){
        super.onStart();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    // viewId: 2 = 日檢視, 3 = 週檢視, 其他 = 月檢視
    private void setMainPane(int viewId) {
        frag = null;
        // Falls back to the current time only when no date is stored.
        long timeInMillis = mConfig.get(Config.Type.calendar_select_date, Calendar.getInstance().getTimeInMillis());
        switch (viewId) {
            case 2:
                // The day and week views share CalendarDayFragment and differ only in the count
                // passed here, 1 versus 7.
                frag = CalendarDayFragment.newInstance(timeInMillis, 1);
                mActionBarMenuSpinnerAdapter.setMainView(2);
                mCurrentView = 2;
                break;

            // 初次進來週檢視會執行這行
            case 3:
                if (mActionBarMenuSpinnerAdapter != null) {
                    mActionBar.setSelectedNavigationItem(1);
                }

                frag = CalendarDayFragment.newInstance(timeInMillis, 7);
                mActionBarMenuSpinnerAdapter.setMainView(3);
                mCurrentView = 3;
                break;

            case 4:
            default:
                // The month view is built from the mail id; it does not take the selected date.
                frag = CalendarMonthFragment.newInstance(lMailId);
                mActionBarMenuSpinnerAdapter.setMainView(4);
                mCurrentView = 4;
                break;
        }

        // Storing the view type makes the next onCreate reopen this same view.
        mConfig.set(Config.Type.calendar_currentViewType, mCurrentView);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.calendarMainPane, frag);
        // commitAllowingStateLoss does not throw when called after the activity state is saved.
        // The pane change may then not survive a restore.
        ft.commitAllowingStateLoss();

        // Rebuilds the menu so that onCreateOptionsMenu sees the new mCurrentView.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // Spinner positions map to views as 0 month, 1 week and 2 day. Selecting the view already
        // shown does nothing.
        switch (itemPosition) {
            case 0:
                if (mCurrentView != 4) {
                    setMainPane(4);
                }
                break;
            case 1:
                if (mCurrentView != 3) {
                    if (mActionBarMenuSpinnerAdapter != null)
                        mActionBar.setSelectedNavigationItem(1);

                    setMainPane(3);
                }
                break;
            case 2:
                if (mCurrentView != 2) {
                    setMainPane(2);
                }
                break;
        }
        return false;
    }

    @Override
    protected void onDestroy(){
        // Nulling mConfig marks the activity as destroyed for onPostExecute, which checks it
        // before refreshing.
        mConfig = null;
        super.onDestroy();
    }

    private void initActionBars(int viewId) {
        long timeInMillis = mConfig.get(Config.Type.calendar_select_date, Calendar.getInstance().getTimeInMillis());
        mActionBarMenuSpinnerAdapter = new CalendarViewAdapter(this, viewId, true, timeInMillis);

        mActionBar = getActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setListNavigationCallbacks(mActionBarMenuSpinnerAdapter, this);
        // Uses the same positions as onNavigationItemSelected: week 3 goes to 1, day 2 goes to 2,
        // and anything else goes to month at 0.
        switch (viewId) {
            case 3:
                mActionBar.setSelectedNavigationItem(1);
                break;
            case 2:
                mActionBar.setSelectedNavigationItem(2);
                break;
            default:
                mActionBar.setSelectedNavigationItem(0);
                break;
        }
    }

    private void setListeners() {
        // UPDATE_TITLE is handled by this activity's own handleEvent, while the other two events
        // get anonymous handlers.
        mController.registerEventHandler(EventType.UPDATE_TITLE, this);
        mController.registerEventHandler(EventType.GO_TO_DATE, new CalendarController.EventHandler() {
            @Override
            public void handleEvent(CalendarController.EventInfo info) {
                gotoDate(info.selectedTime);
            }
        });

        mController.registerEventHandler(EventType.REFRESH, new CalendarController.EventHandler() {
            @Override
            public void handleEvent(CalendarController.EventInfo info) {
                loadGroup(info.reloadRemote);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_list_calendar, menu);

        // In day view the Today action moves into the overflow menu instead of the action bar.
        if (mCurrentView == 2) {
            menu.findItem(R.id.action_today).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add:
                if(CmdOper.isFirstLogin){
                    Utility.showToast_FirstLogin(this);
                    break;
                }

                // Adding an event needs at least one calendar group in the local database for this
                // account.
                Map<Long, CalendarGroup> groups = CalendarUtils.getDbCalGroups(CalendarView.this
                        , lMailId, mConfig.getEmail());
                if(groups == null || groups.size() == 0) {
                    // 判斷到行事曆群組為0時，則通知使用者尚無群組
                    Toast.makeText(CalendarView.this
                            , getResources().getString(R.string.no_calendar_group)
                            , Toast.LENGTH_LONG).show();
                    break;
                }

                // The shown fragment is cast to EventBuilder and creates the event itself.
                if (frag != null) {
                    ((EventBuilder) frag).create();
                }
                break;
            case R.id.action_bulletin:
                Intent intent = new Intent(this, BulletinBoard.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("lMailId", lMailId);
                startActivity(intent);
                break;
            case R.id.action_refresh:
                if(CmdOper.isFirstLogin){
                    Utility.showToast_FirstLogin(this);
                    break;
                }

                // The refresh goes through the controller, so the REFRESH handler registered in
                // setListeners ends up calling loadGroup(true).
                CalendarView.showUpdateMsg = true;
                EventInfo info = new EventInfo();
                info.reloadRemote = true;
                mController.fireEvent(EventType.REFRESH, info);
                break;
            case R.id.action_today:
                Time today = new Time(CalendarUtils.getTimeZone(mConfig.context));
                today.set(Calendar.getInstance().getTimeInMillis());
                gotoDate(today);
                break;
            case R.id.clear_cache:
                this.clearCache();
                break;
            case R.id.go_to:
                Time curr = new Time(CalendarUtils.getTimeZone(mConfig.context));
                // A stored value of -1 means no date is stored, and the picker then opens on
                // today.
                long timeMill = mConfig.get(Config.Type.calendar_select_date, -1L);
                if (timeMill != -1)
                    curr.set(timeMill);
                else
                    curr.set(Calendar.getInstance().getTimeInMillis());

                DatePickerDialog dialog = new DatePickerDialog(CalendarView.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        Time time = new Time(CalendarUtils.getTimeZone(mConfig.context));
                        // Time.set takes day, month and year in that order. The month is
                        // zero-based in both DatePicker and Time, so it passes through unchanged,
                        // and normalize fills in derived fields such as weekDay.
                        time.set(day, month, year);
                        time.normalize(false);
                        gotoDate(time);
                    }
                }, curr.year, curr.month, curr.monthDay);
                dialog.show();
                break;
            case R.id.group_setup:
                Intent intentSetup = new Intent(CalendarView.this, CalendarGroupsActivity.class);
                startActivity(intentSetup);
                break;
            case R.id.prefer_setting:
                Intent preferSetup = new Intent(CalendarView.this, CalendarSetup.class);
                startActivity(preferSetup);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void clearCache(){
        Resources res = this.getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(res.getString(R.string.clear_cache_tip));
        builder.setTitle(res.getString(R.string.tip));
        builder.setPositiveButton(res.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Once the cache is cleared, the groups are loaded again with a remote reload.
                new ClearCalendarCacheAsyncTask(mConfig, lMailId, new ClearCalendarCacheAsyncTask.Callback() {
                    @Override
                    public void onPostexecute() {
                        loadGroup(true);
                    }
                }).executeOnExecutor(Utility.getExecutor());
            }
        });
        builder.setNegativeButton(res.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * In day and week view the pane is rebuilt only when the target falls on a different day than
     * the stored date, and nothing happens if no date is stored. In month view the date is always
     * stored and the controller moves the month. Any other view code does nothing.
     */
    private void gotoDate(Time time) {
        switch (mCurrentView) {
            case 2:
                long timeMill = mConfig.get(Config.Type.calendar_select_date, -1L);
                if (timeMill != -1) {
                    Time selectTime = new Time(CalendarUtils.getTimeZone(mConfig.context));
                    selectTime.set(timeMill);
                    if (!CalendarUtils.isSameDay(selectTime, time)) {
                        mConfig.set(Config.Type.calendar_select_date
                                , time.toMillis(false));
                        setMainPane(mCurrentView);
                    }
                }
                break;
            case 3:
                long dayMill = mConfig.get(Config.Type.calendar_select_date, -1L);
                if (dayMill != -1) {
                    String weekDay = mConfig.get(Config.Type.firstWeekday, "1");
                    Time selectTime = new Time(CalendarUtils.getTimeZone(mConfig.context));
                    selectTime.set(dayMill);
                    // The target is moved back to the start of its week before the comparison.
                    // firstWeekday is stored one-based, so the default "1" becomes 0, which is
                    // Sunday in Time.weekDay.
                    adjustToBeginningOfWeek(time, Integer.parseInt(weekDay) - 1);
                    if (!CalendarUtils.isSameDay(selectTime, time)) {
                        mConfig.set(Config.Type.calendar_select_date
                                , time.toMillis(false));
                        setMainPane(mCurrentView);
                    }
                }
                break;
            case 4:
                mConfig.set(Config.Type.calendar_select_date, time.toMillis(false));
                mController.goToMonth(time);
                break;
        }
    }

    /**
     * Moves time in place back to the most recent startDay, or leaves it if it is already on that
     * day. For example, a Wednesday (3) with startDay 1 gives diff 2, so it moves to Monday. A
     * Sunday (0) with startDay 1 gives -1, which becomes 6, so it moves six days back to the
     * previous Monday. normalize handles a monthDay that drops below 1.
     */
    private void adjustToBeginningOfWeek(Time time, int startDay) {
        int dayOfWeek = time.weekDay;  // 0 = Sunday, 6 = Saturday
        int diff = dayOfWeek - startDay;
        if (diff != 0) {
            if (diff < 0) {
                diff += 7;
            }
            time.monthDay -= diff;
            time.normalize(false);
        }
    }

    public enum RemoteResult{SUCCESS, NO_NETWORK, TIMEOUT, OTHER_FAIL, NO_CAL_GROUP}
    @Override
    public void handleEvent(EventInfo eventInfo) {
        // UPDATE_TITLE events pass the visible start time and the month selection on to the
        // spinner adapter.
        mActionBarMenuSpinnerAdapter.setTime(eventInfo.startTime.toMillis(false), eventInfo.monthSelect);
    }

    @Override
    public void onPostExecute(LoadGroupResult result) {
        loadingGroup = false;
        // Guards against a load that completes after onDestroy has run.
        if(mConfig == null){
            return;
        }
        mController.refreshCurrentView(mConfig, true);
    }

    private void loadGroup(boolean isRemote){
        loadingGroup = true;
        // This activity, which implements LoadGroupCallback, is handed to the task together with
        // the colour list built in onCreate.
        this.loadGroupAsyncTask = new LoadGroupAsyncTask(mColorList, CalendarView.this, mConfig, lMailId, isRemote);
        this.loadGroupAsyncTask.executeOnExecutor(Utility.getExecutor());
    }
}
