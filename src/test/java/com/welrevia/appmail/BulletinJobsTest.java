/*
 * Drives the bulletin features end to end under Robolectric: registering the device when a push
 * token arrives, turning an incoming push into a notification and a notice dialog, the two pages
 * of the bulletin board, and publishing through the bulletin editor. Each test logs in first,
 * because the login key and the access key kept in config decide what the push handler and the
 * board do. The helpers build a push message, open a board for the mail account id that login
 * returns, read the row titles of one board page and read a TextView's text. Background loads are
 * awaited with waitFor and idle before anything is asserted.
 */
package com.welrevia.appmail;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.belrodor.api.client.MailAPI;
import com.belrodor.api.shared.bulletin.Bulletin;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.welrevia.appmail.activity.BulletinBoard;
import com.welrevia.appmail.activity.BulletinNotice;
import com.welrevia.appmail.activity.WriteMailAppendBulletin;
import com.welrevia.appmail.fragments.BulletinBoardPageFragment;
import com.welrevia.appmail.layout.DateTimePickerLayout;
import com.welrevia.appmail.service.FCMListenerService;
import com.welrevia.appmail.utl.CmdOper;
import com.welrevia.appmail.utl.Config;
import com.welrevia.pull_refresh_loadmore.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The bulletin jobs: register the device, receive a push, the board, publish. */
public class BulletinJobsTest extends AppTest {

	@Test
	public void registerDevice() throws Exception {
		login(ALICE, ALICE_PW);
		String token = FirebaseInstanceId.getInstance().getToken();
		// The service is created and handed the current token as a token refresh would. The next
		// assertion shows that this stores a non-empty access key in config.
		Robolectric.buildService(FCMListenerService.class).create().get().onNewToken(token);
		assertFalse(config.get(Config.Type.ACCESSKEY, "").isEmpty());
		// the server holds the device under alice: it unregisters once
		String k = key(ALICE, ALICE_PW);
		// The first unregister succeeds, so the device really was registered under this account.
		// The second fails, so the first one removed it.
		assertTrue(MailAPI.unregisterMobile(k, token).isSuccess());
		assertFalse(MailAPI.unregisterMobile(k, token).isSuccess());
	}

