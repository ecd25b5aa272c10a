/*
 * Drives each mail operation (marking read or unread, starring, moving, deleting to Trash and
 * forever, multi-select actions and search) through the real activities under Robolectric. Each
 * test checks the list and folder counts at once, then checks flags or folders on the server after
 * runCmdService has run the queued commands. main() counts tree-refresh broadcasts before
 * FolderMails exists, and main() and openBox wait on that count, so tree(a) is current before it
 * is compared with TREE. The other helpers find rows by subject, build AppMail from the intent the
 * list started, and press menu items and dialog entries, calling idle() so posted main-thread work
 * runs before any assertion.
 */
package com.welrevia.appmail;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.widget.ListView;

import com.belrodor.api.shared.MailFlag;
import com.welrevia.appmail.activity.AppMail;
import com.welrevia.appmail.activity.FolderMails;
import com.welrevia.appmail.activity.SearchListMailsResult;
import com.welrevia.appmail.fragments.ListMailsFragment;
import com.welrevia.appmail.utl.Config;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The mail operations (issue 10 "Mail operations"), each started from the UI, then checked on the server after CmdService. */
public class MailOperationJobsTest extends AppTest {

	/**
	 * Authority of the search suggestion provider; the search test queries its suggestions table
	 * to count the queries that were saved.
	 */
	private static final String SUGGESTIONS = "com.welrevia.appmail.provider.SearchSuggestionProvider";
	/**
	 * The three placeholders are Inbox's unread count, the Starred count and the Unread box count.
	 * For example, String.format(TREE, 2, 1, 2) is the fixture's starting tree, and every test
	 * expects Drafts=1 and zero for Sent, Trash and Projects.
	 */
	private static final String TREE = "Inbox=%d Drafts=1 Sent=0 Trash=0 Starred=%d Unread=%d Projects=0";

	/**
	 * Tree-refresh broadcasts received since main() registered its receiver; main waits for it to
	 * reach exactly one, and openBox waits for it to grow.
	 */
	private int nTrees;

