/*
 * Follows the main screen and the mail view from LoginMail's hand-over on. It covers the folder
 * tree and its counts, the virtual boxes, list caching, paging and refresh, notifications, reading
 * and paging between mails, blocked images, attachment download and viewing, and calendar replies.
 * openMain builds LoginMail, builds FolderMails from the intent it started, and waits for rows;
 * openMail taps a row and builds AppMail once the current page's WebView holds HTML. page() finds
 * the ScreenSlidePageFragment whose "page" argument is the pager's current item, and body() reads
 * the data last given to that WebView. Server state is checked through the client API with each
 * account's own key.
 */
package com.welrevia.appmail;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.belrodor.api.client.MailAPI;
import com.belrodor.api.client.MailCalAPI;
import com.belrodor.api.shared.Draft;
import com.belrodor.api.shared.EmailAddress;
import com.belrodor.api.shared.MailFlag;
import com.belrodor.api.shared.MailInfo;
import com.belrodor.api.shared.calendar.CalendarData;
import com.welrevia.appmail.activity.AppMail;
import com.welrevia.appmail.activity.FolderMails;
import com.welrevia.appmail.activity.LoginMail;
import com.welrevia.appmail.fragments.ListMailsFragment;
import com.welrevia.appmail.fragments.ScreenSlidePageFragment;
import com.welrevia.appmail.utl.Config.Type;
import com.welrevia.appmail.utl.Utility;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs of the main screen and of reading a mail, from LoginMail's hand-over to FolderMails on. */
public class MailReadingJobsTest extends AppTest {
	/**
	 * The attachment's expected text; downloaded and viewed files are decoded as UTF-8 and must
	 * equal it exactly.
	 */
	private static final String REPORT = "Quarterly report\nRevenue: 42\nCosts: 17\n";
	/**
	 * The image bytes the test expects from the logo image; they are compared with the cached file
	 * the page shows and with the file saved to Downloads.
	 */
	private static final byte[] LOGO = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR4nGOQSzmBFTEMLQkAEihSgcW67YAAAAAASUVORK5CYII=");

	/** LoginMail of a logged-in account, started by the intent, hands over to the main screen. */
	private ActivityController<FolderMails> openMain(Intent intent) throws Exception {
		// For an account that is already logged in, LoginMail starts FolderMails instead of asking
		// for credentials, so its next started intent builds the main screen.
		LoginMail login = Robolectric.buildActivity(LoginMail.class, intent).setup().get();
		ActivityController<FolderMails> c = Robolectric.buildActivity(FolderMails.class, shadowOf(login).getNextStartedActivity()).setup();
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // the permission request
		// The list fragment and at least one row must exist before any test reads the list.
		waitFor(() -> list(c.get()) != null && list(c.get()).adapter.getCount() > 0);
		return c;
	}

	private FolderMails openMain() throws Exception {
		return openMain(new Intent(ctx, LoginMail.class)).get();
	}

	/**
	 * The loop does not stop at a match, so every row whose description equals name is tapped; the
	 * tap passes a null view.
	 */
	private static void clickBox(FolderMails a, String name) {
		ListView tree = a.findViewById(R.id.tree_boxes);
		for (int p = 0; p < tree.getCount(); p++)
			if (name.equals(text(tree.getAdapter().getView(p, null, tree), R.id.demo_list_item_description)))
				tree.performItemClick(null, p, tree.getAdapter().getItemId(p));
	}

	/** The subjects of the list, unread ones marked with "*". */
	private static String subjects(FolderMails a) {
		// Unlike the operation tests' helper, subjects are separated rather than terminated, and
		// stars are not marked.
		StringBuilder s = new StringBuilder();
		for (MailItem m : list(a).adapter.getItems())
			s.append(s.length() > 0 ? "|" : "").append(m.SUBJECT).append(m.isRead() ? "" : "*");
		return s.toString();
	}

