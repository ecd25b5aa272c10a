/*
 * Drives each background service the way the app starts it: the test performs the app action or
 * fires the scheduled alarm, takes the started intent off the application's started-service queue,
 * then creates and starts the service through Robolectric and waits for the outcome. Outcomes are
 * checked against the server through a separately obtained key, and against the local command
 * queue, cached body files, stored settings, notifications and the home-screen widget. The helpers
 * next and started consume that queue in order, so an intent taken by one lookup is gone for the
 * next. Each test starts from the fixture's new server and database.
 */
package com.welrevia.appmail;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.belrodor.api.client.MailAPI;
import com.belrodor.api.shared.Draft;
import com.belrodor.api.shared.EmailAddress;
import com.belrodor.api.shared.MailFlag;
import com.welrevia.appmail.activity.FolderMails;
import com.welrevia.appmail.adapter.ListMailsAdapter;
import com.welrevia.appmail.db.SQLiteAccount;
import com.welrevia.appmail.provider.NewMailAppWidgetProvider;
import com.welrevia.appmail.service.CmdService;
import com.welrevia.appmail.service.DeleteMailsService;
import com.welrevia.appmail.service.DeleteNotInListMailsCacheService;
import com.welrevia.appmail.service.DownloadMailsService;
import com.welrevia.appmail.service.LoadListBoxesService;
import com.welrevia.appmail.service.LoadListMailsService;
import com.welrevia.appmail.service.NotifyingService;
import com.welrevia.appmail.service.ReloadService;
import com.welrevia.appmail.service.UpdWidgetService;
import com.welrevia.appmail.store.PkgAccBoxMail;
import com.welrevia.appmail.store.PkgIStore;
import com.welrevia.appmail.utl.BaseApp;
import com.welrevia.appmail.utl.CalendarUtils;
import com.welrevia.appmail.utl.Config;
import com.welrevia.appmail.utl.Utility;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import webmail.WebMailServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The background jobs (issue 10 "Background"), each started by the intent the app sends. */
@org.robolectric.annotation.Config(shadows = BackgroundJobsTest.WidgetManager.class)
public class BackgroundJobsTest extends AppTest {

