/*
 * Drives the compose screens end to end under Robolectric. Each test logs in as ALICE, reaches
 * WriteMail from the folder list, an opened mail or a saved draft, and fills it by clicking views
 * and menu items. It then runs CmdService by hand and checks the outcome on the server through
 * MailAPI. The framework never launches the next screen: each helper reads the intent the previous
 * activity queued on its shadow and builds the next activity from it, so the order of clicks and
 * builds matters.
 */
package com.welrevia.appmail;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrodor.api.client.MailAPI;
import com.belrodor.api.shared.Mail;
import com.belrodor.api.shared.bulletin.Bulletin;
import com.belrodor.api.shared.MailInfo;
import com.belrodor.api.shared.contact.ContactList;
import com.google.gson.Gson;
import com.welrevia.appmail.activity.AppMail;
import com.welrevia.appmail.activity.ContactSelectActivity;
import com.welrevia.appmail.activity.FolderMails;
import com.welrevia.appmail.activity.WriteMail;
import com.welrevia.appmail.activity.WriteMailAppendBulletin;
import com.welrevia.appmail.service.CmdService;
import com.welrevia.appmail.utl.Config;
import com.welrevia.appmail.utl.Utility;
import com.welrevia.appmail.view.ContactsCompletionView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import webmail.WebMailServer;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Compose (jobs J21-J23): WriteMail from the main screen and the mail view, through CmdService to the server. */
public class ComposeJobsTest extends AppTest {
	/**
	 * Account id that login returns for ALICE. The forward test hands it straight to
	 * runCmdService, and the contacts test builds Profile objects from it.
	 */
	private long lMailId;

	/**
	 * Runs before every test, so each test starts logged in as ALICE with the id just returned.
	 */
	@Before
	public void logIn() {
		lMailId = login(ALICE, ALICE_PW);
	}

	/** The main screen on the box; taps the mail once the list shows it and returns the activity it starts. */
	private Intent tap(String box, String subject) throws Exception {
		// Puts the box name under CacheData.NOTIFYING_FOLDER, the same extra a notification's
		// intent carries, so the list opens on that box.
		FolderMails fm = Robolectric.buildActivity(FolderMails.class,
				new Intent(ctx, FolderMails.class).putExtra(CacheData.NOTIFYING_FOLDER, box)).setup().get();
		// One-slot array so the lambda can record the matching position; -1 means no match yet.
		int[] pos = { -1 };
		waitFor(() -> {
			ListView lv = (ListView) fm.findViewById(android.R.id.list);
			// The scan starts at position 1, so a row at 0 is never taken, and when several rows
			// share the subject the last one wins. The null checks let the condition be polled
			// before the list or its adapter exists.
			for (int p = 1; lv != null && lv.getAdapter() != null && p < lv.getAdapter().getCount(); p++)
				if (lv.getAdapter().getItem(p) instanceof MailItem && subject.equals(((MailItem) lv.getAdapter().getItem(p)).SUBJECT))
					pos[0] = p;
			return pos[0] > 0;
		});
		ListView lv = (ListView) fm.findViewById(android.R.id.list);
		// performItemClick needs a row view, so the adapter builds one for the found position;
		// that position is also passed as the id.
		lv.performItemClick(lv.getAdapter().getView(pos[0], null, lv), pos[0], pos[0]);
		// The intent FolderMails queued for the tapped mail is returned unlaunched; the caller
		// builds the activity from it.
		return shadowOf(fm).getNextStartedActivity();
	}

	/** Opens the mail in AppMail and picks reply, reply all or forward there. */
	private WriteMail fromMail(String subject, int menuId) throws Exception {
		// The mail is always looked up in INBOX, so this only serves mails received there.
		AppMail am = Robolectric.buildActivity(AppMail.class, tap("INBOX", subject)).setup().get();
		idle();
		shadowOf(am).clickMenuItem(menuId);
		return write(shadowOf(am).getNextStartedActivity());
	}

