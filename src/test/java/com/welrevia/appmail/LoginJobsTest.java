/*
 * Tests the sign-in screen, the recent-account list, logging out, key renewal and the settings
 * screen. Each activity is built with Robolectric and driven through its views and menus, then the
 * test checks what lands in Config, RecentLoginPref, the app's files and on the server through
 * MailAPI. Screens are chained by reading the intent one activity queued and building the next
 * from it, and activity results are handed back by hand through the shadows. A static flag in
 * RecentLoginPref is cleared before every test, so an auto-save choice stored by one test is read
 * anew by the next.
 */
package com.welrevia.appmail;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.belrodor.api.client.MailAPI;
import com.google.firebase.iid.FirebaseInstanceId;
import com.welrevia.appmail.activity.FolderMails;
import com.welrevia.appmail.activity.LoginMail;
import com.welrevia.appmail.activity.RecentLogin;
import com.welrevia.appmail.activity.SetupOption;
import com.welrevia.appmail.store.PkgAcc;
import com.welrevia.appmail.utl.BaseApp;
import com.welrevia.appmail.utl.CmdOper;
import com.welrevia.appmail.utl.Config;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Login jobs (notes/jobs.md J1–J7) and the settings (J47), each from where the user starts it. */
public class LoginJobsTest extends AppTest {

	/**
	 * bAutoSave is a private static in RecentLoginPref, so a value cached in one test would stay
	 * for the rest of the run in the same JVM. manageRecentRecords also calls this mid-test, so
	 * isAutoSaveRecord reads the stored choice back.
	 */
	@Before
	public void resetStatics() throws Exception {
		Field f = RecentLoginPref.class.getDeclaredField("bAutoSave");
		f.setAccessible(true);
		f.set(null, null);
	}

	/**
	 * setup runs create, start and resume, so the form has been filled before the test reads any
	 * field.
	 */
	private LoginMail launch(Intent intent) {
		return Robolectric.buildActivity(LoginMail.class, intent).setup().get();
	}

	private LoginMail launch() {
		return launch(new Intent(ctx, LoginMail.class));
	}

