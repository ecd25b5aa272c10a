/*
 * Exercises the mail and calendar client calls end to end against a local server that is started
 * on a free port before each test and stopped after it. MailAPI takes the server address through a
 * static call, so setUp points it at the new port and logs in the first account, whose key most
 * tests use. The assertions rely on the mailboxes, contacts, bulletins and calendar the server
 * starts with. Each test may change them freely, because the next test gets a new server.
 */
package com.belrodor.api.client;

import com.belrodor.api.client.exception.ConnectRuntimeException;
import com.belrodor.api.shared.*;
import com.belrodor.api.shared.bulletin.Bulletin;
import com.belrodor.api.shared.calendar.CalendarData;
import com.belrodor.api.shared.calendar.CalendarInvitation;
import com.belrodor.api.shared.contact.ContactList;
import com.belrodor.api.shared.contact.MailQuota;
import com.belrodor.api.shared.servlet.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import webmail.WebMailServer;

import static org.junit.Assert.*;

/**
 * The client library's jobs, each through MailAPI/MailCalAPI against the WebMail stand-in
 * (stubs/webmail), started afresh on a free loopback port for every test.
 */
public class MailAPIJobsTest {

	private static final String DRAFTS = "INBOX.Drafts", SENT = "INBOX.Sent", TRASH = "INBOX.Trash";
	private WebMailServer server;
	private String alice;

