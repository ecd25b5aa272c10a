/*
 * Sets up and tears down the shared fixture for the Robolectric job tests: each test gets a newly
 * started mail server on a port the system picks, the application context and a Config over it.
 * Subclasses call setUpConnection or login first, then use the helpers to idle the main looper,
 * read views and notifications, and ask the server directly what a mailbox holds. Teardown must
 * first let app threads go quiet, then stop the server and reset the static database handle and
 * FileProvider cache, because those statics outlive one test's application. The two shadows parcel
 * every broadcast and keep the StrictMode VM policy from being installed.
 */
package com.welrevia.appmail;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.os.StrictMode;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belrodor.api.client.MailAPI;
import com.belrodor.api.shared.MailInfo;
import com.welrevia.appmail.activity.FolderMails;
import com.welrevia.appmail.fragments.ListMailsFragment;
import com.welrevia.appmail.service.CmdService;
import com.welrevia.appmail.utl.BaseApp;
import com.welrevia.appmail.utl.CmdOper;
import com.welrevia.appmail.utl.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import webmail.WebMailServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Base of the app's job tests: the WebMail stand-in on a free loopback port, and a logged-in account. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = { AppTest.ParcelledBroadcast.class, AppTest.NoVmPolicy.class })
public abstract class AppTest {
	// Two accounts the server accepts: the tests log in as the first and send mail from the
	// second.
	protected static final String ALICE = "alice@example.com", ALICE_PW = "alice-pw1";
	protected static final String BOB = "bob@example.com", BOB_PW = "bob-pw1";