	/** Robolectric drops updateAppWidget(ComponentName, RemoteViews); pass it on to the placed widgets. */
	@Implements(AppWidgetManager.class)
	public static class WidgetManager extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Every widget id placed for that provider gets the views; with none placed, nothing
			// changes.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	@Test
	public void commandQueueReplaysInOrderAndKeepsWhatCannotRun() throws Exception {
		// login returns the local account id that the command queue rows are stored under.
		long id = login(ALICE, ALICE_PW);
		String k = key(ALICE, ALICE_PW);
		MailItem welcome = item(k, "INBOX", "Welcome aboard"), photos = item(k, "INBOX", "Conference photos");
		// Commands are stored in the local queue; none reaches the server until CmdService replays
		// them.
		CmdSave save = new CmdSave(ctx, id);
		// star, then move: in the other order the star would find no mail in INBOX
		save.saveCmdInfoData("Star", "INBOX", welcome.UID, welcome.DATE_RAW);
		save.saveCmdInfoData("Move", "INBOX", welcome.UID, "INBOX.Projects", welcome.DATE_RAW);
		save.saveCmdInfoData("Read", "INBOX", 999, photos.DATE_RAW); // fails on the server: dropped, the rest go on
		save.saveCmdInfoData("Read", "INBOX", photos.UID, photos.DATE_RAW);
		// started asserts that an intent for CmdService is already waiting in the queue, then run
		// hands it to a newly created service.
		CmdService cmd = run(CmdService.class, started(CmdService.class));
		// queued opens and closes the database on each poll, so the count reflects rows the worker
		// has removed.
		waitFor(() -> queued(id) == 0);
		assertNull(find(k, "INBOX", "Welcome aboard"));
		// Because the star ran before the move, the mail now in INBOX.Projects carries FLAGGED.
		assertTrue(find(k, "INBOX.Projects", "Welcome aboard").getSystemFlags().contains(MailFlag.FLAGGED));
		assertTrue(find(k, "INBOX", "Conference photos").getSystemFlags().contains(MailFlag.SEEN));
		// when it ends, the lists the commands changed are reloaded
		cmd.onDestroy();
		Intent[] reload = new Intent[1];
		// The one-element array lets the lambda hand back the intent it found; next consumes
		// intents, so the match has to be kept here.
		waitFor(() -> (reload[0] = next(LoadListMailsService.class)) != null);
		// The reload names both the move's target folder and ".Star", which the Star command
		// touched.
		assertTrue(((List<?>) reload[0].getSerializableExtra("EXTRAS_NEED_CHANGE_BOXES")).containsAll(Arrays.asList("INBOX.Projects", ".Star")));

		// server unreachable: the command stays queued and 1600 tells
		server.stop();
		// The same Read is queued again; with the server stopped it cannot run.
		save.saveCmdInfoData("Read", "INBOX", photos.UID, photos.DATE_RAW);
		run(CmdService.class, started(CmdService.class));
		waitFor(() -> text(1600) != null);
		assertEquals(ctx.getString(R.string.msg_connect_setup_fail), text(1600));
		// One row is left: a command that could not reach the server stays queued.
		assertEquals(1, queued(id));
		// no network at all: likewise
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is saved so it can be restored later.
		NetworkInfo net = cm.getActiveNetworkInfo();
		// A null active network is how the shadow reports no connectivity at all.
		shadowOf(cm).setActiveNetworkInfo(null);
		// Started through the app's own helper here; run then takes the intent it queued.
		Utility.startCmdService(ctx, id);
		run(CmdService.class, started(CmdService.class));
		// The text changes from msg_connect_setup_fail to msg_connect_fail, which tells a missing
		// network apart from an unreachable server.
		waitFor(() -> ctx.getString(R.string.msg_connect_fail).equals(text(1600)));
		assertEquals(1, queued(id));
		// back online, on a new stand-in where the mail is unread again: the kept command runs
		shadowOf(cm).setActiveNetworkInfo(net);
		server = WebMailServer.start(0, null);
		// The new server listens on another port, so Config must follow it or the replay would
		// fail again.
		config.setPort(String.valueOf(server.getPort()));
		Utility.startCmdService(ctx, id);
		run(CmdService.class, started(CmdService.class));
		waitFor(() -> queued(id) == 0);
		// After a successful replay, no notification with id 1600 is left.
		assertNull(text(1600));
		// k was issued by the stopped server, so a new key is obtained from the new one.
		assertTrue(find(key(ALICE, ALICE_PW), "INBOX", "Conference photos").getSystemFlags().contains(MailFlag.SEEN));
	}

	@Test
	public void preDownloadCachesUnreadBodies() throws Exception {
		long id = login(ALICE, ALICE_PW);
		String k = key(ALICE, ALICE_PW);
		preDownload(id, k);
		// Both unread INBOX mails get their bodies cached, yet caching must not mark them SEEN on
		// the server.
		for (String s : new String[] { "Conference photos", "Lunch on Friday?" }) {
			assertTrue(s, body(id, k, s).exists());
			assertFalse(find(k, "INBOX", s).getSystemFlags().contains(MailFlag.SEEN));
		}
		// This mail's body is not cached; the test only expects unread bodies to be fetched.
		assertFalse(body(id, k, "Quarterly report").exists());
	}

