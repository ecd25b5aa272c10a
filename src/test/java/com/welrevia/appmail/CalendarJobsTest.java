/*
 * Exercises the calendar screens end to end under Robolectric. The tests cover CalendarView opened
 * for a mail account, its month, week and day panes, go-to and today, refresh, cache clearing,
 * creating, editing and deleting events through EditEventActivity, group visibility and colour,
 * the first-weekday preference, a month with a clock change and the lunar date text. Events are
 * seeded and checked directly on the server through MailCalAPI, while the UI is driven through
 * menus, dialogs, popups and touch events. The helpers share cvc and cv, which only open sets, so
 * a test must call open before any helper that reads the screen. setUp resets static calendar
 * state and logs in before every test.
 */
package com.welrevia.appmail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSpinner;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belrodor.api.client.MailCalAPI;
import com.belrodor.api.shared.calendar.CalendarData;
import com.belrodor.api.shared.servlet.GetCalendarRequestObject.CalendarGroupSimpleInfo;
import com.welrevia.appmail.activity.CalendarGroupsActivity;
import com.welrevia.appmail.activity.CalendarSetup;
import com.welrevia.appmail.activity.CalendarView;
import com.welrevia.appmail.activity.EditEventActivity;
import com.welrevia.appmail.controller.CalendarController;
import com.welrevia.appmail.db.SQLiteAccount;
import com.welrevia.appmail.fragments.CalendarDayFragment;
import com.welrevia.appmail.fragments.CalendarMonthFragment;
import com.welrevia.appmail.utl.BaseApp;
import com.welrevia.appmail.utl.CalendarUtils;
import com.welrevia.appmail.view.CalendarMonthView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The calendar jobs (notes/jobs.md J37-J46) from CalendarView's start, against the WebMail stand-in. */
@org.robolectric.annotation.Config(shadows = CalendarJobsTest.QuietSpinner.class)
public class CalendarJobsTest extends AppTest {

	/** As on a device: selecting the item already shown does not call the listener again. */
	@Implements(AbsSpinner.class)
	public static class QuietSpinner extends ShadowAbsSpinner {
		/**
		 * Starts at -2, which differs from every position and from -1, so the first call always
		 * goes through. Robolectric keeps one shadow per spinner, so each spinner has its own last
		 * position.
		 */
		private int last = -2;

		@Implementation
		protected void setSelection(int position) {
			if (position != last) {
				last = position;
				super.setSelection(position);
			}
		}
	}

	/**
	 * The mail account id returned by login. It is passed as "lMailId" and used for cache and
	 * group lookups.
	 */
	private long id;
	private ActivityController<CalendarView> cvc;
	private CalendarView cv;

	@Before
	public void setUp() throws Exception {
		// the controller's handlers and the load guard outlive a test's activities
		Field f = CalendarController.class.getDeclaredField("sInstance");
		f.setAccessible(true);
		f.set(null, null);
		// This flag is static too, so it is reset before every test rather than relying on an
		// earlier test's value.
		CalendarView.showUpdateMsg = false;
		id = login(ALICE, ALICE_PW);
	}

	/** Opens the calendar as FolderMails' menu does, and waits for the groups to load. */
	private void open() throws Exception {
		cvc = Robolectric.buildActivity(CalendarView.class, new Intent(ctx, CalendarView.class).putExtra("lMailId", id)).setup();
		cv = cvc.get();
		// loadingGroup is a static flag that stays true while the groups load. Helpers that read
		// the panes need it to be false first.
		waitFor(() -> !CalendarView.loadingGroup);
	}

	private Fragment pane() {
		// Which fragment this returns depends on the action bar's navigation item: month, week or
		// day.
		return cv.getSupportFragmentManager().findFragmentById(R.id.calendarMainPane);
	}

	/** The titles in the month view's list of the selected day. */
	private List<String> titles() {
		List<String> r = new ArrayList<>();
		// Casts to the month fragment, so titles() is only valid while the month view is shown.
		for (Event e : ((CalendarMonthFragment) pane()).eventList)
			r.add(e.getTitle());
		return r;
	}

	private String text(int viewId) {
		return ((TextView) cv.findViewById(viewId)).getText().toString();
	}