	private WriteMail write(Intent i) throws Exception {
		// Fails at once if the previous screen queued any activity other than WriteMail.
		assertEquals(WriteMail.class.getName(), i.getComponent().getClassName());
		WriteMail w = Robolectric.buildActivity(WriteMail.class, i).setup().get();
		idle();
		return w;
	}

	private WriteMail newMail() throws Exception {
		// Built with no extras, unlike tap, so no box is named for the list.
		FolderMails fm = Robolectric.buildActivity(FolderMails.class).setup().get();
		shadowOf(fm).clickMenuItem(R.id.menu_write);
		return write(shadowOf(fm).getNextStartedActivity());
	}

	private static ContactsCompletionView field(WriteMail w, int id) {
		return (ContactsCompletionView) w.findViewById(id);
	}

	/** Types into the recipient field; the text becomes a chip. */
	private static void type(ContactsCompletionView v, String text) {
		v.append(text);
		v.performCompletion();
		idle();
	}

	/**
	 * Reads back the address behind each chip, in chip order, so tests can compare the result with
	 * List.of.
	 */
	private static List<String> mails(ContactsCompletionView v) {
		List<String> l = new ArrayList<>();
		for (Object o : v.getObjects())
			l.add(((ChipsItem) o).getMail());
		return l;
	}

	/** Picks the menu item (send or save), which queues the draft and starts CmdService; runs the service. */
	private void queue(WriteMail w, int menuId) {
		// The assertion requires the menu action to have finished WriteMail before any started
		// service is looked for.
		shadowOf(w).clickMenuItem(menuId);
		assertTrue(w.isFinishing());
		// Other services may have been started first, so started services are taken off the queue
		// until one for CmdService turns up.
		Intent si;
		do
			si = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (!CmdService.class.getName().equals(si.getComponent().getClassName()));
		// The mail id is read from the service intent's EXTRAS_lMailId extra, falling back to -1,
		// and handed to runCmdService.
		runCmdService(si.getLongExtra("EXTRAS_lMailId", -1));
	}

	private static Mail mail(String key, String folder, String subject) {
		// find yields null when the folder has no mail with that subject; the message names both.
		// The uid from that lookup then fetches the full Mail.
		MailInfo i = find(key, folder, subject);
		assertNotNull(folder + " lacks " + subject, i);
		return MailAPI.getMail(key, folder, i.getUid(), false);
	}

	@Test
	public void newMailWithPickedContactAndAttachedFileReachesBob() throws Exception {
		// The title is stored before WriteMail opens, so the wait for Engineering further down
		// depends on it.
		config.set(Config.Type.webmailSignatureTitle, "Work"); // a signature with an image
		WriteMail w = newMail();
		w.findViewById(R.id.write_mail_add_to).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(w).getNextStartedActivityForResult();
		// The request code shows the add button started the contact picker for a result.
		assertEquals(Utility.ADD_CONTACTS_REQUEST_CODE, pick.requestCode);
		ContactSelectActivity cs = Robolectric.buildActivity(ContactSelectActivity.class, pick.intent).setup().get();
		StickyListHeadersListView lv = (StickyListHeadersListView) cs.findViewById(R.id.select_list);
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
		// Only BOB's row is clicked, through the view the adapter builds for it, so exactly one
		// contact is selected.
		for (int p = 0; p < lv.getAdapter().getCount(); p++)
			if (BOB.equals(((ChipsItem) lv.getAdapter().getItem(p)).getMail()))
				lv.getAdapter().getView(p, null, (ViewGroup) lv).performClick();
		shadowOf(cs).clickMenuItem(R.id.menu_contact_select_ok);
		// The picker's result code and intent are passed back to WriteMail by hand, as the
		// framework would deliver them.
		shadowOf(w).receiveResult(pick.intent, shadowOf(cs).getResultCode(), shadowOf(cs).getResultIntent());
		idle();
		assertEquals(List.of(BOB), mails(field(w, R.id.write_mail_to)));

		// the file comes back from the picker as a content URI
		File f = new File(Environment.getExternalStorageDirectory(), "notes.txt");
		// The file is written under external storage so the FileProvider URI below can point at
		// it.
		try (FileOutputStream o = new FileOutputStream(f)) {
			o.write("hello attachment".getBytes());
		}
		shadowOf(w).clickMenuItem(R.id.menu_write_mail_attach);
		ShadowActivity.IntentForResult att = shadowOf(w).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, att.intent.getAction());
		// The URI uses the app's FileProvider authority, so WriteMail receives a content URI
		// rather than a file path.
		Uri uri = FileProvider.getUriForFile(ctx, "com.welrevia.appmail.provider.FileProvider", f);
		shadowOf(w).receiveResult(att.intent, Activity.RESULT_OK, new Intent().setData(uri));
		LinearLayout ll = (LinearLayout) w.findViewById(R.id.write_mail_attach_list);
		waitFor(() -> ll.getChildCount() == 1);
		// startsWith lets the attachment row show more text after the file name.
		assertTrue(((TextView) ll.getChildAt(0)).getText().toString().startsWith("notes.txt"));
		((EditText) w.findViewById(R.id.write_mail_subject)).setText("Notes for Bob");
		// The signature lands in the body after the screen opens. The test waits for it, then
		// inserts the typed text at offset 0, ahead of it.
		waitFor(() -> text(w, R.id.write_mail_content).contains("Engineering"));
		((EditText) w.findViewById(R.id.write_mail_content)).getText().insert(0, "Hello Bob\nsee the file");
		queue(w, R.id.menu_write_mail_send);