	/** Taps the row of the mail and opens the AppMail it starts, once its page shows the body. */
	private ActivityController<AppMail> openMail(FolderMails a, String subject) throws Exception {
		ListView lv = list(a).LvMail;
		shadowOf(lv).populateItems();
		// Only laid-out children are searched. The instanceof check skips rows that are not mails,
		// and the loop does not stop at a match, so every match is clicked.
		for (int p = 1; p < lv.getChildCount(); p++)
			if (lv.getItemAtPosition(p) instanceof MailItem && subject.equals(((MailItem) lv.getItemAtPosition(p)).SUBJECT))
				lv.performItemClick(lv.getChildAt(p), p, lv.getItemIdAtPosition(p));
		ActivityController<AppMail> c = Robolectric.buildActivity(AppMail.class, parcelled(shadowOf(a).getNextStartedActivity())).setup();
		// The wait ends once the current page's WebView was given HTML containing a paragraph,
		// which means the body has loaded.
		waitFor(() -> body(page(c.get())).contains("<p>"));
		return c;
	}

	/** The view of the pager's current page. */
	private static View page(AppMail m) {
		// The pager keeps neighbouring pages as fragments too, so the "page" argument must match
		// the current item. The result is null if none matches, and body() then gives "".
		for (Fragment f : m.getSupportFragmentManager().getFragments())
			if (f instanceof ScreenSlidePageFragment && f.getArguments().getInt("page") == m.mPager.getCurrentItem())
				return f.getView();
		return null;
	}

	private static String body(View page) {
		ShadowWebView.LoadDataWithBaseURL d = page == null ? null
				: shadowOf((WebView) page.findViewById(R.id.body)).getLastLoadDataWithBaseURL();
		return d == null ? "" : d.data;
	}

	/** A finger drag on the view from y0 to y1. */
	private static void drag(View v, float y0, float y1) {
		// Ten move events, 10 ms apart, cover the distance evenly, then UP follows at 120 ms. For
		// example, drag(v, 150, 10) steps 14 px upward each time, which scrolls toward the end.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y0, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, y0 + (y1 - y0) * i / 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 50, y1, 0));
	}

	/** Bob sends Alice a mail, as from his own device. */
	private static void bobSends(String subject, String content) {
		Draft d = new Draft();
		d.setTo(new HashSet<>(Collections.singleton(new EmailAddress("Alice Chen", ALICE))));
		d.setSubject(subject);
		d.setContent(content);
		// Sent through the API with the sending account's key, so the app only learns of the mail
		// from the server.
		assertNotNull(MailAPI.sendMail(key(BOB, BOB_PW), d));
	}

	private static File download(String name) {
		// The public Downloads directory, where attachment downloads and saved images are expected
		// to land.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
	}

	@Test
	public void mainScreenShowsTheTreeWithCountsAndTheStarAndUnreadBoxes() throws Exception {
		login(ALICE, ALICE_PW);
		FolderMails a = openMain();
		// unread counts, the whole count for Drafts and .Star; the virtual boxes after the system boxes
		assertEquals("Inbox=2 Drafts=1 Sent=0 Trash=0 Starred=1 Unread=2 Projects=0", tree(a));
		assertEquals("Inbox", a.getActionBar().getTitle());
		// The subtitle gives Inbox's total of four mails, while the tree shows unread counts.
		assertEquals("4 mails", a.getActionBar().getSubtitle());
		clickBox(a, "Starred");
		waitFor(() -> "Starred".equals(a.getActionBar().getTitle()) && list(a).adapter.getCount() > 0);
		// The Starred box lists only the one starred mail, which is unread.
		assertEquals("Lunch on Friday?*", subjects(a));
		clickBox(a, "Unread");
		waitFor(() -> "Unread".equals(a.getActionBar().getTitle()) && list(a).adapter.getCount() > 0);
		assertEquals("Lunch on Friday?*|Conference photos*", subjects(a));
	}