	/** The folder tree and INBOX list as the main screen loads them, then the pre-download the list starts. */
	private void preDownload(long id, String k) throws Exception {
		LoadListBoxesService.updListBoxesTree(ctx, k, id);
		// At most 20 INBOX entries are fetched from the server and saved locally.
		LoadListMailsService.saveListMail(ctx, "INBOX", id, 20, LoadListMailsService.loadServerListMail("INBOX", k, 20));
		Intent i = new Intent(ctx, DownloadMailsService.class).putExtra("EXTRAS_lMailId", id)
				.putExtra("EXTRAS_NEED_CHANGE_BOXES", new ArrayList<>(Collections.singletonList("INBOX")));
		// The download service leads to a CmdService start; running that intent and waiting for an
		// empty queue is what completes the fetch.
		run(DownloadMailsService.class, i);
		Intent[] cmd = new Intent[1];
		waitFor(() -> (cmd[0] = next(CmdService.class)) != null);
		run(CmdService.class, cmd[0]);
		waitFor(() -> queued(id) == 0);
	}

	private File body(long id, String k, String subject) {
		// The path where the cached body for that mail's server uid in INBOX would lie; the file
		// may or may not exist.
		return new File(new PkgAccBoxMail(ctx, id, "INBOX", find(k, "INBOX", subject).getUid()).getMailFile());
	}