	@Test
	public void receivePush() throws Exception {
		long lMailId = login(ALICE, ALICE_PW);
		FCMListenerService s = Robolectric.buildService(FCMListenerService.class).create().get();
		s.onNewToken(FirebaseInstanceId.getInstance().getToken());
		String access = config.get(Config.Type.ACCESSKEY, "");
		// a push for another access key shows nothing, and does not hide that bulletin from this one
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// A push whose "a" field differs from the stored access key posts nothing under this
		// notification id.
		s.onMessageReceived(push("7", "other-key"));
		assertNull(shadowOf(nm).getNotification(1800));
		// The same bulletin id with the right key is still shown, so the foreign message did not
		// mark id "7" as seen.
		s.onMessageReceived(push("7", access));
		Notification n = shadowOf(nm).getNotification(1800);
		assertEquals("Bulletin: Lunch", n.extras.getString(Notification.EXTRA_TITLE));
		// The notification's content intent is a PendingIntent, and the shadow gives back the
		// Intent it wraps. The board must open for the same mail account id that login returned.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(BulletinBoard.class.getName(), tap.getComponent().getClassName());
		assertEquals(lMailId, tap.getLongExtra("lMailId", 0));
		// the same id again is not shown twice
		nm.cancelAll();
		s.onMessageReceived(push("7", access));
		assertNull(shadowOf(nm).getNotification(1800));

		// A handled push also starts BulletinNotice, and that is the next activity in the
		// application's started queue.
		Intent i = shadowOf((Application) ctx).getNextStartedActivity();
		assertEquals(BulletinNotice.class.getName(), i.getComponent().getClassName());
		BulletinNotice notice = Robolectric.buildActivity(BulletinNotice.class, i).setup().get();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals("Bulletin: Lunch", text(d, R.id.bulletin_dialog_title));
		// The "c" field holds markup, and the dialog shows only its text.
		assertEquals("Pizza at noon", text(d, R.id.bulletin_dialog_message));
		// The header joins the sender's name and address from the "n" and "p" fields, followed by
		// " :".
		assertEquals("Bob <bob@example.com> :", text(d, R.id.bulletin_dialog_header));
		d.findViewById(R.id.bulletin_dialog_goBulletin).performClick();
		Intent go = shadowOf(notice).getNextStartedActivity();
		assertEquals(BulletinBoard.class.getName(), go.getComponent().getClassName());
		assertEquals(lMailId, go.getLongExtra("lMailId", 0));
		// The go button opens the board and finishes the notice.
		assertTrue(notice.isFinishing());

		// logged out (the access key kept): the notice offers no way to the board
		config.set(Config.Type.KEY, "");
		// A new id is used because id "7" was already shown. With the login key cleared but the
		// access key kept, the push is still accepted and a notice still starts.
		s.onMessageReceived(push("8", access));
		i = shadowOf((Application) ctx).getNextStartedActivity();
		Robolectric.buildActivity(BulletinNotice.class, i).setup();
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.bulletin_dialog_goBulletin).getVisibility());
	}

	@Test
	public void boardListsCurrentAndHistory() throws Exception {
		BulletinBoard board = board(login(ALICE, ALICE_PW));
		// The pages load in the background, so their row counts are polled. Page 0 holds the
		// current bulletins and page 1 the history.
		waitFor(() -> titles(board, 0).size() == 2 && titles(board, 1).size() == 1);
		assertEquals(Arrays.asList("Office move", "Holiday schedule"), titles(board, 0));
		assertEquals(Arrays.asList("Network maintenance"), titles(board, 1));
	}

	@Test
	public void boardLeftDuringAPullToRefresh() throws Exception {
		long lMailId = login(ALICE, ALICE_PW);
		ActivityController<BulletinBoard> c;
		// the server answers once the board is gone, so the first load is still running when the list is pulled
		synchronized (server) {
			c = Robolectric.buildActivity(BulletinBoard.class, new Intent(ctx, BulletinBoard.class).putExtra("lMailId", lMailId)).setup();
			for (Fragment f : c.get().getSupportFragmentManager().getFragments())
				((PullToRefreshListView) f.getView().findViewById(android.R.id.list)).doRefresh();
			c.pause().stop().destroy();
		}
		// After the lock is released, the replies reach a destroyed board. Idling the main looper
		// 50 times, 20 ms apart (about one second), lets their callbacks run. The test passes if
		// none of them throws.
		for (int i = 0; i < 50; i++, Thread.sleep(20))
			idle();
	}

	@Test
	public void publishFromBoard() throws Exception {
		long lMailId = login(ALICE, ALICE_PW);
		BulletinBoard board = board(lMailId);
		waitFor(() -> titles(board, 0).size() == 2);
		shadowOf(board).clickMenuItem(R.id.menu_bulletin_publish);
		// The publish menu may first fetch data in the background, so the test waits for the
		// editor to be started for a result.
		waitFor(() -> shadowOf(board).peekNextStartedActivityForResult() != null);
		Intent w = shadowOf(board).getNextStartedActivityForResult().intent;
		WriteMailAppendBulletin wa = Robolectric.buildActivity(WriteMailAppendBulletin.class, w).setup().get();

		// empty content is refused
		shadowOf(wa).clickMenuItem(R.id.menu_bulletin_ok);
		assertFalse(wa.isFinishing());
		assertEquals(wa.getString(R.string.bulletin_content_can_not_empty), ShadowToast.getTextOfLatestToast());
		((TextView) wa.findViewById(R.id.bulletin_et_content)).setText("Fire drill at three");

		// by domain: the type dialog opens the domain picker
		wa.findViewById(R.id.buletin_tv_recipient_type).performClick();
		// Item 1 of the recipient type dialog chooses domains and opens a second alert dialog
		// listing them.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AlertDialog domains = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(domains).clickOnItem(0);
		domains.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idle lets the chosen domain appear as a chip under the recipient area.
		idle();
		ViewGroup chips = (ViewGroup) wa.findViewById(R.id.buletin_aw_attach_domain_recipient);
		assertEquals("example.com", text(chips.getChildAt(0), R.id.write_mail_add_bulletin_recipient_name));

		// a period: the end moves to the next day in the date dialog
		wa.findViewById(R.id.bulletin_tv_period).performClick();
		wa.findViewById(R.id.bulletin_iv_select_date).performClick();
		Dialog dd = ShadowDialog.getLatestDialog();
		dd.findViewById(R.id.bulletin_select_date_to).performClick();
		DatePicker dp = ((DateTimePickerLayout) dd.findViewById(R.id.bulletin_select_date_date_time_layout)).getDatePicker();
		Calendar c = Calendar.getInstance();
		c.set(dp.getYear(), dp.getMonth(), dp.getDayOfMonth());
		// Adding the day through Calendar rolls the month and year over correctly. For example,
		// the last day of a month becomes the first day of the next one.
		c.add(Calendar.DAY_OF_MONTH, 1);
		dp.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		dd.findViewById(R.id.bulletin_select_date_ok).performClick();
		assertFalse(dd.isShowing());
		// The texts shown after the dialog closes are kept, so they can be compared with what the
		// server stores.
		String begin = text(wa, R.id.bulletin_tv_begin_time), end = text(wa, R.id.bulletin_tv_end_time);

		shadowOf(wa).clickMenuItem(R.id.menu_bulletin_ok);
		assertTrue(wa.isFinishing());
		// Robolectric does not deliver results by itself, so the editor's result is handed to the
		// board by hand. The board then publishes and reloads, which gives it a third row.
		shadowOf(board).receiveResult(w, Activity.RESULT_OK, shadowOf(wa).getResultIntent());
		waitFor(() -> titles(board, 0).size() == 3);
		assertEquals(board.getString(R.string.bulletin_publish_ok), ShadowToast.getTextOfLatestToast());

		// the server holds it, to example.com over the chosen period
		Bulletin held = null;
		// held stays null if no bulletin has this content, and the assertions below then fail.
		for (Bulletin b : CmdOper.getBulletin(key(ALICE, ALICE_PW), false, 0, 0).values())
			if ("Fire drill at three".equals(b.getContent()))
				held = b;
		assertEquals(Arrays.asList("example.com"), held.getDomains());
		// The pattern matches the editor's begin and end texts. It works to the minute, so seconds
		// in the stored dates do not matter.
		SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		assertEquals(begin, f.format(held.getStartDate()));
		assertEquals(end, f.format(held.getEndDate()));
		// a board opened afterwards shows it from the server
		BulletinBoard again = board(lMailId);
		waitFor(() -> titles(again, 0).contains("Fire drill at three"));
	}

	@Test
	public void departmentOnlyPermission() throws Exception {
		login(ALICE, ALICE_PW);
		// The editor is started by hand with the extras the board would pass, with "bulletin_per"
		// set to 2. Under that setting the recipient type is fixed to departments and the
		// login-page checkbox is hidden.
		Intent w = new Intent(ctx, WriteMailAppendBulletin.class).putExtra("bulletin_per", 2).putExtra("bulletin_append", false)
				.putExtra("bulletin_info", CmdOper.getBulletinPublishInfo(CmdOper.getLoginKey(config)));
		WriteMailAppendBulletin wa = Robolectric.buildActivity(WriteMailAppendBulletin.class, w).setup().get();
		assertEquals(wa.getString(R.string.bulletin_send_department), text(wa, R.id.buletin_tv_recipient_type));
		assertEquals(View.GONE, wa.findViewById(R.id.bulletin_chk_display_login_page).getVisibility());
		// the type cannot be changed
		wa.findViewById(R.id.buletin_tv_recipient_type).performClick();
		// Clicking the fixed type opens no dialog at all.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		((TextView) wa.findViewById(R.id.bulletin_et_content)).setText("Team lunch");
		shadowOf(wa).clickMenuItem(R.id.menu_bulletin_ok);
		assertEquals(wa.getString(R.string.bulletin_recipient_dep_can_not_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(wa.isFinishing());

		// the department tree: a domain row expands, a department that may not publish is not taken
		wa.findViewById(R.id.bulletin_iv_recipient_select).performClick();
		AlertDialog dep = ShadowAlertDialog.getLatestAlertDialog();
		ListView lv = (ListView) dep.findViewById(R.id.write_mail_append_lv);
		// Clicking row 0 expands that domain row, which shows its departments below it.
		lv.performItemClick(null, 0, 0);
		assertEquals(4, lv.getAdapter().getCount()); // example.com, Engineering, Sales, example.org
		lv.performItemClick(null, 1, 0);
		// Both departments are clicked, but only one chip results, so row 2 is not taken.
		lv.performItemClick(null, 2, 0);
		dep.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		ViewGroup chips = (ViewGroup) wa.findViewById(R.id.buletin_aw_attach_dep_recipient);
		assertEquals(1, chips.getChildCount());
		assertEquals("Engineering", text(chips.getChildAt(0), R.id.write_mail_add_bulletin_recipient_name));

		shadowOf(wa).clickMenuItem(R.id.menu_bulletin_ok);
		// The editor returns the Bulletin it built, serialized under "bulletin".
		Bulletin b = (Bulletin) shadowOf(wa).getResultIntent().getSerializableExtra("bulletin");
		assertEquals(Bulletin.SendType.SENDBYDEP, b.getSendType());
		assertEquals(Arrays.asList(1), b.getDepartments());
		// The department name is followed by its domain in parentheses, as "Name( domain )".
		assertEquals("Engineering( example.com )", b.getDepartmentsName());
		assertFalse(b.isDisplayOnLoginPage());
	}

	/**
	 * Builds a push with the keys that the handler reads. "id" identifies the bulletin for the
	 * not-twice rule, and "a" is compared with the stored access key. "t", "c", "p" and "n" end up
	 * in the title, the message and the header.
	 */
	private static RemoteMessage push(String id, String access) {
		Map<String, String> m = new HashMap<>();
		m.put("id", id);
		m.put("t", "Lunch");
		m.put("c", "<b>Pizza</b> at noon");
		m.put("p", "bob@example.com");
		m.put("n", "Bob");
		m.put("a", access);
		return new RemoteMessage(m);
	}

	private BulletinBoard board(long lMailId) {
		// setup() takes the board through create, start and resume, so its pages begin loading at
		// once.
		return Robolectric.buildActivity(BulletinBoard.class, new Intent(ctx, BulletinBoard.class).putExtra("lMailId", lMailId)).setup().get();
	}

	/** The row titles that a page of the board shows. */
	private static List<String> titles(BulletinBoard board, int page) {
		List<String> l = new ArrayList<>();
		for (Fragment f : board.getSupportFragmentManager().getFragments())
			if (f instanceof BulletinBoardPageFragment && ((BulletinBoardPageFragment) f).getPageNumber() == page) {
				ListView lv = (ListView) f.getView().findViewById(android.R.id.list);
				// The pull-to-refresh list adds header and footer rows, and these are skipped.
				// ListView.getAdapter returns the header-wrapping adapter, so index i counts
				// headers too. A fresh row view is built for each item.
				for (int i = lv.getHeaderViewsCount(); i < lv.getCount() - lv.getFooterViewsCount(); i++)
					l.add(text(lv.getAdapter().getView(i, null, lv), R.id.list_bulletin_title));
			}
		return l;
	}

	private static String text(Object parent, int id) {
		// The parent may be an Activity, a Dialog or a View. Anything else fails with a
		// ClassCastException.
		View v = parent instanceof Activity ? ((Activity) parent).findViewById(id)
				: parent instanceof Dialog ? ((Dialog) parent).findViewById(id) : ((View) parent).findViewById(id);
		return ((TextView) v).getText().toString();
	}
}