	@Test
	@Config(qualifiers = "h240dp") // a list of two mails fills the screen
	public void folderListShowsTheCacheFirstThenRefreshesAndLoadsMore() throws Exception {
		login(ALICE, ALICE_PW);
		// With loadMailNum at 2 each page holds two mails, so the other two arrive only when the
		// list is scrolled to its end.
		config.set(Type.loadMailNum, "2");
		ActivityController<FolderMails> c = openMain(new Intent(ctx, LoginMail.class));
		FolderMails a = c.get();
		assertEquals("Lunch on Friday?*|Conference photos*", subjects(a));
		drag(list(a).LvMail, 150, 10); // scroll to the end
		waitFor(() -> list(a).adapter.getCount() == 4);
		assertEquals("Lunch on Friday?*|Conference photos*|Quarterly report|Welcome aboard", subjects(a));
		View row = list(a).adapter.getView(2, null, list(a).LvMail);
		assertEquals("Quarterly report", text(row, R.id.subject));
		// The summary is empty because SHOW_SUMMARY is off on this first visit.
		assertEquals("", text(row, R.id.mail_summary));
		c.pause().stop().destroy();

		// Sent after the first screen is gone, so the cached list cannot contain it.
		bobSends("Fresh news", "<p>Hot off the press.</p>");
		config.set(Type.SHOW_SUMMARY, true);
		FolderMails b = openMain();
		// the list kept from the last visit, without the new mail
		assertEquals("Lunch on Friday?*|Conference photos*|Quarterly report|Welcome aboard", subjects(b));
		row = list(b).adapter.getView(2, null, list(b).LvMail);
		// With SHOW_SUMMARY on, the cached row now shows the start of the body text.
		assertEquals("Hi Alice, the quarterly report is attached. Bob", text(row, R.id.mail_summary));
		drag(list(b).LvMail, 10, 400); // pull down
		waitFor(() -> subjects(b).startsWith("Fresh news*") && tree(b).startsWith("Inbox=3"));
		// The refresh replaces the list with the first page, two mails with loadMailNum still at
		// 2; the new unread mail leads it.
		assertEquals("Fresh news*|Lunch on Friday?*", subjects(b));
		// The total grows from four to five with the new mail.
		assertEquals("5 mails", b.getActionBar().getSubtitle());
		assertTrue(tree(b), tree(b).contains("Unread=3"));
	}

	@Test
	public void notificationOpensItsBox() throws Exception {
		login(ALICE, ALICE_PW);
		// The tap intent for the ".Unread" box goes through LoginMail like a launch, and must end
		// on that box.
		PendingIntent tap = Utility.getNotifyClickIntent(ctx, ".Unread");
		FolderMails a = openMain(shadowOf(tap).getSavedIntent()).get();
		assertEquals("Unread", a.getActionBar().getTitle());
		assertEquals("Lunch on Friday?*|Conference photos*", subjects(a));
	}

	@Test
	public void listWhoseViewIsRebuiltStillShowsAMailRead() throws Exception {
		login(ALICE, ALICE_PW);
		FolderMails a = openMain();
		ListMailsFragment f = list(a);
		// Detaching and reattaching rebuilds the fragment's view while keeping the fragment, and
		// its adapter must fill again.
		a.getSupportFragmentManager().beginTransaction().detach(f).commitNow();
		a.getSupportFragmentManager().beginTransaction().attach(f).commitNow();
		waitFor(() -> f.adapter.getCount() == 4);
		// Pausing and stopping the mail view is what pushes the read mark back to the list.
		openMail(a, "Conference photos").pause().stop();
		idle();
		assertEquals("Lunch on Friday?*|Conference photos|Quarterly report|Welcome aboard", subjects(a));
	}