	@Before
	public void setUp() throws Exception {
		server = WebMailServer.start(0, null);
		MailAPI.setServer("127.0.0.1", server.getPort(), false);
		alice = login("alice@example.com", "alice-pw1");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static String login(String user, String pw) {
		LoginResult r = MailAPI.login(user, pw, "1.0");
		// Any other result fails the test at once, so later steps can assume a valid key.
		assertEquals(LoginResult.AuthResult.SUCCESS, r.getAuthResult());
		return r.getKey();
	}

	private static MailInfo find(String key, String folder, String subject) {
		// Returns the first mail whose subject matches exactly, or null; tests use null to show
		// that a mail has left a folder.
		for (MailInfo i : MailAPI.getMailList(key, folder, 0, 0).getData())
			if (subject.equals(i.getSubject()))
				return i;
		return null;
	}

	private static List<String> subjects(MailList l) {
		List<String> s = new ArrayList<>();
		for (MailInfo i : l.getData())
			s.add(i.getSubject() + "@" + i.getFolder());
		return s;
	}

	private static byte[] fetch(String url) throws Exception {
		HttpURLConnection c = MailAPI.createConnection(url);
		assertEquals(200, c.getResponseCode());
		// A positive Content-Length is required, so the server must declare the size of what it
		// sends.
		assertTrue(c.getContentLength() > 0);
		return c.getInputStream().readAllBytes();
	}

	@Test
	public void logInCheckRefreshAndLogOut() {
		assertEquals(LoginResult.AuthResult.FAILURE, MailAPI.login("alice@example.com", "wrong", "1.0").getAuthResult());
		assertEquals(LoginResult.AuthResult.FAILURE, MailAPI.login("nobody@example.com", "alice-pw1", "1.0").getAuthResult());
		assertTrue(MailAPI.checkKey(alice));
		MailAPI.logout(alice);
		assertFalse(MailAPI.checkKey(alice));
		// a dead key is refreshed by logging in again
		String fresh = login("alice@example.com", "alice-pw1");
		// Logging in again issues a new key rather than reusing the dead one.
		assertNotEquals(alice, fresh);
		assertTrue(MailAPI.checkKey(fresh));
		// A dead key yields null folders rather than an exception.
		assertNull(MailAPI.getFolders(alice));
	}

	@Test
	public void foldersWithCounts() {
		Map<String, MailFolder> f = new HashMap<>();
		for (MailFolder x : MailAPI.getFolders(alice))
			f.put(x.getFullName(), x);
		assertEquals(new HashSet<>(Arrays.asList("INBOX", DRAFTS, SENT, TRASH, "INBOX.Projects")), f.keySet());
		// A top-level folder has an empty parent name.
		assertEquals("", f.get("INBOX").getParentFullName());
		assertEquals("INBOX", f.get("INBOX.Projects").getParentFullName());
		assertEquals(4, f.get("INBOX").getTotal());
		assertEquals(2, f.get("INBOX").getUnread());
		assertEquals(1, f.get(TRASH).getTotal());
	}

	@Test
	public void mailListsPagingSearchUnreadAndStar() {
		// Two pages of three: both report all 4 rows, and the second holds only the one that is
		// left.
		MailList first = MailAPI.getMailList(alice, "INBOX", 0, 3), second = MailAPI.getMailList(alice, "INBOX", 3, 3);
		assertEquals(4, first.getTotalRows());
		assertEquals(Arrays.asList("Lunch on Friday?@INBOX", "Conference photos@INBOX", "Quarterly report@INBOX"), subjects(first));
		assertEquals(Arrays.asList("Welcome aboard@INBOX"), subjects(second));

		ClientSearchTerm t = new ClientSearchTerm();
		t.setSearchAll(true);
		t.setSearchValue("carol");
		// Searching all folders finds 4 mails; excluding trash leaves the 3 listed below.
		assertEquals(4, MailAPI.getMailList(alice, "", t, 0, 20).getTotalRows());
		t.setExcludeTrash(true);
		assertEquals(Arrays.asList("Notes for the review@INBOX.Drafts", "Conference photos@INBOX", "Welcome aboard@INBOX"),
				subjects(MailAPI.getMailList(alice, "", t, 0, 20)));
		t.setSearchValue("milestones");
		// The word appears only in a summary, so nothing matches until setIncludeSummary.
		assertEquals(0, MailAPI.getMailList(alice, "", t, 0, 20).getTotalRows());
		t.setIncludeSummary(true);
		assertEquals(Arrays.asList("Project plan@INBOX.Projects"), subjects(MailAPI.getMailList(alice, "", t, 0, 20)));

		assertEquals(Arrays.asList("Lunch on Friday?@INBOX", "Conference photos@INBOX"), subjects(MailAPI.getUnreadList(alice, 0, 10)));
		assertEquals(Arrays.asList("Lunch on Friday?@INBOX"), subjects(MailAPI.getStarList(alice, 0, 10)));
	}

	@Test
	public void readMailDownloadAttachmentAndRefreshAfter403() throws Exception {
		long uid = find(alice, "INBOX", "Quarterly report").getUid();
		Attached a = MailAPI.getMail(alice, "INBOX", uid, true).getAttacheds().get(0);
		assertEquals("report.txt", a.getInfo().getFilename());
		String text = "Quarterly report\nRevenue: 42\nCosts: 17\n";
		assertEquals(text.length(), a.getInfo().getSize());
		assertEquals(text, new String(fetch(a.getUrl()), StandardCharsets.UTF_8));

		MailAPI.logout(alice);
		// Attachment URLs carry the session key, so after logout the same URL is refused with 403.
		// The mail must be read again under the new key to get a working URL.
		assertEquals(403, MailAPI.createConnection(a.getUrl()).getResponseCode());
		String key = login("alice@example.com", "alice-pw1");
		a = MailAPI.getMail(key, "INBOX", uid, true).getAttacheds().get(0);
		assertEquals(text, new String(fetch(a.getUrl()), StandardCharsets.UTF_8));

		long photos = find(key, "INBOX", "Conference photos").getUid();
		Mail blocked = MailAPI.getMail(key, "INBOX", photos, true), shown = MailAPI.getMail(key, "INBOX", photos, false);
		// With the last getMail argument true, remote images are removed from the content and
		// haveBlockImageContent reports it; with false they stay.
		assertTrue(blocked.haveBlockImageContent());
		assertFalse(blocked.getContent().contains("images.example.net"));
		assertFalse(shown.haveBlockImageContent());
		assertTrue(shown.getContent().contains("https://images.example.net/conference/stand.jpg"));

		Mail welcome = MailAPI.getMail(key, "INBOX", find(key, "INBOX", "Welcome aboard").getUid(), true);
		Matcher src = Pattern.compile("src=\"([^\"]+)\"").matcher(welcome.getContent());
		assertTrue(src.find());
		assertTrue(src.group(1).startsWith(MailAPI.getURL() + "fileIo.service?key=" + key));
		// Inline image sources point at fileIo.service with the current key; bytes 1 to 3 of a PNG
		// file spell PNG.
		assertEquals("PNG", new String(fetch(src.group(1)), 1, 3, StandardCharsets.US_ASCII));
	}

	@Test
	public void setAndClearReadAndStar() {
		long uid = find(alice, "INBOX", "Conference photos").getUid();
		// setMailFlag takes the flags to add and the flags to remove, null for none, and returns
		// the mail's flags afterwards.
		assertEquals(EnumSet.of(MailFlag.SEEN), MailAPI.setMailFlag(alice, "INBOX", uid, EnumSet.of(MailFlag.SEEN), null));
		assertEquals(EnumSet.of(MailFlag.SEEN, MailFlag.FLAGGED), MailAPI.setMailFlag(alice, "INBOX", uid, EnumSet.of(MailFlag.FLAGGED), null));
		// Unread falls from 2 to 1 and starred rises from 1 to 2; clearing both flags below
		// restores the counts.
		assertEquals(1, MailAPI.getUnreadList(alice, 0, 10).getTotalRows());
		assertEquals(2, MailAPI.getStarList(alice, 0, 10).getTotalRows());
		assertEquals(EnumSet.of(MailFlag.FLAGGED), MailAPI.setMailFlag(alice, "INBOX", uid, null, EnumSet.of(MailFlag.SEEN)));
		assertTrue(MailAPI.setMailFlag(alice, "INBOX", uid, null, EnumSet.of(MailFlag.FLAGGED)).isEmpty());
		assertEquals(2, MailAPI.getUnreadList(alice, 0, 10).getTotalRows());
		assertEquals(1, MailAPI.getStarList(alice, 0, 10).getTotalRows());
	}

	@Test
	public void moveDeleteAndDeleteAuto() {
		long plan = find(alice, "INBOX.Projects", "Project plan").getUid();
		assertTrue(MailAPI.moveMail(alice, "INBOX.Projects", plan, "INBOX"));
		assertNull(find(alice, "INBOX.Projects", "Project plan"));
		// The uid no longer lies in the old folder, so a second move fails.
		assertFalse(MailAPI.moveMail(alice, "INBOX.Projects", plan, "INBOX"));
		// With false the mail moves to trash; with true, below, it is removed for good.
		assertTrue(MailAPI.deleteMail(alice, "INBOX", plan, false));
		assertNotNull(find(alice, TRASH, "Project plan"));
		// deleteMailAuto removes a mail that is in trash for good, but moves a mail from any other
		// folder to trash.
		DeleteMailAutoResult r = MailAPI.deleteMailAuto(alice, TRASH, plan);
		assertTrue(r.isDone() && r.isDeleteForever());
		assertNull(find(alice, TRASH, "Project plan"));

		long lunch = find(alice, "INBOX", "Lunch on Friday?").getUid();
		r = MailAPI.deleteMailAuto(alice, "INBOX", lunch);
		assertTrue(r.isDone() && !r.isDeleteForever());
		assertTrue(MailAPI.deleteMail(alice, TRASH, lunch, true));
		assertNull(find(alice, TRASH, "Lunch on Friday?"));
		// INBOX went from 4 to 5 when the plan moved in, back to 4 after deleting it, and to 3
		// after the lunch mail went to trash.
		assertEquals(3, MailAPI.getMailList(alice, "INBOX", 0, 10).getTotalRows());

		// the server refuses a logged-out key: a failure, not a crash
		MailAPI.logout(alice);
		assertFalse(MailAPI.moveMail(alice, "INBOX", lunch, TRASH));
		assertFalse(MailAPI.deleteMail(alice, "INBOX", lunch, false));
	}

	private static void upload(String key, String pmKey, String name, String text) throws Exception {
		// The pmKey and file name contain '&' and spaces, so they are URL-encoded; an unencoded
		// '&' would split the query.
		HttpURLConnection c = MailAPI.createConnection(MailAPI.getURL() + "uploadFile.service?key=" + key + "&pmKey=" + URLEncoder.encode(pmKey, "UTF-8")
				+ "&filename=" + URLEncoder.encode(name, "UTF-8"));
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
		assertEquals(200, c.getResponseCode());
	}

	@Test
	public void saveDraftThenSendToAnotherAccountAndForward() throws Exception {
		Draft d = new Draft();
		d.setTo(new HashSet<>(Arrays.asList(new EmailAddress("Bob Lee", "bob@example.com"), new EmailAddress(null, "nobody@example.com"))));
		d.setSubject("Budget");
		d.setContent("<p>See the sheet.</p>");
		long uid = MailAPI.saveDraft(alice, d);
		assertEquals(uid, find(alice, DRAFTS, "Budget").getUid());

		upload(alice, "R&D 1", "budget sheet.csv", "a,b\n1,2\n");
		// The size 8 matches the byte length of the uploaded text.
		d.setAttachment(Collections.singletonList(new Attached(null, new FileInfo("budget sheet.csv", 8))));
		// saveDraftLight replaces the draft under uid with one under a new uid, including the
		// files uploaded under the same pmKey.
		long uid2 = MailAPI.saveDraftLight(alice, d, uid, "R&D 1");
		assertNotEquals(uid, uid2);
		assertEquals(2, MailAPI.getMailList(alice, DRAFTS, 0, 10).getTotalRows()); // replaced, not added
		assertTrue(find(alice, DRAFTS, "Budget").isAttachment());

		SendMailResult r = MailAPI.sendMailLight(alice, d, uid2, "R&D 1");
		// Only the valid address is reported as sent. One invalid address marks the whole send as
		// failed, yet the draft still moves to Sent.
		assertEquals(Arrays.asList(new EmailAddress(null, "bob@example.com")), r.getValidSentAddresses());
		assertEquals("nobody@example.com", r.getInvalidAddresses().get(0).getAddress());
		assertTrue(r.isFailSend());
		// After the send the draft has left Drafts and a copy is found in Sent.
		assertNull(find(alice, DRAFTS, "Budget"));
		assertNotNull(find(alice, SENT, "Budget"));

		String bob = login("bob@example.com", "bob-pw1");
		MailInfo got = find(bob, "INBOX", "Budget");
		assertEquals("alice@example.com", got.getSender().getAddress());
		// The received copy starts unread.
		assertFalse(got.getSystemFlags().contains(MailFlag.SEEN));
		Attached a = MailAPI.getMail(bob, "INBOX", got.getUid(), true).getAttacheds().get(0);
		assertEquals("a,b\n1,2\n", new String(fetch(a.getUrl()), StandardCharsets.UTF_8));

		// a forward carries the original's attachment by its URL
		Draft fwd = new Draft();
		fwd.setTo(new HashSet<>(Arrays.asList(new EmailAddress("Carol Diaz", "carol@example.org"))));
		fwd.setSubject("Fwd: Budget");
		// The attachment comes from the second account's received mail, and the forward reuses it
		// by URL without uploading it again.
		fwd.setAttachment(Collections.singletonList(a));
		assertFalse(MailAPI.sendMail(bob, fwd).isFailSend());
		String carol = login("carol@example.org", "carol-pw1");
		Mail f = MailAPI.getMail(carol, "INBOX", find(carol, "INBOX", "Fwd: Budget").getUid(), true);
		assertEquals("budget sheet.csv", f.getAttacheds().get(0).getInfo().getFilename());
		assertEquals("a,b\n1,2\n", new String(fetch(f.getAttacheds().get(0).getUrl()), StandardCharsets.UTF_8));

		MailAPI.logout(alice);
		// A logged-out key makes both saves return -1.
		assertEquals(-1, MailAPI.saveDraft(alice, d));
		assertEquals(-1, MailAPI.saveDraftLight(alice, d, uid2, "R&D 1"));
	}

	@Test(timeout = 8000)
	public void aServerThatNeverAnswersTimesOut() throws Exception {
		// Nothing ever reads from this socket, so a request gets no answer and must fail under the
		// 1000 ms timeout; the 8000 ms test timeout stops a hang.
		try (ServerSocket silent = new ServerSocket(0)) {
			MailAPI.setServer("127.0.0.1", silent.getLocalPort(), false, 1000);
			MailAPI.checkKey(alice);
			// Reached only if checkKey returns instead of throwing.
			fail();
		} catch (ConnectRuntimeException e) {
			assertEquals(ConnectRuntimeException.ConnectErrorType.TIMEOUT, e.getType());
		} finally {
			// setServer is global, so the local server is restored even when the test fails.
			MailAPI.setServer("127.0.0.1", server.getPort(), false, 10_000);
		}
	}

	@Test
	public void contactsQuotaPreferenceSignaturesAndDomains() throws Exception {
		ContactList c = MailAPI.getContactList(alice);
		assertEquals("bob@example.com", c.getGroupList().get(0).getChildren().get(0).getEmail());
		assertEquals(2, c.getSharedGroupList().get(0).getChildren().size());
		assertEquals("Moss", c.getContactList().get(0).getLastName());

		MailQuota q = MailAPI.getMailQuota(alice);
		assertEquals(10485760, q.getLimit());
		MailAPI.deleteMail(alice, TRASH, find(alice, TRASH, "Old newsletter").getUid(), true);
		// Deleting a trashed mail for good lowers the used quota by exactly the length of its
		// body.
		assertEquals(q.getUsed() - "<p>News of January.</p>".length(), MailAPI.getMailQuota(alice).getUsed());

		Preference p = MailAPI.getPreference(alice);
		String img = MailAPI.getURL() + "signatureImage.service?key=" + alice + "&name=logo.png";
		// The signature image URL carries the current key.
		assertTrue(p.getSignature().contains(img));
		assertEquals("Work", p.getSignatures()[0].getTitle());
		assertTrue(p.getSignatures()[0].getContent().contains(img));
		assertFalse(p.getSignatures()[1].getEmpty());
		assertEquals("PNG", new String(fetch(img), 1, 3, StandardCharsets.US_ASCII));

		assertEquals(Arrays.asList("example.com", "example.org"), MailAPI.getDomains());
		// Two calls never return equal values.
		assertNotEquals(MailAPI.getDraft(alice), MailAPI.getDraft(alice));
	}

	@Test
	public void changePassword() {
		assertNotEquals("SUCCESS", MailAPI.modifyPw(alice, "alice@example.com", "wrong", "new+pw&2", "new+pw&2"));
		// Mismatched new and confirm values fail and leave the old password in force, as the next
		// login shows.
		assertNotEquals("SUCCESS", MailAPI.modifyPw(alice, "alice@example.com", "alice-pw1", "new+pw&2", "new-pw3"));
		assertEquals(LoginResult.AuthResult.FAILURE, MailAPI.login("alice@example.com", "new+pw&2", "1.0").getAuthResult());
		assertEquals("SUCCESS", MailAPI.modifyPw(alice, "alice@example.com", "alice-pw1", "new+pw&2", "new+pw&2"));
		assertEquals(LoginResult.AuthResult.FAILURE, MailAPI.login("alice@example.com", "alice-pw1", "1.0").getAuthResult());
		// The new password contains '+' and '&', so this login shows they reached the server
		// intact.
		login("alice@example.com", "new+pw&2");
	}

	@Test
	public void bulletinsListPublishInfoPublishAndRead() {
		GetBulletinResponseObject current = MailAPI.getBulletinList(alice, false, 0, 0);
		// Start 0 and count 0 return both current bulletins, start 1 and count 1 return only the
		// second, and true as the second argument gives a different list.
		assertEquals(Arrays.asList(1, 2), new ArrayList<>(current.getList().keySet()));
		assertEquals("Office move", current.getList().get(1).getSubject());
		assertEquals(Arrays.asList(2), new ArrayList<>(MailAPI.getBulletinList(alice, false, 1, 1).getList().keySet()));
		assertEquals(Arrays.asList(3), new ArrayList<>(MailAPI.getBulletinList(alice, true, 0, 0).getList().keySet()));

		GetBulletinPublishInfoResponseObject info = MailAPI.getBulletinInfo(alice);
		assertEquals("Engineering", info.getDeps().get("example.com").get(1).getName());
		assertEquals(Arrays.asList(2), info.getDeps().get("example.com").get(1).getChildDepartmentId());
		assertEquals(Arrays.asList("example.com", "example.org"), info.getDomain());
		assertEquals("team@example.com", info.getGroups().get(0).getAddress());

		Bulletin b = new Bulletin();
		b.setSubject("Fire drill");
		b.setContent("<p>At ten.</p>");
		b.setSendType(Bulletin.SendType.SENDBYDOMAIN);
		b.setDomains(Arrays.asList("example.com"));
		b.setStartDate(new Date());
		b.setEndDate(new Date(System.currentTimeMillis() + 86400000L));
		// Sent to one domain with a one-day validity; the second account then reads it under the
		// returned id.
		SendBulletinResponseObject sent = MailAPI.sendBulletin(alice, b);
		assertTrue(sent.isSuccess());
		Bulletin got = MailAPI.getBulletinList(login("bob@example.com", "bob-pw1"), false, 0, 0).getList().get(sent.getId());
		assertEquals("alice@example.com", got.getPublisherMail());
		// The end date is compared in whole seconds.
		assertEquals(b.getEndDate().getTime() / 1000, got.getEndDate().getTime() / 1000);

		MailAPI.setBulletinRead(alice, sent.getId());
		// After setBulletinRead, the listing with a final true leaves the bulletin out, and the
		// one with false keeps it.
		assertFalse(MailAPI.getBulletinList(alice, true, true).getList().containsKey(sent.getId()));
		assertTrue(MailAPI.getBulletinList(alice, true, false).getList().containsKey(sent.getId()));
	}

	@Test
	public void registerAndUnregisterDevice() {
		RegistrarResponseObject r = MailAPI.registerMobile(alice, "device-1");
		assertTrue(r.isSuccess());
		assertNotNull(r.getKey());
		assertTrue(MailAPI.unregisterMobile(alice, "device-1").isSuccess());
		// Unregistering the same device a second time fails.
		assertFalse(MailAPI.unregisterMobile(alice, "device-1").isSuccess());
		// An unknown key gives a NOKEY error rather than an exception.
		assertEquals(ResponseObject.ErrorCode.NOKEY, MailAPI.registerMobile("dead", "device-1").getError());
	}

	private static List<GetCalendarRequestObject.CalendarGroupSimpleInfo> group(String id, String held) {
		// One group with the given id whose set holds a single event id; the other fields stay
		// null or 0.
		return Arrays.asList(new GetCalendarRequestObject.CalendarGroupSimpleInfo(id, null, new HashSet<>(Arrays.asList(held)), 0, 0));
	}

	@Test
	public void calendarGroupsEventsAndInvitation() throws Exception {
		GetCalendarGroupResponseObject g = MailCalAPI.getCalendarGroup(alice);
		assertEquals("Alice", g.getPersonGroups().get(0).getGroupName());
		assertTrue(g.getSharedGroups().isEmpty());
		String bob = login("bob@example.com", "bob-pw1");
		// The shared group shows only for the second account.
		assertEquals("Team", MailCalAPI.getCalendarGroup(bob).getSharedGroups().get(0).getGroupName());

		CalendarData e = new CalendarData();
		e.setGroupId(1);
		e.setTitle("Planning");
		e.setStatus(CalendarData.CalendarStatus.BUSY);
		e.setStartDateString("2025/03/20 14:00:00");
		e.setEndDateString("2025/03/20 15:00:00");
		HashMap<String, CalendarInvitation> invite = new HashMap<>();
		invite.put("bob@example.com", new CalendarInvitation());
		String id = MailCalAPI.saveCalendar(alice, e, invite).getCalendarId();
		SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd");
		// The bounds are parsed in the default zone and sent in seconds, covering the event's day.
		long from = f.parse("2025/03/20").getTime() / 1000, to = f.parse("2025/03/21").getTime() / 1000;
		GetCalendarResponseObject r = MailCalAPI.getCalendars(alice, group("1", id), from, to);
		assertEquals(1, r.getCalendars().size());
		e = r.getCalendars().get(0);
		assertEquals(id, e.getId());
		assertTrue(r.getLastUpdate() > 0);
		assertTrue(r.getDelCalendars().isEmpty());

		// Saving with an invitee sends the second account a mail titled "Invitation: " followed by
		// the event title.
		Mail invitation = MailAPI.getMail(bob, "INBOX", find(bob, "INBOX", "Invitation: Planning").getUid(), true);
		assertTrue(MailAPI.replyCalendarInvite(bob, invitation.getCalendarID(), CalendarData.ReplyStat.ACCEPTED).isSuccess());
		e = MailCalAPI.getCalendars(alice, group("1", id), from, to).getCalendars().get(0);
		assertEquals(CalendarData.ReplyStat.ACCEPTED, e.getInvitees().get(0).getReplyStat());

		e.setTitle("Planning, longer");
		// Saving an event that already has an id updates it and keeps the id.
		assertEquals(id, MailCalAPI.saveCalendar(alice, e, null).getCalendarId());
		assertEquals("Planning, longer", MailCalAPI.getCalendars(alice, group("1", id), from, to).getCalendars().get(0).getTitle());
		assertTrue(MailCalAPI.deleteCalendar(alice, e).isSuccess());
		r = MailCalAPI.getCalendars(alice, group("1", id), from, to);
		assertTrue(r.getCalendars().isEmpty());
		// A deleted event comes back in getDelCalendars for the same range.
		assertEquals(id, r.getDelCalendars().get(0).getId());
	}
}