	@Test
	public void newMailCheckNotifiesAndUpdatesCounts() throws Exception {
		long id = login(ALICE, ALICE_PW);
		config.set(Config.Type.MAIL_lastDate, "2025/03/06 10:00:00"); // an earlier check saw the mails so far
		// One mail arrives after the stored last-check time, so the check should report exactly
		// one new mail.
		sendBobToAlice("Budget");
		runCheck();
		Notification n = notification(1700);
		// Notification 1700 carries the count in its title and "sender - subject" in its text.
		assertEquals("1 new mails", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Bob Lee - Budget", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		BoxesData boxes = new CacheListBoxes(ctx, id).getBoxesData();
		// 3 unread: the new mail plus the two INBOX mails that were already unread.
		assertEquals(3, boxes._alBoxes.get(boxes._vBox.boxUnreadIndex).NUM_UNREAD);
		for (Box b : boxes._alBoxes)
			if (b.BOXES.equals("INBOX"))
				assertEquals(5, b.NUM_TOTAL);
		// The widget's stored unread count follows the same 3.
		assertEquals(3, config.getWidgetUnreadNum());
	}

	@Test
	public void widgetShowsUnreadCount() throws Exception {
		// Shadow.extract returns this test's WidgetManager shadow, whose createWidget places a
		// widget id for the provider.
		WidgetManager wm = Shadow.extract(AppWidgetManager.getInstance(ctx));
		int w = wm.createWidget(NewMailAppWidgetProvider.class, R.layout.widget_unread_mails_layout);
		run(UpdWidgetService.class, alarm(UpdWidgetService.class));
		// Before any login the count view is hidden.
		assertEquals(View.GONE, wm.getViewFor(w).findViewById(R.id.tvNewMailsNum).getVisibility());
		login(ALICE, ALICE_PW);
		runCheck();
		run(UpdWidgetService.class, alarm(UpdWidgetService.class));
		TextView num = wm.getViewFor(w).findViewById(R.id.tvNewMailsNum);
		assertEquals(View.VISIBLE, num.getVisibility());
		// 2 unread: the server's two unread INBOX mails, with no new mail sent in this test.
		assertEquals("2", num.getText().toString());
		assertEquals("AppMail", ((TextView) wm.getViewFor(w).findViewById(R.id.tvTitle)).getText().toString());
	}

	/** The new-mail check as the alarm set at login starts it; the services it binds run in this process. */
	private void runCheck() throws Exception {
		// Bound services connect at once, and each bindService intent is answered by the binder of
		// a newly created service, so the check's bindings reach real service code in this
		// process.
		shadowOf((Application) ctx).setBindServiceCallsOnServiceConnectedDirectly(true);
		for (Class<? extends Service> c : Arrays.asList(LoadListBoxesService.class, LoadListMailsService.class, DownloadMailsService.class)) {
			Intent i = new Intent(ctx, c);
			shadowOf((Application) ctx).setComponentNameAndServiceForBindServiceForIntent(i, i.getComponent(),
					Robolectric.buildService(c).create().get().onBind(i));
		}
		// Schedules the check's alarm, which alarm then fires to obtain the starting intent.
		Utility.startService_NotifyingService(ctx);
		ServiceController<NotifyingService> n = Robolectric.buildService(NotifyingService.class, alarm(NotifyingService.class)).create();
		assertFalse("runs in the foreground until the check ends", shadowOf(n.get()).isStoppedBySelf());
		n.startCommand(0, 1);
		// An empty title counts as not done yet; the wait ends once notification 1700 has a title.
		waitFor(() -> notification(1700) != null && notification(1700).extras.getString(Notification.EXTRA_TITLE).length() > 0);
		// once it has stopped itself the system destroys it; the new-mail notification stays
		waitFor(() -> shadowOf(n.get()).isStoppedBySelf());
		n.destroy();
	}

	/** Fires the last alarm set for service c and returns the intent it started. */
	private Intent alarm(Class<?> c) {
		ShadowAlarmManager am = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
		// Keeps the last matching alarm, so an earlier schedule for the same service is passed
		// over.
		ShadowAlarmManager.ScheduledAlarm last = null;
		for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms())
			if (c.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
				last = a;
		am.fireAlarm(last);
		// Firing the alarm starts the service; started then takes that intent and asserts it
		// exists.
		return started(c);
	}

	@Test
	public void reloadRefreshesContactsAndPreferences() throws Exception {
		long id = login(ALICE, ALICE_PW);
		PkgIStore store = new PkgIStore(ctx);
		store.save(id + ".Contact", "{}");
		// Both files are set to {} so any server content seen afterwards must come from the
		// reload.
		store.save(id + ".pref", "{}");
		FolderMails main = Robolectric.buildActivity(FolderMails.class).setup().get();
		// The menu click is what queues the ReloadService intent taken below.
		shadowOf(main).clickMenuItem(R.id.menu_reload);
		Intent reload = started(ReloadService.class);
		// The same intent is reused for the failing run further down.
		ReloadService s = run(ReloadService.class, reload);
		waitFor(() -> shadowOf(s).isStoppedBySelf());
		assertTrue(store.read(id + ".Contact").contains("carol@example.org"));
		assertTrue(store.read(id + ".pref").contains("Engineering"));
		// A successful reload leaves neither notification 1400 nor 1500.
		assertNull(notification(1400));
		assertNull(notification(1500));
		// server gone: the retries give up, 1600 tells, the files stay
		server.stop();
		// pref is reset so an "Engineering" entry could only come from a successful reload.
		store.save(id + ".pref", "{}");
		ReloadService f = run(ReloadService.class, reload);
		waitFor(() -> shadowOf(f).isStoppedBySelf());
		assertEquals(ctx.getString(R.string.msg_connect_setup_fail), text(1600));
		assertNull(notification(1400));
		assertFalse(store.read(id + ".pref").contains("Engineering"));
	}

	@Test
	public void cacheHousekeepingDropsVanishedAndOldMails() throws Exception {
		long id = login(ALICE, ALICE_PW);
		String k = key(ALICE, ALICE_PW);
		// A third unread mail, so preDownload caches three bodies.
		sendBobToAlice("Budget");
		preDownload(id, k);
		File photos = body(id, k, "Conference photos"), lunch = body(id, k, "Lunch on Friday?"), budget = body(id, k, "Budget");
		// a mail moved away on another device leaves the list; the list screen's stop drops its body
		MailAPI.moveMail(k, "INBOX", find(k, "INBOX", "Lunch on Friday?").getUid(), "INBOX.Projects");
		// The refreshed INBOX list no longer holds the lunch mail, leaving its cached body outside
		// the list.
		LoadListMailsService.saveListMail(ctx, "INBOX", id, 20, LoadListMailsService.loadServerListMail("INBOX", k, 20));
		// Schedules the cleanup alarm; the service runs when alarm fires it.
		Utility.startDeleteNotInListMailsCacheService(ctx, id, "INBOX");
		Service s = run(DeleteNotInListMailsCacheService.class, alarm(DeleteNotInListMailsCacheService.class));
		waitFor(() -> shadowOf(s).isStoppedBySelf());
		assertFalse(lunch.exists());
		assertTrue(photos.exists() && budget.exists());
		// destroyed, it ends its worker thread
		s.onDestroy();
		// IntentService names its worker thread after the service, so that thread vanishing shows
		// onDestroy ended the worker.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("IntentService[DeleteNotInListMailsCacheService]")));
		// over the size limit (as AppMail's stop finds): bodies older than the keep days go
		config.setMaxAccountSize(1);
		Utility.processOutOfMaxSize(ctx);
		Service d = run(DeleteMailsService.class, alarm(DeleteMailsService.class));
		waitFor(() -> shadowOf(d).isStoppedBySelf());
		assertFalse(photos.exists());
		// Budget, sent during the test, is inside the keep days and stays.
		assertTrue(budget.exists());
	}

	@Test
	public void cacheOverLimitDropsHalfWithTheOldest() throws Exception {
		long id = login(ALICE, ALICE_PW);
		String k = key(ALICE, ALICE_PW);
		List<String> subjects = new ArrayList<>(Arrays.asList("Conference photos", "Lunch on Friday?"));
		// Four new mails on top of the two unread ones, giving six cached bodies.
		for (String s : new String[] { "Budget", "Plan", "Minutes", "Travel" }) {
			sendBobToAlice(s);
			subjects.add(s);
		}
		preDownload(id, k);
		// six bodies, two past the keep days: those two and one more go
		config.setMaxAccountSize(1);
		Utility.processOutOfMaxSize(ctx);
		Service d = run(DeleteMailsService.class, alarm(DeleteMailsService.class));
		waitFor(() -> shadowOf(d).isStoppedBySelf());
		int kept = 0;
		for (String s : subjects)
			kept += body(id, k, s).exists() ? 1 : 0;
		// Half of six, 3, go (the two past the keep days and one more), leaving 3 of the six
		// subjects with a body on disk.
		assertEquals(3, kept);
	}

	@Test
	public void databaseCreatedAndUpgraded() {
		SQLiteAccount db = BaseApp.getInstance(ctx);
		// A new database lists all twelve command types.
		assertEquals(new HashSet<>(Arrays.asList("Star", "UnStar", "Read", "UnRead", "Move", "Trash", "Delete", "SaveDraft",
				"SendMail", "GetMail_BlockImg", "GetMail_Img", "DeleteAuto")), new HashSet<>(db.getAllType().values()));
		// The handle is closed before the file is deleted, so nothing holds it open.
		BaseApp.closeDb();
		ctx.deleteDatabase("AppMail");
		// a version 8 database: an account, and the queue before sent_date and the later commands
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("AppMail"), null);
		old.execSQL("CREATE TABLE _account (id INTEGER NOT NULL, email TEXT NOT NULL, PRIMARY KEY (id), UNIQUE (email))");
		// The email and, below, the type name are stored wrapped in single quotes; getMailId
		// finding 7 later shows the upgraded database still matches the bare address.
		old.execSQL("INSERT INTO _account VALUES (7, ?)", new Object[] { "'" + ALICE + "'" });
		old.execSQL("CREATE TABLE _cmdInfo (id INTEGER NOT NULL, type_id INTEGER NOT NULL, account_id INTEGER NOT NULL,"
				+ " folder INTEGER NOT NULL, uid INTEGER NOT NULL, to_folder INTEGER NOT NULL, PRIMARY KEY (id))");
		old.execSQL("CREATE TABLE _cmdType (id INTEGER NOT NULL, name TEXT NOT NULL, PRIMARY KEY (id), UNIQUE (name))");
		old.execSQL("INSERT INTO _cmdType VALUES (1, '''Star''')");
		// Marks the file as version 8, so the next open through BaseApp upgrades it from 8.
		old.setVersion(8);
		old.close();
		PkgIStore store = new PkgIStore(ctx);
		// A stored entry under "7.0.1" for account 7; the upgrade removes it, as checked below.
		store.save("7.0.1", "old folder tree");
		config.set(Config.Type.checkNewMailRangeMin, "1");
		// Settings the upgrade rewrites: a check range of 1 and a 100 MB limit.
		config.setMaxAccountSize(100 * 1024 * 1024);
		db = BaseApp.getInstance(ctx);
		assertEquals(7, db.getMailId(ALICE));
		// Inserting with a sent date succeeds only because the upgrade added sent_date to the
		// queue table.
		db.insertCmdInfo(7, "SendMail", "INBOX.Drafts", 5, "", "2025/03/06 10:00:00");
		Cursor c = db.getCmdInfo(7);
		assertTrue(c.moveToFirst());
		assertEquals("2025/03/06 10:00:00", c.getString(c.getColumnIndex("sent_date")));
		// The SendMail id resolves, so the upgrade added the command types missing from version 8.
		assertEquals("SendMail", db.getAllType().get(c.getLong(c.getColumnIndex("type_id"))));
		c.close();
		BaseApp.closeDb();
		assertNull(store.read("7.0.1"));
		// A range of 1 comes back as 5 minutes, 5 × 60 × 1000 = 300000 ms, and the 100 MB limit as
		// 50 MB, 52428800 bytes.
		assertEquals(5 * 60 * 1000, config.getCheckNewMailMilliSec());
		assertEquals(50 * 1024 * 1024, config.getMaxAccountSize());
		// installed over a newer build: the calendar groups start again empty
		old = SQLiteDatabase.openDatabase(ctx.getDatabasePath("AppMail").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// Version 99 is above the app's, so the next open takes the downgrade path.
		old.setVersion(99);
		old.close();
		assertTrue(CalendarUtils.getDbCalGroups(ctx, 7, ALICE).isEmpty());
	}

	private static void sendBobToAlice(String subject) {
		Draft d = new Draft();
		d.setTo(new HashSet<>(Collections.singletonList(new EmailAddress("Alice Chen", ALICE))));
		d.setSubject(subject);
		d.setContent("<p>Numbers follow.</p>");
		// Sent with a key for BOB, so the mail arrives in ALICE's INBOX unread.
		MailAPI.sendMail(key(BOB, BOB_PW), d);
	}

	private MailItem item(String k, String folder, String subject) {
		// Converts the server entry into the app's list item, which supplies the UID and DATE_RAW
		// that queued commands need.
		return ListMailsAdapter.MailInfoToMailItem(find(k, folder, subject), 0);
	}

	private int queued(long id) {
		// Opens through BaseApp, counts the account's rows, then closes again so no handle stays
		// open between polls.
		Cursor c = BaseApp.getInstance(ctx).getCmdInfo(id);
		int n = c.getCount();
		c.close();
		BaseApp.closeDb();
		return n;
	}

	private String text(int id) {
		Notification n = notification(id);
		// Null when there is no notification; otherwise its text, with String.valueOf turning a
		// missing text into "null".
		return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/** Creates the service and hands it the intent, as Android does with a started service. */
	private <T extends Service> T run(Class<T> c, Intent i) {
		// startCommand(0, 1) passes flags 0 and start id 1, as for a first start.
		return Robolectric.buildService(c, i).create().startCommand(0, 1).get();
	}

	/** The next intent that started service c, others skipped; null if none. */
	private Intent next(Class<?> c) {
		// Pops started-service intents until one for c appears; intents for other services are
		// discarded for good.
		for (Intent i; (i = shadowOf((Application) ctx).getNextStartedService()) != null; )
			if (i.getComponent().getClassName().equals(c.getName()))
				return i;
		return null;
	}

	private Intent started(Class<?> c) {
		Intent i = next(c);
		assertTrue(c.getSimpleName() + " started", i != null);
		return i;
	}
}