	@Test
	public void readAMailAndSwipeToTheNext() throws Exception {
		long id = login(ALICE, ALICE_PW);
		// Two rows are loaded, so the older mail reached next is fetched by the mail view itself.
		config.set(Type.loadMailNum, "2"); // the next mail is not in the list yet
		FolderMails a = openMain();
		ActivityController<AppMail> c = openMail(a, "Conference photos");
		AppMail m = c.get();
		View p = page(m);
		assertEquals("Inbox", m.getTitle());
		assertEquals("Conference photos", text(p, R.id.subject_summary));
		assertEquals("From: Carol Diaz", text(p, R.id.from_summary));
		assertTrue(body(p).contains("Our stand at the conference"));

		// The older button moves the pager to the next mail in list order.
		p.findViewById(R.id.older).performClick();
		waitFor(() -> body(page(m)).contains("the quarterly report is attached"));
		assertEquals("Quarterly report", text(page(m), R.id.subject_summary));
		c.pause().stop();
		idle();
		// the list and the counts show it read at once; the server once the queue ran
		assertEquals("Lunch on Friday?*|Conference photos|Quarterly report|Welcome aboard", subjects(a));
		// Only the first mail opened was unread, so Inbox and Unread drop from 2 to 1.
		assertTrue(tree(a), tree(a).startsWith("Inbox=1") && tree(a).contains("Unread=1"));
		runCmdService(id);
		String k = key(ALICE, ALICE_PW);
		assertTrue(find(k, "INBOX", "Conference photos").getSystemFlags().contains(MailFlag.SEEN));
		// the unread neighbour that was never shown stays unread
		assertFalse(find(k, "INBOX", "Lunch on Friday?").getSystemFlags().contains(MailFlag.SEEN));
	}