	private static String allText(View v) {
		// Collects the text of every TextView in the tree, depth first, one per line, so tests can
		// search a whole pane with contains.
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(allText(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	private static View find(View v, String text) {
		// Returns the first TextView, depth first, whose whole text equals the given string, or
		// null if there is none.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = find(((ViewGroup) v).getChildAt(i), text);
				if (r != null)
					return r;
			}
		return null;
	}

	/** Menu go_to, then the date picked in its dialog (month 0-based). */
	private void goTo(int year, int month, int day) {
		// The month is 0-based, as in Calendar, so goTo(y, 2, d) picks the third month. Idle lets
		// the pane reload for the new date.
		shadowOf(cv).clickMenuItem(R.id.go_to);
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.updateDate(year, month, day);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The month grid on screen. */
	private CalendarMonthView grid() {
		for (Fragment f : pane().getChildFragmentManager().getFragments())
			if (f != null && f.getUserVisibleHint() && f.getView() != null)
				return (CalendarMonthView) f.getView();
		return null;
	}

	private static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Runs the editor the calendar started for a result, saves it with that title and hands the result back. */
	private Event saveInEditor(String title) throws Exception {
		// The calendar is paused and stopped while the editor runs, as on a device. It is
		// restarted before the result arrives and resumed after, which matches Android's order:
		// onActivityResult comes before onResume.
		Intent req = shadowOf(cv).getNextStartedActivityForResult().intent;
		cvc.pause().stop();
		EditEventActivity ea = Robolectric.buildActivity(EditEventActivity.class, req).setup().get();
		((EditText) ea.findViewById(R.id.edit_event_title)).setText(title);
		ea.getActionBar().getCustomView().findViewById(R.id.action_save).performClick();
		waitFor(ea::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(ea).getResultCode());
		Intent data = shadowOf(ea).getResultIntent();
		cvc.restart();
		shadowOf(cv).receiveResult(req, Activity.RESULT_OK, data);
		cvc.resume();
		idle();
		// The editor returns the event it saved under "saved_event", with the id the server
		// assigned.
		return (Event) data.getSerializableExtra("saved_event");
	}

	/** Taps the event in the selected day's list and picks Edit (0) or Delete (1) in the chooser. */
	private void tapInList(String title, int option) {
		ListView list = cv.findViewById(R.id.calendarMonthList);
		int i = titles().indexOf(title);
		// The row view is built fresh and the position is passed as both position and id. The
		// click opens an Edit/Delete chooser.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
		idle();
	}

	/** Alice's events in her own and the shared group, as the server holds them. */
	private static List<CalendarData> onServer() {
		List<CalendarGroupSimpleInfo> groups = new ArrayList<>();
		// Group "1" is the account's own group and "10" is the shared group. The time range runs
		// from 0 to a fixed upper bound, so every event of both groups is returned.
		for (String g : new String[] { "1", "10" }) {
			CalendarGroupSimpleInfo i = new CalendarGroupSimpleInfo();
			i.setId(g);
			groups.add(i);
		}
		return MailCalAPI.getCalendars(key(ALICE, ALICE_PW), groups, 0, 4102444800L).getCalendars();
	}

	private static CalendarData onServer(String title) {
		// Returns the first server event with that exact title, or null, which lets tests assert
		// deletion.
		for (CalendarData d : onServer())
			if (title.equals(d.getTitle()))
				return d;
		return null;
	}

	/** Another device of Alice's saves an event in her own group. */
	private static CalendarData saveElsewhere(String title, String start, String end) {
		CalendarData d = new CalendarData();
		d.setGroupId(1);
		d.setTitle(title);
		d.setStartDateString(start);
		d.setEndDateString(end);
		d.setStatus(CalendarData.CalendarStatus.BUSY);
		// The id comes back from the server's save response, so tests can delete or look up the
		// event later.
		d.setId(MailCalAPI.saveCalendar(key(ALICE, ALICE_PW), d, null).getCalendarId());
		return d;
	}

	private static String today(String time) {
		// Prefixes the given time with today's date in the server's "yyyy/MM/dd HH:mm:ss" form,
		// for example today("10:00:00").
		return new SimpleDateFormat("yyyy/MM/dd ").format(new Date()) + time;
	}

	// J37
	@Test
	public void openSyncsGroupsAndEventsIntoTheMonthView() throws Exception {
		// Saved today before the calendar opens, so it must appear in the month view's list for
		// today after the first sync.
		saveElsewhere("Budget talk", today("10:00:00"), today("11:00:00"));
		open();
		waitFor(() -> titles().contains("Budget talk"));
		// Alice's own group and the shared one; Bob's stays on the server
		assertEquals(new HashSet<>(Arrays.asList(1L, 10L)), CalendarUtils.getDbCalGroups(ctx, id, ALICE).keySet());
		// For today the lunar line under the date always starts with "Lunar ".
		assertTrue(text(R.id.list_lunar), text(R.id.list_lunar).startsWith("Lunar "));
	}

	// J38, and viewing an event from the day view (J43)
	@Test
	public void actionBarSwitchesMonthWeekAndDayViews() throws Exception {
		open();
		goTo(2025, 2, 10);
		waitFor(() -> titles().contains("Design review"));

		// Navigation item 1 is the week pane, with one column per weekday. It shows events from
		// other days too, such as the stand-up.
		cv.getActionBar().setSelectedNavigationItem(1);
		waitFor(() -> pane() instanceof CalendarDayFragment && allText(pane().getView()).contains("09:00 Team stand-up"));
		assertTrue(allText(pane().getView()).contains("10:00 Design review"));
		assertEquals(7, ((ViewGroup) pane().getView().findViewById(R.id.calendar_day_columns)).getChildCount());

		// Item 2 is the single-day pane. It shows only the selected day's events, so the stand-up
		// from another day is absent.
		cv.getActionBar().setSelectedNavigationItem(2);
		waitFor(() -> allText(pane().getView()).contains("10:00 Design review"));
		assertFalse(allText(pane().getView()).contains("Team stand-up"));
		((View) find(pane().getView(), "10:00 Design review").getParent()).performClick();
		popup().getContentView().performClick();
		Intent open = shadowOf(cv).getNextStartedActivityForResult().intent;
		assertEquals(EditEventActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("Design review", ((Event) open.getSerializableExtra("calendar_info")).getTitle());

		cv.getActionBar().setSelectedNavigationItem(0);
		waitFor(() -> pane() instanceof CalendarMonthFragment && titles().contains("Design review"));
	}

	// J39
	@Test
	public void todayAndGoToDate() throws Exception {
		open();
		goTo(2025, 2, 10);
		waitFor(() -> titles().contains("Design review"));
		assertTrue(text(R.id.list_date), text(R.id.list_date).contains("Mar 10, 2025"));
		assertEquals("Lunar 2nd month, day 11", text(R.id.list_lunar));
		// another day of the month on screen
		goTo(2025, 2, 11);
		waitFor(() -> titles().contains("Team stand-up"));
		assertTrue(text(R.id.list_date), text(R.id.list_date).contains("Mar 11, 2025"));

		shadowOf(cv).clickMenuItem(R.id.action_today);
		String now = new SimpleDateFormat("MMM d, yyyy").format(new Date());
		waitFor(() -> text(R.id.list_date).contains(now));
		// Today's list no longer holds the event of the earlier chosen day.
		assertFalse(titles().contains("Design review"));
	}

	// J40
	@Test
	public void refreshReloadsFromTheServer() throws Exception {
		open();
		goTo(2025, 2, 10);
		waitFor(() -> titles().contains("Design review"));
		// meanwhile another device adds one event and deletes another
		saveElsewhere("Retro", "2025/03/10 14:00:00", "2025/03/10 15:00:00");
		CalendarData gone = onServer("Design review");
		assertTrue(MailCalAPI.deleteCalendar(key(ALICE, ALICE_PW), gone).isSuccess());

		shadowOf(cv).clickMenuItem(R.id.action_refresh);
		waitFor(() -> titles().contains("Retro") && !titles().contains("Design review"));
		waitFor(() -> "Calendar updated.".equals(ShadowToast.getTextOfLatestToast()));
	}

	// J41
	@Test
	public void clearCacheEmptiesTheTablesThenReloads() throws Exception {
		// The event's id is kept, so the test can check later that the reload put it back into the
		// cache.
		CalendarData budget = saveElsewhere("Budget talk", today("10:00:00"), today("11:00:00"));
		open();
		goTo(2025, 2, 10);
		waitFor(() -> titles().contains("Design review"));
		shadowOf(cv).clickMenuItem(R.id.action_today);
		waitFor(() -> titles().contains("Budget talk"));
		// Id "1" is the seeded "Design review", cached when that month was viewed.
		assertTrue(cachedIds(2025).contains("1"));

		shadowOf(cv).clickMenuItem(R.id.clear_cache);
		// The cache is cleared only after the confirmation dialog's positive button is pressed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// March 2025 is no longer cached; the groups and the month on screen come back from the server
		waitFor(() -> cachedIds(2025).isEmpty() && cachedIds(Calendar.getInstance().get(Calendar.YEAR)).contains(budget.getId())
				&& titles().contains("Budget talk"));
		assertEquals(2, CalendarUtils.getDbCalGroups(ctx, id, ALICE).size());
	}

	/** Ids of group 1's events held in the local cache for that year. */
	private HashSet<String> cachedIds(int year) {
		Calendar from = Calendar.getInstance();
		// clear() resets every field, so the range runs from local midnight on 1 January to the
		// same instant a year later.
		from.clear();
		from.set(year, 0, 1);
		long start = from.getTimeInMillis();
		from.add(Calendar.YEAR, 1);
		com.welrevia.appmail.CalendarGroup g = new com.welrevia.appmail.CalendarGroup();
		g.setGroupId(1);
		try {
			SQLiteAccount db = BaseApp.getInstance(ctx);
			return db.getEventsId(id, g, start, from.getTimeInMillis());
		} catch (java.text.ParseException e) {
			throw new AssertionError(e);
		} finally {
			// The shared database handle is closed even when the query throws, so later calls open
			// a fresh one.
			BaseApp.closeDb();
		}
	}

	@Test
	public void failedCacheWriteLeavesNoTransactionOpen() {
		// The insert is expected to throw a NullPointerException for this event. The assertion
		// only checks that the database is not left inside a transaction afterwards.
		Event e = new Event(); // no recurrence
		e.setStartDateString("2025-03-10 10:00:00");
		e.setEndDateString("2025-03-10 11:00:00");
		e.setStatus(CalendarData.CalendarStatus.BUSY);
		SQLiteAccount db = BaseApp.getInstance(ctx);
		try {
			db.insertCalendars(id, List.of(e));
			fail();
		} catch (NullPointerException expected) {
		}
		assertFalse(db.getWritableDatabase().inTransaction());
		BaseApp.closeDb();
	}

	// J42 (+ menu), J43 (edit), J44 (delete)
	@Test
	public void createEditAndDeleteReachTheServer() throws Exception {
		open();
		goTo(2025, 2, 10);
		waitFor(() -> titles().contains("Design review"));

		shadowOf(cv).clickMenuItem(R.id.action_add);
		Event created = saveInEditor("Lunch");
		waitFor(() -> titles().contains("Lunch"));
		CalendarData held = onServer("Lunch");
		assertEquals(created.getId(), held.getId());
		// A new event starts on the day selected in the month view.
		assertTrue(held.getStartDateString(), held.getStartDateString().startsWith("2025/03/10"));

		// an edit keeps what the server holds beyond the app's copy: the invitees and the uid
		tapInList("Design review", 0);
		saveInEditor("Design review, part 2");
		waitFor(() -> titles().contains("Design review, part 2") && !titles().contains("Design review"));
		CalendarData edited = onServer("Design review, part 2");
		assertEquals("1", edited.getId());
		assertEquals("1-20250302@example.com", edited.getUid());
		assertEquals(BOB, edited.getInvitees().get(0).getEmail());
		assertNull(onServer("Design review"));

		// Option 1 deletes the event, after the positive button of the confirmation dialog is
		// pressed.
		tapInList("Lunch", 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !titles().contains("Lunch"));
		assertEquals("Event deleted", ShadowToast.getTextOfLatestToast());
		assertNull(onServer("Lunch"));
		assertNotNull(onServer("Design review, part 2"));
	}

	// the delete goes on when the calendar is left while it runs
	@Test
	public void deleteEndsAfterTheCalendarIsLeft() throws Exception {
		open();
		goTo(2025, 2, 10);
		waitFor(() -> titles().contains("Design review"));
		tapInList("Design review", 1);
		// Holding the server's lock keeps the delete waiting for its reply while the calendar is
		// destroyed. The server must still end up without the event, and the late callbacks must
		// not throw.
		synchronized (server) {
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			cvc.pause().stop().destroy();
		}
		waitFor(() -> onServer("Design review") == null);
		for (int i = 0; i < 25; i++, Thread.sleep(20))
			idle();
	}

	// a save that does not reach the server keeps the editor open with the typed event
	@Test
	public void failedSaveKeepsTheEditorOpen() throws Exception {
		open();
		shadowOf(cv).clickMenuItem(R.id.action_add);
		Intent req = shadowOf(cv).getNextStartedActivityForResult().intent;
		EditEventActivity ea = Robolectric.buildActivity(EditEventActivity.class, req).setup().get();
		((EditText) ea.findViewById(R.id.edit_event_title)).setText("Offline");
		// With the server stopped, the save fails. The editor must stay open with the typed title.
		server.stop();
		ea.getActionBar().getCustomView().findViewById(R.id.action_save).performClick();
		waitFor(() -> "Update failed.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ea.isFinishing());
		assertEquals("Offline", ((EditText) ea.findViewById(R.id.edit_event_title)).getText().toString());
	}

	// J42 from a long press on a day of the month grid
	@Test
	public void longPressOnADayCreatesThere() throws Exception {
		open();
		goTo(2025, 2, 10);
		waitFor(() -> titles().contains("Design review"));
		// March 2025 with weeks from Sunday: 6 rows from Feb 23, so Wednesday the 12th is row 2, column 3
		CalendarMonthView g = grid();
		// The day headers are 20 dp high, converted to pixels. The touch point is the centre of
		// column 3 and row 2 of six rows. For example, with density 1 and a 620-pixel height, y =
		// 20 + 600 × 2.5 / 6 = 270.
		float header = 20 * ctx.getResources().getDisplayMetrics().density;
		float x = g.getWidth() * 3.5f / 7, y = header + (g.getHeight() - header) * 2.5f / 6;
		long t = SystemClock.uptimeMillis();
		g.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Advancing the main looper by a second passes the long-press timeout before the finger is
		// lifted. The long press opens the popup with its new button.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		g.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		popup().getContentView().findViewById(R.id.popup_new).performClick();

		saveInEditor("Dentist too");
		CalendarData held = onServer("Dentist too");
		assertTrue(held.getStartDateString(), held.getStartDateString().startsWith("2025/03/12"));
		// An event created from a day cell is all-day and starts on that day.
		assertTrue(held.isAllDay());
	}

	// a month with the autumn clock change: one date a cell
	@Test
	public void monthAcrossTheClockChange() throws Exception {
		// the system zone, which the list's date formatting restores
		String zone = TimeZone.getDefault().getID();
		System.setProperty("user.timezone", "Europe/Berlin");
		// TimeZone.setDefault(null) drops the cached default, so the next getDefault reads the
		// user.timezone property just set. The finally block restores the old zone the same way.
		TimeZone.setDefault(null);
		try {
			open();
			goTo(2025, 9, 10);
			waitFor(() -> grid() != null);
			// October 2025 from Sunday Sep 28: Monday the 27th, after the 25-hour 26th, is row 4, column 1
			CalendarMonthView g = grid();
			float header = 20 * ctx.getResources().getDisplayMetrics().density;
			// This month needs only five rows. The point is the centre of column 1 and row 4, so y
			// = header + (height − header) × 4.5 / 5.
			float x = g.getWidth() * 1.5f / 7, y = header + (g.getHeight() - header) * 4.5f / 5;
			long t = SystemClock.uptimeMillis();
			g.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			// A 50 ms tap selects the day without a long press.
			g.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
			idle();
			assertTrue(text(R.id.list_date), text(R.id.list_date).contains("Oct 27, 2025"));
		} finally {
			System.setProperty("user.timezone", zone);
			TimeZone.setDefault(null);
		}
	}

	// J45
	@Test
	public void groupsShowOrHideAndColour() throws Exception {
		open();
		goTo(2025, 2, 11);
		waitFor(() -> titles().contains("Team stand-up"));
		shadowOf(cv).clickMenuItem(R.id.group_setup);
		Intent i = shadowOf(cv).getNextStartedActivity();
		cvc.pause().stop();
		ActivityController<CalendarGroupsActivity> gc = Robolectric.buildActivity(CalendarGroupsActivity.class, i).setup();
		ListView groups = gc.get().findViewById(R.id.calendarGroups);
		// The checkbox hides the group from the calendar. Clicking the other row opens its colour
		// chooser, where item 2 is picked.
		groupRow(groups, "Team").findViewById(R.id.calendar_group_list_checkbox).performClick();
		groupRow(groups, "Alice").performClick();
		AlertDialog colours = ShadowAlertDialog.getLatestAlertDialog();
		colours.getListView().getAdapter().getView(2, null, colours.getListView()).performClick();
		colours.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The colour string is parsed as hex through a long and then cast, so values with the top
		// bit set fit in an int. For example, "FFFF0000" gives -65536.
		int colour = (int) Long.parseLong(ctx.getResources().getStringArray(R.array.color)[2], 16);
		gc.pause().stop().destroy();
		// Resuming the calendar makes it read the changed group settings.
		cvc.restart().resume();

		waitFor(() -> !titles().contains("Team stand-up"));
		// With the group hidden, that day's list has no events left.
		assertTrue(titles().isEmpty());
		goTo(2025, 2, 10);
		waitFor(() -> ((CalendarMonthFragment) pane()).eventList.stream().anyMatch(e -> e.getTitle().equals("Design review") && e.color == colour));
		// hidden and recoloured for this device only
		assertNotNull(onServer("Team stand-up"));
	}

	private static View groupRow(ListView list, String name) {
		// Builds every row and returns the first one whose name text matches, or null.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView t = row.findViewById(R.id.calendar_group_list_name);
			if (t != null && name.equals(t.getText().toString()))
				return row;
		}
		return null;
	}

	// J46
	@Test
	public void firstWeekdayPreferenceChangesTheMonthGrid() throws Exception {
		open();
		goTo(2025, 2, 10);
		waitFor(() -> grid() != null && titles().contains("Design review"));
		Calendar first = Calendar.getInstance();
		// firstDayMillis is the first cell of the grid, which starts on Sunday by default.
		first.setTimeInMillis(grid().firstDayMillis);
		assertEquals(Calendar.SUNDAY, first.get(Calendar.DAY_OF_WEEK));

		shadowOf(cv).clickMenuItem(R.id.prefer_setting);
		Intent i = shadowOf(cv).getNextStartedActivity();
		cvc.pause().stop();
		ActivityController<CalendarSetup> sc = Robolectric.buildActivity(CalendarSetup.class, i).setup();
		PreferenceFragment prefs = (PreferenceFragment) sc.get().getFragmentManager().findFragmentById(android.R.id.content);
		ListPreference weekday = (ListPreference) prefs.findPreference("firstWeekday");
		// "2" is Calendar.MONDAY, and the summary follows the chosen entry.
		weekday.setValue("2");
		assertEquals("Monday", weekday.getSummary().toString());
		sc.pause().stop().destroy();
		cvc.restart().resume();

		waitFor(() -> {
			// The grid is rebuilt after the change, so it is looked up again on every poll.
			first.setTimeInMillis(grid().firstDayMillis);
			return first.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY;
		});
		// the selected day stays selected in the new grid
		assertTrue(text(R.id.list_date), text(R.id.list_date).contains("Mar 10, 2025"));
		assertEquals(Arrays.asList("Design review"), titles());
	}

	/** The lunar dates, festivals, solar terms and leap months that the month view shows ("*": shown as a festival). */
	@Test
	public void lunarCalendarRules() {
		// The "*" marks that setLunar reported a festival.
		assertEquals("Lunar 1st month, day 1  Spring Festival*", lunar(2025, 0, 29, false));
		// the last day of the 12th month is New Year's Eve, whether it is day 29 or 30
		assertEquals("Lunar 12th month, day 29  New Year's Eve*", lunar(2025, 0, 28, false));
		// 2023 and 2025 have a leap month after the 2nd and the 6th
		assertEquals("Lunar leap 2nd month, day 1", lunar(2023, 2, 22, false));
		assertEquals("Lunar 3rd month, day 1", lunar(2023, 3, 20, false));
		assertEquals("Lunar leap 6th month, day 1", lunar(2025, 6, 25, false));
		// solar terms show only when set; Tomb-Sweeping Day counts as a festival
		assertEquals("Lunar 2nd month, day 18", lunar(2026, 3, 5, false));
		assertEquals("Lunar 2nd month, day 18  Tomb-Sweeping Day*", lunar(2026, 3, 5, true));
		assertEquals("Lunar 11th month, day 2  Winter Solstice", lunar(2025, 11, 21, true));
		assertEquals(5, LunarCalendar.getSolarTerm(2026, 7));
		assertEquals(21, LunarCalendar.getSolarTerm(2025, 24));
	}

	private String lunar(int year, int month, int day, boolean solarTerms) {
		Calendar c = Calendar.getInstance();
		c.clear();
		// The time is noon, so an offset of a few hours cannot move the instant onto another date.
		c.set(year, month, day, 12, 0);
		StringBuilder sb = new StringBuilder();
		// setLunar appends the lunar text to sb and returns whether the day counts as a festival.
		// Solar terms are added only when the flag is set.
		boolean festival = new LunarCalendar(c.getTimeInMillis()).setLunar(ctx.getResources(), sb, solarTerms);
		return sb + (festival ? "*" : "");
	}
}