	/** Waits for the activity to start an activity of the class, and returns its intent. */
	private static Intent started(Activity a, Class<?> c) throws InterruptedException {
		// Started activities are taken off the queue in order and those of other classes are
		// dropped. The loop stops at the first match, so any later intents stay queued.
		Intent[] found = new Intent[1];
		waitFor(() -> {
			for (Intent i; found[0] == null && (i = shadowOf(a).getNextStartedActivity()) != null; )
				if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName()))
					found[0] = i;
			return found[0] != null;
		});
		return found[0];
	}

	private void fill(LoginMail a, String host, String port, String email, String pw) {
		((EditText) a.findViewById(R.id.host)).setText(host);
		((EditText) a.findViewById(R.id.port)).setText(port);
		((EditText) a.findViewById(R.id.email)).setText(email);
		((EditText) a.findViewById(R.id.password)).setText(pw);
	}

	private String port() {
		return String.valueOf(server.getPort());
	}

	/** Clicks Sign in and returns the notice that the code shows, after closing it as the user does. */
	private String signInNotice(LoginMail a) throws InterruptedException {
		// The dialog showing before the click is kept so the wait can spot a new one by identity.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		a.findViewById(R.id.sign_in_button).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		String msg = shadowOf(d).getMessage().toString();
		// The negative button closes the notice; idle then runs whatever the click posted.
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		return msg;
	}

	@Test
	public void launchOpensMainScreenOrLogsInWithSavedSettings() throws Exception {
		// first run (no VERSION stored): logged out, the form keeps the e-mail but not the password
		setUpConnection(ALICE, ALICE_PW);
		config.set(Config.Type.LOGIN, true);
		LoginMail a = launch();
		assertEquals(ALICE, text(a, R.id.email));
		assertEquals("", text(a, R.id.password));
		// The fallback is true, so passing means false was actually stored, not merely missing.
		assertFalse(config.get(Config.Type.LOGIN, true));
		// the storage prompt that the launch asks dismissed: the result comes back empty
		a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode, new String[0], new int[0]);

		// logged in: straight to the main screen, at the folder a notification names
		login(ALICE, ALICE_PW);
		a = launch(new Intent(ctx, LoginMail.class).putExtra(CacheData.NOTIFYING_FOLDER, "INBOX.Sent"));
		Intent main = started(a, FolderMails.class);
		assertEquals("INBOX.Sent", main.getStringExtra(CacheData.NOTIFYING_FOLDER));
		// Read with true as the fallback, so CLICK_LOGIN must be set to false explicitly for a
		// launch that did not come from the button.
		assertFalse(main.getBooleanExtra(LoginMail.CLICK_LOGIN, true));

		// saved settings, logged out with a dead key: it logs in by itself
		MailAPI.logout(config.get(Config.Type.KEY, ""));
		// The key is already revoked on the server while Config still holds the account's
		// settings, so this launch has to sign in again.
		config.set(Config.Type.LOGIN, false);
		main = started(launch(), FolderMails.class);
		// Without a folder extra, the main screen is opened on INBOX.
		assertEquals("INBOX", main.getStringExtra(CacheData.NOTIFYING_FOLDER));
		assertTrue(config.get(Config.Type.LOGIN, false));
		assertTrue(MailAPI.checkKey(config.get(Config.Type.KEY, "")));
	}

	@Test
	public void signInThroughTheForm() throws Exception {
		LoginMail a = launch();
		fill(a, "", port(), ALICE, ALICE_PW);
		// leaving the e-mail field fills an empty host with its domain
		a.findViewById(R.id.email).requestFocus();
		a.findViewById(R.id.password).requestFocus();
		assertEquals("example.com", text(a, R.id.host));
		// HTTPS swaps the port hint and keeps the port typed for each
		Switch https = a.findViewById(R.id.https);
		// Each scheme keeps its own port. Switching to HTTPS shows an empty field with the 888
		// hint, and switching back restores the port typed for HTTP.
		https.setChecked(true);
		assertEquals("", text(a, R.id.port));
		assertEquals("888", ((TextView) a.findViewById(R.id.port)).getHint().toString());
		https.setChecked(false);
		assertEquals(port(), text(a, R.id.port));
		((EditText) a.findViewById(R.id.host)).setText("127.0.0.1");
		// The host was replaced with the loopback address, where the test server listens, before
		// the click.
		a.findViewById(R.id.sign_in_button).performClick();
		// A sign-in from the button marks the main-screen intent with CLICK_LOGIN true.
		assertTrue(started(a, FolderMails.class).getBooleanExtra(LoginMail.CLICK_LOGIN, false));
		assertEquals(ALICE, config.getEmail());
		assertTrue(config.get(Config.Type.LOGIN, false));
		String key = config.get(Config.Type.KEY, "");
		assertNotNull(find(key, "INBOX", "Welcome aboard"));
		// the device is registered for bulletin pushes
		assertFalse(config.get(Config.Type.ACCESSKEY, "").isEmpty());
		// A successful unregister of the current token shows the sign-in had registered the
		// device.
		assertTrue(MailAPI.unregisterMobile(key, FirebaseInstanceId.getInstance().getToken()).isSuccess());
		// "remember" is on by default, so the account joins the recent records
		SparseArray<RecentLoginInfo> recent = RecentLoginPref.getRecentLoginSparseArray(ctx);
		assertEquals(1, recent.size());
		assertEquals(ALICE, recent.valueAt(0).getEmail());
		// The record keeps the port as a number, compared with the server's int port.
		assertEquals(server.getPort(), recent.valueAt(0).getPort());
	}

	@Test
	public void signInRefusesEmptyFieldMalformedAddressAndWrongPassword() throws Exception {
		LoginMail a = launch();
		fill(a, "127.0.0.1", port(), ALICE, "");
		// Each refusal also moves focus to the field at fault: the password when it is empty, the
		// email when it is malformed.
		assertEquals(a.getString(R.string.msg_must_fill), signInNotice(a));
		assertTrue(a.findViewById(R.id.password).isFocused());

		fill(a, "127.0.0.1", port(), "alice@", ALICE_PW);
		assertEquals(a.getString(R.string.msg_mail_format_error), signInNotice(a));
		assertTrue(a.findViewById(R.id.email).isFocused());

		fill(a, "127.0.0.1", port(), ALICE, "wrong");
		assertEquals(a.getString(R.string.msg_connect_acc_pw_fail), signInNotice(a));
		// A wrong password keeps the form visible and leaves neither a login flag nor a key in
		// Config.
		assertEquals(View.VISIBLE, a.findViewById(R.id.login_scrollView).getVisibility());
		assertFalse(config.get(Config.Type.LOGIN, false));
		assertEquals("", config.get(Config.Type.KEY, ""));
	}

	@Test
	public void clearTheForm() throws Exception {
		// VERSION is set so the launch is not a first run. HTTPS on and remember off are the
		// states the clear has to undo.
		setUpConnection(ALICE, "");
		config.set(Config.Type.VERSION, "1.0");
		config.setHttps(true);
		config.setRemember(false);
		LoginMail a = launch();
		assertEquals(ALICE, text(a, R.id.email));
		// a port typed for HTTP earlier
		Switch https = a.findViewById(R.id.https);
		https.setChecked(false);
		((EditText) a.findViewById(R.id.port)).setText("8080");
		// Typing 8080 under HTTP and then returning to HTTPS leaves a remembered HTTP port behind
		// for the clear to drop.
		https.setChecked(true);
		View clear = null;
		// The clear control is found among the form's focusable views by its btn_clear label.
		for (View v : a.findViewById(R.id.login_scrollView).getFocusables(View.FOCUS_FORWARD))
			if (v instanceof TextView && a.getString(R.string.btn_clear).equals(((TextView) v).getText().toString()))
				clear = v;
		clear.performClick();
		for (int id : new int[] { R.id.host, R.id.port, R.id.email, R.id.password })
			assertEquals("", text(a, id));
		assertFalse(https.isChecked());
		// Clear restores the defaults, HTTPS off and remember on, both in the views and in Config.
		assertTrue(((CheckBox) a.findViewById(R.id.rememberLogin)).isChecked());
		assertTrue(config.isConnectSetupEmpty());
		assertEquals("", config.getHost());
		assertFalse(config.isHttps());
		assertTrue(config.isRemember());
	}

	@Test
	public void switchToRecentAccount() throws Exception {
		// The second record, BOB's, is saved with all three flags false. Picking position 1 below
		// must yield BOB with remember and bulletin-any-time off.
		RecentLoginPref.saveRecentLoginInfo(ctx, new RecentLoginInfo(0, "127.0.0.1", server.getPort(), ALICE, false, true, true));
		RecentLoginPref.saveRecentLoginInfo(ctx, new RecentLoginInfo(0, "127.0.0.1", server.getPort(), BOB, false, false, false));
		LoginMail a = launch();
		a.findViewById(R.id.recent).performClick();
		Intent request = started(a, RecentLogin.class);
		RecentLogin r = Robolectric.buildActivity(RecentLogin.class, request).setup().get();
		// Clicking a record finishes RecentLogin with RESULT_OK; its result intent is handed to
		// LoginMail by hand.
		shadowOf((ListView) r.findViewById(R.id.recentRecord)).performItemClick(1);
		assertTrue(r.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
		shadowOf(a).receiveResult(request, Activity.RESULT_OK, shadowOf(r).getResultIntent());

		assertEquals(BOB, text(a, R.id.email));
		assertEquals(port(), text(a, R.id.port));
		assertFalse(((CheckBox) a.findViewById(R.id.rememberLogin)).isChecked());
		assertEquals(BOB, config.getEmail());
		assertFalse(config.isBulletinAnyTime());
		// the password is not kept: the user types it and signs in as Bob
		((EditText) a.findViewById(R.id.password)).setText(BOB_PW);
		a.findViewById(R.id.sign_in_button).performClick();
		started(a, FolderMails.class);
		// checkKey on the stored key confirms BOB's new sign-in is live on the server.
		assertTrue(MailAPI.checkKey(config.get(Config.Type.KEY, "")));
		assertEquals(BOB, config.getEmail());
	}

	@Test
	public void manageRecentRecords() throws Exception {
		for (String user : new String[] { ALICE, BOB, "carol@example.org" })
			RecentLoginPref.saveRecentLoginInfo(ctx, new RecentLoginInfo(0, "127.0.0.1", server.getPort(), user, false, true, true));
		ActivityController<RecentLogin> c = Robolectric.buildActivity(RecentLogin.class).setup();
		RecentLogin r = c.get();
		ListView lv = r.findViewById(R.id.recentRecord);
		idle();
		// idle lets the list lay out its rows before they are counted.
		assertEquals(3, lv.getChildCount());

		// swipe the first row left: its Delete button shows; a tap on it drops the record
		View row = lv.getChildAt(0);
		// The swipe runs along the row's vertical middle, from x 200 to 150, a 50-pixel move left,
		// with event times of 0, 10 and 20 ms.
		float y = row.getTop() + row.getHeight() / 2f;
		lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, y, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 150, y, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 150, y, 0));
		idle();
		View delete = lv.getChildAt(0).findViewById(R.id.recentDelete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		SparseArray<RecentLoginInfo> recent = RecentLoginPref.getRecentLoginSparseArray(ctx);
		assertEquals(2, recent.size());
		// ALICE's record, saved first, is gone, so BOB's now leads.
		assertEquals(BOB, recent.valueAt(0).getEmail());

		// Edit: check a row, Delete
		Menu menu = shadowOf(r).getOptionsMenu();
		// Edit mode starts an action mode that RecentLogin keeps in its private actionMode field.
		// The field is read by reflection to reach its Delete item.
		r.onOptionsItemSelected(menu.findItem(R.id.menu_recent_edit));
		// After the swipe, position 1 holds the carol record, so BOB's is the one left after the
		// delete.
		shadowOf(lv).performItemClick(1);
		Field f = RecentLogin.class.getDeclaredField("actionMode");
		f.setAccessible(true);
		((ActionMode) f.get(r)).getMenu().performIdentifierAction(R.id.menu_recent_delete, 0);
		recent = RecentLoginPref.getRecentLoginSparseArray(ctx);
		assertEquals(1, recent.size());
		assertEquals(BOB, recent.valueAt(0).getEmail());

		// auto-save off, stored when the screen pauses: a later login adds no record
		r.onOptionsItemSelected(menu.findItem(R.id.menu_recent_auto_save));
		// The auto-save toggle is written on pause. resetStatics then drops the cached flag so
		// isAutoSaveRecord reads the stored value.
		c.pause();
		resetStatics();
		assertFalse(RecentLoginPref.isAutoSaveRecord(ctx));
		setUpConnection(ALICE, ALICE_PW);
		config.set(Config.Type.VERSION, "1.0");
		// The launch signs in with the saved settings, and with auto-save off the record count
		// stays at 1.
		started(launch(), FolderMails.class);
		assertEquals(1, RecentLoginPref.getRecentLoginSparseArray(ctx).size());
	}

	/** Logs in, registers the device as the bulletins job does, fills the account's cache, then logs out from FolderMails' menu. */
	private void logOut(boolean remember, boolean bulletinAnyTime) throws Exception {
		// Logs in afresh on each call, so the method can run twice in one test with different
		// flags.
		long id = login(ALICE, ALICE_PW);
		config.setRemember(remember);
		config.setBulletinAnyTime(bulletinAnyTime);
		String key = config.get(Config.Type.KEY, ""), token = FirebaseInstanceId.getInstance().getToken();
		assertTrue(MailAPI.registerMobile(key, token).isSuccess());
		assertNotNull(new Profile(ctx, id).getPref(config));
		File dir = new File(new PkgAcc(ctx, id).getAccountDir());
		// mkdirs and createNewFile both return true only when they create something, so the
		// account directory must not exist beforehand.
		assertTrue(dir.mkdirs() && new File(dir, "mail").createNewFile());

		ActivityController<FolderMails> fc = Robolectric.buildActivity(FolderMails.class).setup();
		FolderMails f = fc.get();
		// Logs out only after both the folder tree and the mail list have rows.
		waitFor(() -> ((ListView) f.findViewById(R.id.tree_boxes)).getCount() > 0 && list(f).adapter.getCount() > 0);
		shadowOf(f).clickMenuItem(R.id.menu_logout);
		LoginMail a = launch(started(f, LoginMail.class));
		// The logout has finished once the server refuses the old key and the sign-in button is
		// enabled again.
		waitFor(() -> !MailAPI.checkKey(key) && a.findViewById(R.id.sign_in_button).isEnabled());
		// the main screen stops once the login screen shows
		fc.pause().stop().destroy();
		idle();
		assertFalse(config.get(Config.Type.LOGIN, true));
		assertEquals("", config.getPw());
		// With remember on, the email, the id.pref file, the account directory and ALICE's id in
		// BaseApp all survive the logout; with it off they are all gone.
		assertEquals(remember ? ALICE : "", config.getEmail());
		assertEquals(remember, Arrays.asList(ctx.fileList()).contains(id + ".pref"));
		assertEquals(remember, dir.exists());
		assertEquals(remember, BaseApp.getInstance(ctx).getMailId(ALICE) == id);
		// Closes the database handle so the next call starts from a fresh open.
		BaseApp.closeDb();
		// the device is still registered when the server can unregister it now
		assertEquals(bulletinAnyTime, MailAPI.unregisterMobile(key(ALICE, ALICE_PW), token).isSuccess());
	}

	@Test
	public void logOutWipesCacheUnlessRememberedAndUnregistersDevice() throws Exception {
		// The remember-off case must run first. Had the directory survived an earlier call, mkdirs
		// would return false and the assertion would fail.
		logOut(false, false);
		logOut(true, true);
	}

	@Test
	public void refreshKey() throws Exception {
		login(ALICE, ALICE_PW);
		String old = config.get(Config.Type.KEY, "");
		// While the server still accepts the stored key, getLoginKey returns it unchanged.
		assertEquals(old, CmdOper.getLoginKey(config));
		// the server dropped the key: it logs in again with the stored credentials
		MailAPI.logout(old);
		String fresh = CmdOper.getLoginKey(config);
		assertNotEquals(old, fresh);
		assertEquals(fresh, config.get(Config.Type.KEY, ""));
		assertNotNull(find(fresh, "INBOX", "Welcome aboard"));
		// a stored password the server no longer takes: no key, and none kept
		MailAPI.logout(fresh);
		config.setPw("changed");
		// The fallback x shows that an empty key was written, not that the key was absent.
		assertNull(CmdOper.getLoginKey(config));
		assertEquals("", config.get(Config.Type.KEY, "x"));
	}

	@Test
	public void settingsAreStoredAsConfigReadsThem() throws Exception {
		long id = login(ALICE, ALICE_PW);
		ActivityController<SetupOption> c = Robolectric.buildActivity(SetupOption.class).setup();
		SetupOption s = c.get();
		PreferenceFragment pf = (PreferenceFragment) s.getFragmentManager().findFragmentById(android.R.id.content);
		ListPreference sig = (ListPreference) pf.findPreference(Config.Type.webmailSignatureNum.toString());
		// The signature list offers these four entries, in this order.
		assertArrayEquals(new CharSequence[] { "Off", "Default", "Work", "Short" }, sig.getEntries());

		ListPreference range = (ListPreference) pf.findPreference(Config.Type.checkNewMailRangeMin.toString());
		// Choosing 30 gives 30 × 60000 = 1,800,000 ms, both from Config and as the alarm interval.
		range.setValue("30");
		assertEquals("Every 30 minutes", range.getSummary().toString());
		assertEquals(30 * 60000L, config.getCheckNewMailMilliSec());
		// the new-mail check is rescheduled at the new interval
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		assertEquals(30 * 60000L, shadowOf(am).getNextScheduledAlarm().getIntervalMs());
		((ListPreference) pf.findPreference(Config.Type.loadMailNum.toString())).setValue("50");
		assertEquals(50, config.getLoadMailNum());
		sig.setValue("Short");
		// The title Profile reports follows the list choice.
		assertEquals("Short", new Profile(ctx, id).webmailSignatureTitle(config));
		// left in the background, the screen no longer writes the title from its own list when another screen stores a choice
		c.pause();
		config.set(Config.Type.webmailSignatureTitle, "Off");
		config.set(Config.Type.webmailSignatureNum, "Off");
		assertEquals("Off", new Profile(ctx, id).webmailSignatureTitle(config));

		// a saved signature the server no longer offers falls back to the default, and the user is told
		config.set(Config.Type.webmailSignatureTitle, "Gone");
		// A new SetupOption finds the stored title Gone missing from its list, writes Default back
		// and shows a dialog.
		Robolectric.buildActivity(SetupOption.class).setup();
		assertEquals("Default", config.get(Config.Type.webmailSignatureTitle, ""));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// restored after the process was ended in the background: a new process has none of the screen's statics
		Bundle state = new Bundle();
		// Saving state and then nulling the statics cfg, cwm and pref stands in for a new process.
		// The restored screen must still offer the same four signature entries.
		Robolectric.buildActivity(SetupOption.class).setup().saveInstanceState(state);
		for (String name : new String[] { "cfg", "cwm", "pref" })
			ReflectionHelpers.setStaticField(SetupOption.class, name, null);
		pf = (PreferenceFragment) Robolectric.buildActivity(SetupOption.class).setup(state).get().getFragmentManager().findFragmentById(android.R.id.content);
		assertArrayEquals(new CharSequence[] { "Off", "Default", "Work", "Short" }, ((ListPreference) pf.findPreference(Config.Type.webmailSignatureNum.toString())).getEntries());
	}
}