	@Test
	public void blockedImagesShowOnRequestAndAnImageSavesToDownloads() throws Exception {
		login(ALICE, ALICE_PW);
		// The image points at the server with the receiving account's key; the page must not load
		// it until asked.
		bobSends("Logo", "<p>Our logo:</p><img src=\"" + MailAPI.getURL() + "signatureImage.service?key="
				+ key(ALICE, ALICE_PW) + "&name=logo.png\">");
		AppMail m = openMail(openMain(), "Logo").get();
		View p = page(m);
		// The show-pictures row is visible and the body lacks the remote address, so the image is
		// blocked.
		assertEquals(View.VISIBLE, p.findViewById(R.id.show_pic_row).getVisibility());
		assertFalse(body(p).contains("signatureImage"));

		p.findViewById(R.id.show_pic_row).performClick();
		// After the tap the body refers to a local img_0 file and the row hides.
		waitFor(() -> body(p).contains("img_0") && p.findViewById(R.id.show_pic_row).getVisibility() == View.GONE);
		Matcher src = Pattern.compile("src=\"(file:[^\"]+)\"").matcher(body(p));
		assertTrue(body(p), src.find());
		// substring(5) strips the "file:" scheme to get the cached file's path.
		assertArrayEquals(LOGO, Files.readAllBytes(new File(src.group(1).substring(5)).toPath()));

		// long press on the image: "Save image"
		WebView wv = p.findViewById(R.id.body);
		// The WebView's hit test is set to report an image with that source, as a long press on
		// the image would.
		shadowOf(wv).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, src.group(1)));
		shadowOf(wv).getOnLongClickListener().onLongClick(wv);
		// Item 0 of the dialog the long press opens is the save entry.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Saved to"));
		// The toast text after "Saved to " is the saved file's path.
		File saved = new File(ShadowToast.getTextOfLatestToast().toString().substring("Saved to ".length()));
		assertEquals(download(saved.getName()), saved);
		assertArrayEquals(LOGO, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void attachmentDownloadsAfterReloginAndOpensThroughTheFileProvider() throws Exception {
		login(ALICE, ALICE_PW);
		AppMail m = openMail(openMain(), "Quarterly report").get();
		View p = page(m);
		assertEquals("report.txt", text(p, R.id.att_file_name));
		// the host reloads its pages when more of the list arrives: the attachment stays listed once
		ShadowWebView body = shadowOf((WebView) p.findViewById(R.id.body));
		ShadowWebView.LoadDataWithBaseURL shown = body.getLastLoadDataWithBaseURL();
		for (Fragment f : m.getSupportFragmentManager().getFragments())
			if (f.getView() == p)
				((ScreenSlidePageFragment) f).reloadPage();
		// The identity comparison waits for a new load object, not merely for different text.
		waitFor(() -> body.getLastLoadDataWithBaseURL() != shown);
		assertEquals(1, ((ViewGroup) p.findViewById(R.id.att_list)).getChildCount());
		// the key in the attachment's address has expired meanwhile: 403, log in again
		String dead = config.get(Type.KEY, "");
		MailAPI.logout(dead);
		p.findViewById(R.id.download_file).performClick();
		waitFor(() -> download("report.txt").isFile() && ShadowAlertDialog.getLatestAlertDialog() != null);
		// The key stored in config has changed, which shows the download logged in again.
		assertNotEquals(dead, config.get(Type.KEY, ""));
		assertEquals(REPORT, new String(Files.readAllBytes(download("report.txt").toPath()), StandardCharsets.UTF_8));
		// The dialog reports the path of the saved file.
		assertEquals(download("report.txt").getPath(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		p.findViewById(R.id.AttView).performClick();
		waitFor(() -> shadowOf(m).peekNextStartedActivity() != null);
		Intent view = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/*", view.getType());
		Uri uri = view.getData();
		assertEquals("content://com.welrevia.appmail.provider.FileProvider", uri.getScheme() + "://" + uri.getAuthority());
		// the provider's "external" path is the external storage
		File viewed = new File(Environment.getExternalStorageDirectory(), uri.getPath().substring("/external/".length()));
		assertEquals(REPORT, new String(Files.readAllBytes(viewed.toPath()), StandardCharsets.UTF_8));

		// a second download keeps the first file
		p.findViewById(R.id.download_file).performClick();
		// The second copy gets "(1)" before the extension instead of overwriting report.txt.
		waitFor(() -> download("report(1).txt").isFile());
		assertEquals(REPORT, new String(Files.readAllBytes(download("report(1).txt").toPath()), StandardCharsets.UTF_8));

		// no app opens the file: the user is told
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		p.findViewById(R.id.AttView).performClick();
		waitFor(() -> "No app can open this file.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void attachmentThatCannotBeFetchedIsNeitherSavedNorOpened() throws Exception {
		login(ALICE, ALICE_PW);
		AppMail m = openMail(openMain(), "Quarterly report").get();
		View p = page(m);
		server.stop(); // the server is out of reach now
		p.findViewById(R.id.download_file).performClick();
		// Only the failure toast appears, counted as the first toast of the test.
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertEquals("Download failed.", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing()); // the progress, no "saved to"
		assertFalse(download("report.txt").exists());
		p.findViewById(R.id.AttView).performClick();
		// Trying to view the file that was never saved gives a second toast and starts no
		// activity.
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertNull(shadowOf(m).getNextStartedActivity());
	}

	@Test
	public void invitationReplyReachesTheServer() throws Exception {
		login(BOB, BOB_PW);
		AppMail m = openMail(openMain(), "Invitation: Design review").get();
		View p = page(m);
		// The reply row is visible only because the mail carries an invitation.
		assertEquals(View.VISIBLE, p.findViewById(R.id.show_cal_reply).getVisibility());
		p.findViewById(R.id.cal_reply_accept).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Accept reply sent", ShadowToast.getTextOfLatestToast());
		String k = key(BOB, BOB_PW);
		MailInfo i = find(k, "INBOX", "Invitation: Design review");
		// The reply is read back from the server's copy of the mail.
		assertEquals(CalendarData.ReplyStat.ACCEPTED, MailAPI.getMail(k, "INBOX", i.getUid(), true).getCalendarReply());

		// the event is gone: the reply fails and says so
		CalendarData e = new CalendarData();
		e.setId("1");
		e.setGroupId(1);
		// The event is deleted through the other account's key, so the logged-in account's next
		// reply has no event to answer.
		assertTrue(MailCalAPI.deleteCalendar(key(ALICE, ALICE_PW), e).isSuccess());
		p.findViewById(R.id.cal_reply_deny).performClick();
		// The wait ends on any toast other than the earlier accept one.
		waitFor(() -> !"Accept reply sent".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Decline reply failed", ShadowToast.getTextOfLatestToast());
	}

}