	/** The main screen on INBOX, once its list and the folder tree that a list from the server refreshes are loaded. */
	private FolderMails main() throws Exception {
		// Registered before the activity is built so the first refresh broadcast cannot arrive
		// unseen; the receiver stays registered for the whole test.
		ctx.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				nTrees++;
			}
		}, new IntentFilter("com.welrevia.appmail.FolderMails.BROADCAST_UPD_TREE"));
		FolderMails a = Robolectric.buildActivity(FolderMails.class, new Intent(ctx, FolderMails.class)).setup().get();
		// All three conditions are needed: the fragment exists, its first load has ended, and one
		// tree refresh arrived, so both the list and the counts reflect the server.
		waitFor(() -> list(a) != null && !list(a).bFirstLoad && nTrees == 1);
		return a;
	}

	/**
	 * The result is "|"-terminated, with "*" after unread and "+" after starred subjects. For
	 * example, an unread starred mail gives "Lunch on Friday?*+|", and an empty list gives "".
	 */
	private static String subjects(ListMailsFragment f) {
		StringBuilder sb = new StringBuilder();
		for (MailItem m : f.adapter.getItems())
			sb.append(m.SUBJECT).append(m.isRead() ? "" : "*").append(m.isStar() ? "+" : "").append('|');
		return sb.toString();
	}

	/**
	 * The row is tapped through the tree's own adapter view and id, as a user tap would deliver
	 * them.
	 */
	private void openBox(FolderMails a, int nPos) throws Exception {
		ListView tree = a.findViewById(R.id.tree_boxes);
		tree.performItemClick(tree.getAdapter().getView(nPos, null, tree), nPos, tree.getAdapter().getItemId(nPos));
		// Captured after the click, so the wait requires a refresh newer than every one counted so
		// far, and not merely main's first.
		int n = nTrees;
		waitFor(() -> list(a).nInListBoxPos == nPos && !list(a).bFirstLoad && nTrees > n);
	}

	/** The list row of the mail with this subject. */
	private static int row(ListMailsFragment f, String subject) {
		// Lays out the rows so that getChildAt(p) in the callers returns a real view for the
		// position found.
		shadowOf(f.LvMail).populateItems();
		// Position 0 is never searched. Every other item is cast to MailItem, and the first
		// subject match wins.
		for (int p = 1; p < f.LvMail.getCount(); p++)
			if (subject.equals(((MailItem) f.LvMail.getItemAtPosition(p)).SUBJECT))
				return p;
		// The message includes the current subjects, so a failing lookup shows what the list
		// actually held.
		throw new AssertionError("no " + subject + " in " + subjects(f));
	}

	/** Taps the mail in the list and opens the mail view it starts. */
	private static ActivityController<AppMail> open(FolderMails a, String subject) throws Exception {
		ListView lv = list(a).LvMail;
		int p = row(list(a), subject);
		lv.performItemClick(lv.getChildAt(p), p, lv.getItemIdAtPosition(p));
		// Robolectric only records the started intent; the view is built here from it, and
		// getNextStartedActivity consumes it so later checks see only newer starts.
		ActivityController<AppMail> m = Robolectric.buildActivity(AppMail.class, shadowOf(a).getNextStartedActivity()).setup();
		// A non-null pager adapter is the sign that the mail view has received its list and can
		// show pages.
		waitFor(() -> m.get().mPager.getAdapter() != null);
		return m;
	}

	/** Long-presses the rows of these mails: the list's multi-choice mode. */
	private static void select(ListMailsFragment f, String... subjects) {
		for (String s : subjects) {
			int p = row(f, s);
			// Each call runs the list's long-click listener on one row; after two calls the tests
			// expect f.mode to be titled with a count of 2.
			f.LvMail.getOnItemLongClickListener().onItemLongClick(f.LvMail, f.LvMail.getChildAt(p), p, f.LvMail.getItemIdAtPosition(p));
		}
	}

	private static void menu(AppMail m, int id) {
		// Runs the item as if it were picked from the options menu, then idles so dialogs, toasts
		// and list updates are in place.
		shadowOf(m).getOptionsMenu().performIdentifierAction(id, 0);
		idle();
	}

	/** Taps the entry of the latest list dialog. */
	private static void choose(String entry) {
		// Entries are matched by the toString() of each adapter item; only the latest dialog is
		// searched.
		ListView l = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int p = 0; p < l.getAdapter().getCount(); p++)
			if (entry.equals(l.getAdapter().getItem(p).toString())) {
				shadowOf(l).performItemClick(p);
				idle();
				return;
			}
		throw new AssertionError("no " + entry);
	}

	/**
	 * Read from the server through a fresh key, so the result shows what the queued commands did
	 * and not the app's local state.
	 */
	private Set<MailFlag> flags(String folder, String subject) {
		return find(key(ALICE, ALICE_PW), folder, subject).getSystemFlags();
	}

	/** The search dialog's ACTION_SEARCH, as the system sends it to the searchable activity. */
	private SearchListMailsResult search(String query) throws Exception {
		// Built by hand as the system would deliver a search, so the activity's ACTION_SEARCH path
		// runs without a real search dialog.
		Intent i = new Intent(ctx, SearchListMailsResult.class).setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
		SearchListMailsResult s = Robolectric.buildActivity(SearchListMailsResult.class, i).setup().get();
		waitFor(() -> !found(s).bFirstLoad);
		return s;
	}

	private static ListMailsFragment found(SearchListMailsResult s) {
		// The result list is the fragment placed in content_frame.
		return (ListMailsFragment) s.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	@Test
	public void openingMarksReadAndTheMoveDialogMarksUnread() throws Exception {
		long id = login(ALICE, ALICE_PW);
		FolderMails a = main();
		// The start state: two unread in Inbox, one starred, two in the Unread box.
		assertEquals(String.format(TREE, 2, 1, 2), tree(a));
		ActivityController<AppMail> m = open(a, "Conference photos");
		// The read mark reaches the list and the counts only once the mail view pauses and idle()
		// has run.
		m.pause();
		idle();
		assertEquals("Lunch on Friday?*+|Conference photos|Quarterly report|Welcome aboard|", subjects(list(a)));
		assertEquals(String.format(TREE, 1, 1, 1), tree(a));
		// The server flag changes only after the command service runs the queue; the asserts
		// before this one see only local state.
		runCmdService(id);
		assertTrue(flags("INBOX", "Conference photos").contains(MailFlag.SEEN));

		// Resumed so its options menu is live again for the second operation.
		m.resume();
		menu(m.get(), R.id.menu_label);
		// "Unread" is an entry of the label dialog; it marks the mail unread with a toast and,
		// unlike a move, leaves the view open.
		choose("Unread");
		assertEquals(ctx.getString(R.string.msg_mark_unread), ShadowToast.getTextOfLatestToast());
		assertFalse(m.get().isFinishing());
		m.pause();
		idle();
		// The counts return to the start state, because the one mail marked read is unread again.
		assertEquals(String.format(TREE, 2, 1, 2), tree(a));
		runCmdService(id);
		assertFalse(flags("INBOX", "Conference photos").contains(MailFlag.SEEN));
	}

	@Test
	public void starFromTheListIconAndUnstarFromTheMailMenu() throws Exception {
		long id = login(ALICE, ALICE_PW);
		FolderMails a = main();
		ListMailsFragment f = list(a);
		f.LvMail.getChildAt(row(f, "Quarterly report")).findViewById(R.id.vClick_Star).performClick();
		idle();
		// Starring from the row icon raises Starred to 2; the unread counts stay at 2.
		assertEquals(String.format(TREE, 2, 2, 2), tree(a));

		ActivityController<AppMail> m = open(a, "Lunch on Friday?");
		Menu menu = shadowOf(m.get()).getOptionsMenu();
		// This mail is already starred, so the item offers to cancel the star; after the tap the
		// title flips to offer adding it.
		assertEquals(ctx.getString(R.string.menu_star_cancel), menu.findItem(R.id.menu_ivStar).getTitle());
		menu(m.get(), R.id.menu_ivStar);
		assertEquals(ctx.getString(R.string.menu_star_add), menu.findItem(R.id.menu_ivStar).getTitle());
		m.pause();
		idle();
		// Opening the mail read it, so Inbox and Unread drop to 1, and the unstar brings Starred
		// back to 1 after the earlier star made it 2.
		assertEquals(String.format(TREE, 1, 1, 1), tree(a));
		runCmdService(id);
		assertTrue(flags("INBOX", "Quarterly report").contains(MailFlag.FLAGGED));
		assertFalse(flags("INBOX", "Lunch on Friday?").contains(MailFlag.FLAGGED));
	}

	@Test
	public void deleteMovesToTrashAndDeletesForeverFromTrashOnlyOnceConfirmed() throws Exception {
		long id = login(ALICE, ALICE_PW);
		FolderMails a = main();
		ActivityController<AppMail> m = open(a, "Welcome aboard");
		// Outside Trash, delete moves the mail to Trash with no confirmation and closes the view.
		menu(m.get(), R.id.menu_delete_auto);
		assertTrue(m.get().isFinishing());
		assertEquals(ctx.getString(R.string.msg_delete_auto_one_notice), ShadowToast.getTextOfLatestToast());
		// The mail leaves the list at once; the server move waits for runCmdService.
		assertEquals("Lunch on Friday?*+|Conference photos*|Quarterly report|", subjects(list(a)));
		// Destroyed so the next open() builds a fresh mail view from a new intent.
		m.pause().stop().destroy();
		runCmdService(id);
		String k = key(ALICE, ALICE_PW);
		assertNull(find(k, "INBOX", "Welcome aboard"));
		assertNotNull(find(k, "INBOX.Trash", "Welcome aboard"));

		// Tree position 3 is Trash, in the order the TREE text shows.
		openBox(a, 3);
		m = open(a, "Old newsletter");
		menu(m.get(), R.id.menu_delete_auto);
		// Inside Trash the same menu item asks first, with the mail's subject as the dialog
		// message.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Old newsletter", shadowOf(d).getMessage());
		// Cancelling keeps the view open and queues nothing, so the mail is still in Trash after
		// the queue runs.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(m.get().isFinishing());
		runCmdService(id);
		assertNotNull(find(k, "INBOX.Trash", "Old newsletter"));
		// Confirming this time closes the view and removes the mail for good, while the mail moved
		// there earlier stays.
		menu(m.get(), R.id.menu_delete_auto);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(m.get().isFinishing());
		runCmdService(id);
		assertNull(find(k, "INBOX.Trash", "Old newsletter"));
		assertNotNull(find(k, "INBOX.Trash", "Welcome aboard"));
	}

	@Test
	public void moveDialogMovesToAnotherFolderOnly() throws Exception {
		long id = login(ALICE, ALICE_PW);
		FolderMails a = main();
		ActivityController<AppMail> m = open(a, "Quarterly report");
		menu(m.get(), R.id.menu_label);
		// The dialog opens with position 0 checked; the next step shows that choosing Inbox, the
		// mail's current folder, leaves the view open.
		assertEquals(0, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCheckedItemPosition());
		choose("Inbox");
		assertFalse(m.get().isFinishing());
		menu(m.get(), R.id.menu_label);
		choose("Projects");
		assertTrue(m.get().isFinishing());
		// The toast names the target folder; the mail leaves the list at once and the server after
		// the queue runs.
		assertEquals(ctx.getString(R.string.msg_moved_one_notice, "Projects"), ShadowToast.getTextOfLatestToast());
		assertEquals("Lunch on Friday?*+|Conference photos*|Welcome aboard|", subjects(list(a)));
		runCmdService(id);
		String k = key(ALICE, ALICE_PW);
		assertNull(find(k, "INBOX", "Quarterly report"));
		assertNotNull(find(k, "INBOX.Projects", "Quarterly report"));
	}

	@Test
	public void multiSelectMarksAndMoves() throws Exception {
		long id = login(ALICE, ALICE_PW);
		FolderMails a = main();
		ListMailsFragment f = list(a);
		select(f, "Quarterly report", "Welcome aboard");
		// The action mode's title carries the number of selected rows.
		assertEquals(ctx.getString(R.string.multiSelectedRecentRecord, 2), f.mode.getTitle());
		f.mode.getMenu().performIdentifierAction(R.id.menu_unread_read, 0);
		idle();
		// Choosing an entry ends the action mode, so f.mode becomes null.
		choose("Unread");
		assertNull(f.mode);
		assertEquals("Lunch on Friday?*+|Conference photos*|Quarterly report*|Welcome aboard*|", subjects(f));
		// All four Inbox mails are now unread, giving Inbox=4 and Unread=4 while Starred stays 1.
		assertEquals(String.format(TREE, 4, 1, 4), tree(a));

		select(f, "Lunch on Friday?", "Quarterly report");
		f.mode.getMenu().performIdentifierAction(R.id.menu_label, 0);
		idle();
		choose("Projects");
		assertEquals(ctx.getString(R.string.msg_moved_multi_notice, 2), ShadowToast.getTextOfLatestToast());
		// The two moved mails leave the list straight away.
		assertEquals("Conference photos*|Welcome aboard*|", subjects(f));
		runCmdService(id);
		assertFalse(flags("INBOX", "Welcome aboard").contains(MailFlag.SEEN));
		assertFalse(flags("INBOX.Projects", "Quarterly report").contains(MailFlag.SEEN));
		// The move keeps the mail's existing flags: the starred mail is still flagged in Projects,
		// and the mail marked unread is still unseen.
		assertTrue(flags("INBOX.Projects", "Lunch on Friday?").contains(MailFlag.FLAGGED));

		openBox(a, 4); // Starred: a mail already in the chosen folder stays
		ListMailsFragment star = list(a);
		select(star, "Lunch on Friday?");
		star.mode.getMenu().performIdentifierAction(R.id.menu_label, 0);
		idle();
		choose("Projects");
		// The toast counts one failure, and the mail stays in the Starred list.
		assertEquals(ctx.getString(R.string.msg_moved_multi_fail, 1), ShadowToast.getTextOfLatestToast());
		assertEquals("Lunch on Friday?*+|", subjects(star));
	}

	@Test
	public void multiSelectDeletesToTrashAndForeverOnlyOnceConfirmed() throws Exception {
		long id = login(ALICE, ALICE_PW);
		FolderMails a = main();
		ListMailsFragment f = list(a);
		select(f, "Conference photos", "Welcome aboard");
		f.mode.getMenu().performIdentifierAction(R.id.menu_delete_auto, 0);
		idle();
		// From Inbox the multi delete needs no confirmation; the toast carries the count.
		assertEquals(ctx.getString(R.string.msg_delete_auto_multi_notice, 2), ShadowToast.getTextOfLatestToast());
		assertEquals("Lunch on Friday?*+|Quarterly report|", subjects(f));
		// One of the two deleted mails was unread, so Inbox and Unread drop from 2 to 1.
		assertEquals(String.format(TREE, 1, 1, 1), tree(a));
		runCmdService(id);

		openBox(a, 3);
		f = list(a);
		// Trash now also holds the two mails moved there above; only two of them are selected.
		select(f, "Old newsletter", "Welcome aboard");
		f.mode.getMenu().performIdentifierAction(R.id.menu_delete_auto, 0);
		idle();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// In Trash the multi delete asks first, titled with the number of selected mails.
		assertEquals(ctx.getString(R.string.msg_delete, 2), shadowOf(d).getTitle());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Conference photos*|", subjects(f));
		runCmdService(id);
		String k = key(ALICE, ALICE_PW);
		assertNull(find(k, "INBOX.Trash", "Old newsletter"));
		assertNull(find(k, "INBOX.Trash", "Welcome aboard"));
		// The mail left unselected stays in Trash after the queue runs.
		assertNotNull(find(k, "INBOX.Trash", "Conference photos"));
	}

	@Test
	public void searchSimpleSkipsSummaryAndTrashAdvancedIncludesThem() throws Exception {
		login(ALICE, ALICE_PW);
		main();
		config.set(Config.Type.ADVANCED_SEARCH, false);
		SearchListMailsResult s = search("lunch");
		// The action bar title joins the platform's search label and the query.
		assertEquals(ctx.getString(android.R.string.search_go) + ": lunch", s.getActionBar().getTitle());
		assertEquals("Re: Lunch on Friday?|Lunch on Friday?*+|", subjects(found(s)));
		// In simple mode "new" matches nothing, although the next search shows that advanced mode
		// finds two mails for it.
		assertEquals("", subjects(found(search("new"))));

		config.set(Config.Type.ADVANCED_SEARCH, true);
		s = search("new");
		// Advanced mode also matches a mail whose subject lacks "new", and one that sits in Trash.
		assertEquals("Lunch on Friday?*+|Old newsletter|", subjects(found(s)));
		ListView lv = found(s).LvMail;
		int p = row(found(s), "Old newsletter");
		lv.performItemClick(lv.getChildAt(p), p, lv.getItemIdAtPosition(p));
		AppMail m = Robolectric.buildActivity(AppMail.class, shadowOf(s).getNextStartedActivity()).setup().get();
		// The mail view's title is the mail's folder, so waiting for "Trash" ensures the mail has
		// loaded.
		waitFor(() -> "Trash".contentEquals(m.getTitle()));
		// A mail opened from Trash offers no star item.
		assertNull(shadowOf(m).getOptionsMenu().findItem(R.id.menu_ivStar));
		// try-with-resources closes the cursor even when the count check fails.
		try (Cursor c = ctx.getContentResolver().query(Uri.parse("content://" + SUGGESTIONS + "/suggestions"), null, null, null, null)) {
			assertEquals(2, c.getCount()); // "lunch" and "new" as recent suggestions
		}
	}

	@Test
	public void searchResultsOutliveRotation() throws Exception {
		login(ALICE, ALICE_PW);
		main();
		Intent i = new Intent(ctx, SearchListMailsResult.class).setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "lunch");
		ActivityController<SearchListMailsResult> c = Robolectric.buildActivity(SearchListMailsResult.class, i).setup();
		waitFor(() -> !found(c.get()).bFirstLoad);
		// recreate() tears the activity down and rebuilds it as a configuration change would, so
		// the wait after it covers the rebuilt fragment.
		c.recreate();
		waitFor(() -> !found(c.get()).bFirstLoad);
		assertEquals("Re: Lunch on Friday?|Lunch on Friday?*+|", subjects(found(c.get())));
		// Saving state after the rebuild must not throw; this call is the check.
		c.saveInstanceState(new Bundle());
	}
}