	protected WebMailServer server;
	protected Context ctx;
	protected Config config;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port; setUpConnection reads the real one back
		// through getPort.
		server = WebMailServer.start(0, null);
		ctx = RuntimeEnvironment.getApplication();
		// A new Config over this test's application, so settings written by an earlier test are
		// not seen.
		config = new Config(ctx);
		// Robolectric reports no free space unless told; the cache limits compare with it
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
	}

	@After
	public void stopServer() throws Exception {
		// app tasks still running would reopen the database on this test's files once the handle is dropped
		for (int quiet = 0, i = 0; quiet < 3 && i < 300; i++, Thread.sleep(20)) {
			// Idling first lets results posted to the main thread run, so tasks waiting on them
			// can finish.
			idle();
			// Three polls in a row with no app thread count as quiet, and any busy poll resets the
			// count; after 300 polls of 20 ms, about six seconds, teardown goes on regardless.
			quiet = appThreadRunning() ? 0 : quiet + 1;
		}
		// Stopped only after the wait, so work still running is not cut off from the server it was
		// started against.
		server.stop();
		// the shared database handle outlives a test's application: drop it
		for (String name : new String[] { "uniqueInstance", "nDbConnect" }) {
			Field f = BaseApp.class.getDeclaredField(name);
			f.setAccessible(true);
			// The value must fit the field's type: 0 for nDbConnect, null for uniqueInstance,
			// otherwise Field.set throws. With both reset, the next BaseApp.getInstance opens a
			// database in the next test's directory.
			f.set(null, name.equals("nDbConnect") ? (Object) 0 : null);
		}
		// so do the FileProvider's roots, which lie in each test's own directories
		ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
	}

	// True while any other thread has a frame in the app's package or in AsyncTask, which covers
	// service worker threads and the AsyncTask pool. The current thread is skipped because the
	// test itself runs in that package and would always match.
	private static boolean appThreadRunning() {
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
			if (t.getKey() != Thread.currentThread())
				for (StackTraceElement f : t.getValue())
					if (f.getClassName().startsWith("com.welrevia.appmail.") || f.getClassName().startsWith("android.os.AsyncTask"))
						return true;
		return false;
	}

	/** Fills the connection settings as the login screen does; the account is not logged in yet. */
	protected void setUpConnection(String user, String pw) {
		// Loopback host, plain HTTP and the port read from the running server, so the app talks to
		// this test's server.
		config.setHost("127.0.0.1");
		config.setPort(String.valueOf(server.getPort()));
		config.setEmail(user);
		config.setPw(pw);
		config.setHttps(false);
	}

	/** Logs in as LoginMail's doAuth does and returns the account's local id. */
	protected long login(String user, String pw) {
		setUpConnection(user, pw);
		// The returned key must equal the one Config now holds, proving the login both succeeded
		// and was stored.
		String key = CmdOper.getLoginKey(config);
		assertEquals(key, config.get(Config.Type.KEY, ""));
		config.set(Config.Type.LOGIN, true);
		config.set(Config.Type.VERSION, "1.0");
		// CacheData resolves the local account id from the Config filled just above.
		return new CacheData(config, ctx).lMailId;
	}

	/** A key of the account's own, as another device would hold it, to check what the server holds. */
	protected static String key(String user, String pw) {
		// A separate login through MailAPI, so checks do not depend on the app's cache or its
		// stored key.
		return MailAPI.login(user, pw, "1.0").getKey();
	}

	// Only the first 100 mails from offset 0 are searched; the first subject match wins, and a
	// null subject never matches because equals is called on the argument.
	protected static MailInfo find(String key, String folder, String subject) {
		for (MailInfo i : MailAPI.getMailList(key, folder, 0, 100).getData())
			if (subject.equals(i.getSubject()))
				return i;
		return null;
	}

	/** Runs the main looper until the condition holds, letting background work go on. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 300 rounds of 20 ms; the condition is tested after each idle so callbacks that
		// background threads posted to the main thread have already run.
		for (int i = 0; i < 300; i++) {
			idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		fail("timed out");
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected Notification notification(int id) {
		return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	protected static ListMailsFragment list(FolderMails a) {
		return (ListMailsFragment) a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** The folder tree as the drawer shows it: "name=count ...". */
	protected static String tree(FolderMails a) {
		ListView tree = a.findViewById(R.id.tree_boxes);
		StringBuilder s = new StringBuilder();
		for (int p = 0; p < tree.getCount(); p++) {
			View v = tree.getAdapter().getView(p, null, tree);
			s.append(text(v, R.id.demo_list_item_description)).append('=').append(text(v, R.id.num_of_mails)).append(' ');
		}
		return s.toString().trim();
	}

	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Replays the offline command queue, as CmdService does when started. */
	protected void runCmdService(long lMailId) {
		// doCmd is called directly on the created service, skipping onStartCommand, with the id
		// passed both in the intent and as the argument.
		Intent i = new Intent(ctx, CmdService.class).putExtra("EXTRAS_lMailId", lMailId);
		Robolectric.buildService(CmdService.class, i).create().get().doCmd(lMailId);
	}

	/** The intent as a device delivers it: parcelled, so the sender's objects are not shared. */
	protected static Intent parcelled(Intent intent) {
		// Writing to and reading from a Parcel yields new extras objects, so changes the sender
		// makes afterwards never reach the copy; the parcel is recycled once the copy exists.
		Parcel p = Parcel.obtain();
		intent.writeToParcel(p, 0);
		p.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		return copy;
	}

	/** Broadcasts reach their receivers parcelled (AppMail clears the count map it sent right after sending). */
	@Implements(className = ShadowContextImpl.CLASS_NAME)
	public static class ParcelledBroadcast extends ShadowContextImpl {
		@Implementation
		protected void sendBroadcast(Intent intent) {
			super.sendBroadcast(parcelled(intent));
		}
	}

	/**
	 * The app's StrictMode VM policy ends the process on a leaked database or closable; here every test's providers
	 * and handles are left behind in one JVM, so the policy is not applied.
	 */
	@Implements(StrictMode.class)
	public static class NoVmPolicy {
		/**
		 * Left empty so no policy is ever installed.
		 */
		@Implementation
		protected static void setVmPolicy(StrictMode.VmPolicy policy) {
		}
	}
}