		Mail m = mail(key(BOB, BOB_PW), "INBOX", "Notes for Bob");
		// The newline typed in the body comes out as a line-break tag, so the HTML begins with
		// Hello Bob followed by <br.
		assertTrue(m.getContent(), m.getContent().startsWith("Hello Bob<br"));
		// The HTML must keep the signature and contain no U+FFFC, the object replacement character
		// an image span leaves in plain text.
		assertTrue(m.getContent(), m.getContent().contains("Engineering") && !m.getContent().contains("\uFFFC"));
		assertEquals(1, m.getAttacheds().size());
		assertEquals("notes.txt", m.getAttacheds().get(0).getInfo().getFilename());
		// Downloading from the attachment URL proves the bytes reached the server, not just the
		// file name.
		try (InputStream in = new URL(m.getAttacheds().get(0).getUrl()).openStream()) {
			assertEquals("hello attachment", new String(in.readAllBytes()));
		}
		assertNotNull(find(key(ALICE, ALICE_PW), "INBOX.Sent", "Notes for Bob"));
		// Notification 1100 carries the success text with the subject, and its content intent
		// opens INBOX.Sent through the same folder extra tap uses.
		Notification n = notification(1100);
		assertEquals(ctx.getString(R.string.msg_send_mail_ok, "Notes for Bob"), shadowOf(n).getContentText().toString());
		assertEquals("INBOX.Sent", shadowOf(n.contentIntent).getSavedIntent().getStringExtra(CacheData.NOTIFYING_FOLDER));
	}

	@Test
	public void contactsFetchedAgainAfterAFailureAndSharedOnesWithoutAddressLeftOut() throws Exception {
		// the server is down when the contacts are first wanted: the next read asks it again
		server.stop();
		// With the server stopped getContact yields null; the next Profile reads again rather than
		// keeping that failure.
		assertNull(new Profile(ctx, lMailId).getContact(config));
		// The restarted server's port goes into Config so the second read reaches it.
		server = WebMailServer.start(0, null);
		config.setPort(String.valueOf(server.getPort()));
		assertNotNull(new Profile(ctx, lMailId).getContact(config));
		// a shared contact without an address is left out of the choices
		ContactList l = new Gson().fromJson("{groupList:[],contactList:[],sharedGroupList:[{id:'100',children:"
				+ "[{firstName:'Eve'},{email:'bob@example.com',firstName:'Bob'}]}]}", ContactList.class);
		// Of the two shared children only the one with an email becomes a chip, so the list is
		// just BOB.
		List<String> chips = new ArrayList<>();
		for (ChipsItem c : new Profile(ctx, lMailId).parseContact(l, null))
			chips.add(c.getMail());
		assertEquals(List.of(BOB), chips);
	}

	@Test
	public void replyQuotesTheOriginalAndReplyAllFillsTheOthers() throws Exception {
		WriteMail w = fromMail("Lunch on Friday?", R.id.menu_reply);
		// The subject is filled in after the original loads, so every field check waits until it
		// is non-empty.
		waitFor(() -> text(w, R.id.write_mail_subject).length() > 0);
		assertEquals("Re: Lunch on Friday?", text(w, R.id.write_mail_subject));
		assertEquals(List.of(BOB), mails(field(w, R.id.write_mail_to)));
		assertTrue(text(w, R.id.write_mail_quote).contains("Shall we try the new place on Friday?"));
		((EditText) w.findViewById(R.id.write_mail_content)).setText("Yes!");
		queue(w, R.id.menu_write_mail_send);
		Mail m = mail(key(BOB, BOB_PW), "INBOX", "Re: Lunch on Friday?");
		assertTrue(m.getContent(), m.getContent().startsWith("Yes!"));
		// The original has to arrive quoted inside a blockquote, with its paragraph intact.
		assertTrue(m.getContent(), m.getContent().contains("<blockquote") && m.getContent().contains("<p>Shall we try the new place on Friday?</p>"));
		// The sent mail's In-Reply-To must equal the Message-ID of the original in ALICE's INBOX.
		assertEquals(find(key(ALICE, ALICE_PW), "INBOX", "Lunch on Friday?").getMessageId(), m.getInReplyTo());

		// Carol wrote to Alice and Bob: the reply goes to both, without Alice herself
		WriteMail all = fromMail("Conference photos", R.id.menu_reply_all);
		// Recipients arrive after loading, so the wait is on a chip count of 2. The expected order
		// is the original sender first, then BOB.
		waitFor(() -> field(all, R.id.write_mail_to).getObjects().size() == 2);
		assertEquals(List.of("carol@example.org", BOB), mails(field(all, R.id.write_mail_to)));
	}

	@Test
	public void forwardCarriesTheAttachmentAndTheBulletinGoesOutWithTheMail() throws Exception {
		WriteMail w = fromMail("Quarterly report", R.id.menu_forward);
		waitFor(() -> text(w, R.id.write_mail_subject).length() > 0);
		assertEquals("Fw: Quarterly report", text(w, R.id.write_mail_subject));
		// A forward starts with no recipients but keeps the original's single attachment row.
		assertTrue(field(w, R.id.write_mail_to).getObjects().isEmpty());
		LinearLayout ll = (LinearLayout) w.findViewById(R.id.write_mail_attach_list);
		assertEquals(1, ll.getChildCount());
		type(field(w, R.id.write_mail_to), "carol@example.org");

		shadowOf(w).clickMenuItem(R.id.menu_write_mail_bulletin);
		// The bulletin request may not be queued right after the click, so the wait peeks without
		// taking it until one with BULLETIN_REQUEST_CODE is there; the next line then takes it.
		waitFor(() -> shadowOf(w).peekNextStartedActivityForResult() != null
				&& shadowOf(w).peekNextStartedActivityForResult().requestCode == Utility.BULLETIN_REQUEST_CODE);
		ShadowActivity.IntentForResult b = shadowOf(w).getNextStartedActivityForResult();
		WriteMailAppendBulletin ab = Robolectric.buildActivity(WriteMailAppendBulletin.class, b.intent).setup().get();
		((EditText) ab.findViewById(R.id.bulletin_et_content)).setText("Report is out");
		shadowOf(ab).clickMenuItem(R.id.menu_bulletin_ok);
		assertEquals(Activity.RESULT_OK, shadowOf(ab).getResultCode());
		shadowOf(w).receiveResult(b.intent, Activity.RESULT_OK, shadowOf(ab).getResultIntent());

		shadowOf(w).clickMenuItem(R.id.menu_write_mail_send);
		// Unlike queue, the service is run directly with the login's account id rather than the id
		// in a started service intent.
		runCmdService(lMailId);
		Mail m = mail(key("carol@example.org", "carol-pw1"), "INBOX", "Fw: Quarterly report");
		assertEquals(1, m.getAttacheds().size());
		try (InputStream in = new URL(m.getAttacheds().get(0).getUrl()).openStream()) {
			assertTrue(new String(in.readAllBytes()).startsWith("Quarterly report\nRevenue: 42"));
		}
		// the bulletin went out with the mail
		Bulletin published = null;
		// Bulletins are fetched with ALICE's key and matched on content. isAppendMail and the
		// publisher then show this bulletin went out with the forward.
		for (Bulletin p : MailAPI.getBulletinList(key(ALICE, ALICE_PW), false, 0, 0).getList().values())
			if ("Report is out".equals(p.getContent()))
				published = p;
		assertTrue(published.isAppendMail());
		assertEquals(ALICE, published.getPublisherMail());
	}

	@Test
	public void savedDraftAppearsInDraftsOpensAgainAndIsSent() throws Exception {
		WriteMail w = newMail();
		type(field(w, R.id.write_mail_to), "carol@example.org");
		((EditText) w.findViewById(R.id.write_mail_subject)).setText("Plan draft");
		((EditText) w.findViewById(R.id.write_mail_content)).setText("first lines");
		// Saving a draft also goes through CmdService, after which the draft is on the server in
		// INBOX.Drafts.
		queue(w, R.id.menu_write_mail_save_draft);

		// Tapping a mail in INBOX.Drafts opens WriteMail directly rather than AppMail, which write
		// asserts.
		WriteMail w2 = write(tap("INBOX.Drafts", "Plan draft"));
		waitFor(() -> text(w2, R.id.write_mail_subject).length() > 0);
		assertEquals(List.of("carol@example.org"), mails(field(w2, R.id.write_mail_to)));
		// trim ignores whitespace added around the body when the draft is reloaded.
		assertEquals("first lines", text(w2, R.id.write_mail_content).trim());
		queue(w2, R.id.menu_write_mail_send);
		String alice = key(ALICE, ALICE_PW);
		// Sending the reopened draft removes it from INBOX.Drafts and files it in INBOX.Sent.
		assertNull(find(alice, "INBOX.Drafts", "Plan draft"));
		assertNotNull(find(alice, "INBOX.Sent", "Plan draft"));
		assertNotNull(find(key("carol@example.org", "carol-pw1"), "INBOX", "Plan draft"));
	}

	@Test
	public void refusalsAndAFailedSend() throws Exception {
		WriteMail w = newMail();
		// With no chips, send is refused with a toast.
		shadowOf(w).clickMenuItem(R.id.menu_write_mail_send);
		assertEquals(ctx.getString(R.string.msg_write_mail_no_recipient), ShadowToast.getTextOfLatestToast());
		ContactsCompletionView to = field(w, R.id.write_mail_to);
		// The space makes the address malformed. The toast names whatever getInValidEmail returns,
		// and the screen stays open.
		type(to, "bob smith@example.com");
		shadowOf(w).clickMenuItem(R.id.menu_write_mail_send);
		assertEquals(ctx.getString(R.string.msg_write_mail_invalid_recipient, to.getInValidEmail()), ShadowToast.getTextOfLatestToast());
		assertTrue(to.getInValidEmail().contains("bob smith@example.com"));
		assertFalse(w.isFinishing());

		// a well-formed address the server does not know: the send fails and says why
		to.clear();
		// idle lets the cleared chips settle before the next address is typed.
		idle();
		type(to, "nobody@example.com");
		((EditText) w.findViewById(R.id.write_mail_subject)).setText("Lost");
		queue(w, R.id.menu_write_mail_send);
		// No success notification under 1100; the one under 1200 carries the server's reason
		// together with the address.
		assertNull(notification(1100));
		assertTrue(shadowOf(notification(1200)).getContentText().toString().contains("nobody@example.com: no such user"));
	}
}
