/*
 * Stand-in for the WebMail server that the app and its client library (com.belrodor.api.client) talk
 * to: the real server cannot be had here. A small working server on the JDK's HTTP server that serves,
 * under http://127.0.0.1:PORT/WebMailAPI/, every endpoint the client calls. Its state (accounts,
 * folders, mails, contacts, calendars, bulletins...) is loaded from a plain data file at start
 * (stubs/webmail/data.json) and changed only by the calls; every answer is computed from it.
 * Start: `WebMailServer PORT [DATA_FILE]`, or `WebMailServer.start(0, null)` from a test (free port).
 */
package webmail;

import com.belrodor.api.shared.*;
import com.belrodor.api.shared.bulletin.Bulletin;
import com.belrodor.api.shared.calendar.*;
import com.belrodor.api.shared.contact.ContactList;
import com.belrodor.api.shared.contact.MailQuota;
import com.belrodor.api.shared.servlet.*;
import com.google.gson.*;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebMailServer implements HttpHandler {

	static final String INBOX = "INBOX", DRAFTS = "INBOX.Drafts", SENT = "INBOX.Sent", TRASH = "INBOX.Trash";
	/** Endpoints that take a JSON body holding the key and answer {"success":false,"error":"NOKEY"} to a dead one. */
	static final Set<String> JSON_OPS = new HashSet<>(Arrays.asList("getBulletinList", "sendBulletin", "getBulletinPublishInfo",
			"registrar.service", "replyCalInvite.service", "getCalendarGroup", "getCalendar", "saveCalendar", "deleteCalendar"));
	static final Pattern EXTERNAL_IMG = Pattern.compile("(<img\\b[^>]*?\\bsrc\\s*=\\s*[\"'])(https?:[^\"']*)([\"'])", Pattern.CASE_INSENSITIVE);

	/** The data file's shape. */
	static class Data {
		List<String> domains;
		List<Account> accounts;
		List<CalendarGroup> calendarGroups;
		List<CalendarData> events;
		List<Bulletin> bulletins;
		LinkedHashMap<String, LinkedHashMap<Integer, Department>> departments;
		ArrayList<AliasGroup> aliasGroups;
	}

	static class Account {
		String address, password, name;
		long quota;
		List<String> folders;
		List<StoredMail> mails;
		ContactList contacts;
		Preference preference;
		List<Part> signatureImages;
		// what the calls add
		long nextUid;
		String accessKey;
		Set<String> devices = new HashSet<>();
		Set<Integer> seenBulletins = new HashSet<>();
		Map<String, List<Part>> uploads = new HashMap<>();
	}

	static class StoredMail {
		MailInfo info;
		String content = "";
		List<Part> parts = new ArrayList<>();
		String calendarID;
		CalendarData.ReplyStat calendarReply;
	}

	/** A file of a mail (an attachment, or an inline image named by "cid:filename" in the content). */
	static class Part {
		String filename, text, base64;
		boolean inline;

		byte[] bytes() {
			return base64 != null ? Base64.getDecoder().decode(base64) : text.getBytes(StandardCharsets.UTF_8);
		}
	}

	/** An answer other than 200 with JSON. */
	static class Reply {
		int status;
		String type;
		byte[] body;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateAdapter()).create();
	final SimpleDateFormat mailDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	final Data data;
	final Map<String, Account> keys = new HashMap<>();
	final SecureRandom random = new SecureRandom();
	int nextEvent, nextBulletin;
	HttpServer http;

	WebMailServer(String file) throws Exception {
		data = gson.fromJson(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8), Data.class);
		for (Account a : data.accounts)
			for (StoredMail m : a.mails)
				file(a, m, m.info.getFolder());
		for (CalendarData e : data.events)
			nextEvent = Math.max(nextEvent, Integer.parseInt(e.getId()));
		for (Bulletin b : data.bulletins)
			nextBulletin = Math.max(nextBulletin, b.getId());
	}

	/** Starts a server on 127.0.0.1:port (0 = a free port) over the data file (null = stubs/webmail/data.json). */
	public static WebMailServer start(int port, String dataFile) throws Exception {
		WebMailServer s = new WebMailServer(dataFile != null ? dataFile : "stubs/webmail/data.json");
		s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		s.http.createContext("/WebMailAPI/", s);
		s.http.start();
		return s;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws Exception {
		WebMailServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : null);
		System.out.println("WebMail stand-in at http://127.0.0.1:" + s.getPort() + "/WebMailAPI/ (host 127.0.0.1, port " + s.getPort() + ", no HTTPS)");
		for (Account a : s.data.accounts)
			System.out.println("  account " + a.address + "  password " + a.password);
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		Reply r;
		try {
			String op = ex.getRequestURI().getPath().substring("/WebMailAPI/".length());
			byte[] body = ex.getRequestBody().readAllBytes();
			Map<String, String> p = params(ex.getRequestURI().getRawQuery());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded"))
				p.putAll(params(new String(body, StandardCharsets.UTF_8)));
			boolean json = JSON_OPS.contains(op);
			String text = new String(body, StandardCharsets.UTF_8);
			Account a = keys.get(json ? new JsonParser().parse(text).getAsJsonObject().get("key").getAsString() : p.get("key"));
			Object o;
			if (a == null && json || a == null && op.equals("uploadFile.service"))
				o = new UploadFileResponseObject(false, ResponseObject.ErrorCode.NOKEY); // {"success":false,"error":"NOKEY"}, the shape of every such answer
			else if (a == null && !op.equals("auth") && !op.equals("getDomains") && !op.equals("checkKey"))
				o = new Reply(403, "text/plain", "dead key".getBytes());
			else
				o = call(op, a, p, text, body);
			r = o instanceof Reply ? (Reply) o : o instanceof Part ? part((Part) o)
					: new Reply(200, "application/json; charset=utf-8", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			r = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		ex.getResponseHeaders().set("Content-Type", r.type);
		// the connection is closed after each answer: saying so keeps the client from sending the next request on it
		ex.getResponseHeaders().set("Connection", "close");
		ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
		ex.getResponseBody().write(r.body);
		ex.close();
	}

	Object call(String op, Account a, Map<String, String> p, String body, byte[] raw) throws Exception {
		switch (op) {
		case "getDomains":
			return data.domains;
		case "auth": {
			Account u = account(p.get("user"));
			if (u == null || !u.password.equals(p.get("password")))
				return new LoginResult(null, LoginResult.AuthResult.FAILURE);
			String key = newKey();
			keys.put(key, u);
			return new LoginResult(key, LoginResult.AuthResult.SUCCESS, p.get("version"));
		}
		case "checkKey":
			return a != null;
		case "logout":
			keys.remove(p.get("key"));
			return true;
		case "PwVerifyServlet": {
			if (!a.address.equalsIgnoreCase(p.get("user")) || !a.password.equals(p.get("pw")))
				return "WRONG_PASSWORD";
			if (!p.get("newPassword").equals(p.get("confirmNewPwd")))
				return "NOT_CONFIRMED";
			a.password = p.get("newPassword");
			return "SUCCESS";
		}
		case "getPreference":
			return a.preference;
		case "getContactList":
			return a.contacts;
		case "getDraftId":
			return UUID.randomUUID().toString();
		case "getMailQuota": {
			long used = 0;
			for (StoredMail m : a.mails)
				used += m.info.getSize();
			return new MailQuota(used, a.quota);
		}
		case "getFolders": {
			List<MailFolder> r = new ArrayList<>();
			for (String f : a.folders) {
				int total = 0, unread = 0;
				for (StoredMail m : a.mails)
					if (m.info.getFolder().equals(f)) {
						total++;
						unread += m.info.getSystemFlags().contains(MailFlag.SEEN) ? 0 : 1;
					}
				r.add(new MailFolder(f, f.contains(".") ? f.substring(0, f.lastIndexOf('.')) : "", total, unread));
			}
			return r;
		}
		case "getMailList":
			return mailList(a, p.get("folder"), gson.fromJson(p.get("search"), ClientSearchTerm.class),
					Integer.parseInt(p.get("start")), Integer.parseInt(p.get("length")));
		case "getMail":
			return mail(find(a, p.get("folder"), p.get("uid")), "true".equals(p.get("isBlockImage")));
		case "fileIo.service":
			return filePart(a, p);
		case "signatureImage.service":
			for (Part s : a.signatureImages)
				if (s.filename.equals(p.get("name")))
					return s;
			return null;
		case "setMailFlag": {
			StoredMail m = find(a, p.get("folder"), p.get("uid"));
			Type t = new TypeToken<Set<MailFlag>>() {}.getType();
			Set<MailFlag> add = gson.fromJson(p.get("addFlag"), t), remove = gson.fromJson(p.get("removeFlag"), t);
			if (m == null)
				return null;
			if (add != null)
				m.info.getSystemFlags().addAll(add);
			if (remove != null)
				m.info.getSystemFlags().removeAll(remove);
			return m.info.getSystemFlags();
		}
		case "moveMail": {
			StoredMail m = find(a, p.get("srcFolder"), p.get("uid"));
			if (m == null || !a.folders.contains(p.get("destFolder")))
				return false;
			m.info.setFolder(p.get("destFolder"));
			return true;
		}
		case "deleteMail": {
			StoredMail m = find(a, p.get("folder"), p.get("uid"));
			if (m == null)
				return false;
			if ("true".equals(p.get("permanentlyDelete")))
				a.mails.remove(m);
			else
				m.info.setFolder(TRASH);
			return true;
		}
		case "deleteMailAuto": {
			StoredMail m = find(a, p.get("folder"), p.get("uid"));
			DeleteMailAutoResult r = new DeleteMailAutoResult();
			r.setRs(m != null);
			if (m != null && m.info.getFolder().equals(TRASH))
				r.setDeleteForever(a.mails.remove(m));
			else if (m != null)
				m.info.setFolder(TRASH);
			return r;
		}
		case "saveDraft":
		case "saveDraftLight":
		case "sendMail":
		case "sendMailLight":
			return store(a, op.startsWith("send"), p);
		case "uploadFile.service": {
			Part f = new Part();
			f.filename = p.get("filename");
			f.base64 = Base64.getEncoder().encodeToString(raw);
			a.uploads.computeIfAbsent(p.get("pmKey"), k -> new ArrayList<>()).add(f);
			return new UploadFileResponseObject(true, Collections.singletonList(new FileInfo(f.filename, raw.length)), ResponseObject.ErrorCode.NONE);
		}
		case "getBulletinList":
			return bulletins(a, gson.fromJson(body, GetBulletinListRequestObject.class));
		case "setBulletinRead":
			return a.seenBulletins.add(Integer.parseInt(p.get("id")));
		case "sendBulletin": {
			Bulletin b = publish(a, gson.fromJson(body, SendBulletinRequestObject.class).getBulletin());
			return new SendBulletinResponseObject(true, ResponseObject.ErrorCode.NONE, b.getId());
		}
		case "getBulletinPublishInfo":
			return new GetBulletinPublishInfoResponseObject(true, data.domains, data.departments, data.aliasGroups, ResponseObject.ErrorCode.NONE);
		case "registrar.service": {
			RegistrarRequestObject q = gson.fromJson(body, RegistrarRequestObject.class);
			if (q.isRegister()) {
				a.devices.add(q.getDeviceId());
				if (a.accessKey == null)
					a.accessKey = newKey();
				return new RegistrarResponseObject(true, ResponseObject.ErrorCode.NONE, a.accessKey);
			}
			boolean ok = a.devices.remove(q.getDeviceId());
			return new RegistrarResponseObject(ok, ok ? ResponseObject.ErrorCode.NONE : ResponseObject.ErrorCode.INVALID);
		}
		case "replyCalInvite.service": {
			ReplyCalInviteRequestObject q = gson.fromJson(body, ReplyCalInviteRequestObject.class);
			CalendarData e = event(q.getInvitationId());
			Invitees i = e == null ? null : invitee(e, a.address);
			if (i == null)
				return new ReplyCalInviteResponseObject(false, ResponseObject.ErrorCode.NOCALENDAR);
			i.setReplyStat(q.getReplyStat());
			for (StoredMail m : a.mails)
				if (e.getId().equals(m.calendarID))
					m.calendarReply = q.getReplyStat();
			return new ReplyCalInviteResponseObject(true, ResponseObject.ErrorCode.NONE);
		}
		case "getCalendarGroup": {
			GetCalendarGroupResponseObject r = new GetCalendarGroupResponseObject(true, ResponseObject.ErrorCode.NONE);
			List<CalendarGroup> own = new ArrayList<>(), shared = new ArrayList<>();
			for (CalendarGroup g : data.calendarGroups)
				if (a.address.equals(g.getOwner()))
					own.add(g);
				else if (g.getCalendarType() == CalendarGroup.CalendarType.SHARED)
					shared.add(g);
			r.setPersonGroups(own);
			r.setSharedGroups(shared);
			return r;
		}
		case "getCalendar":
			return calendars(a, gson.fromJson(body, GetCalendarRequestObject.class));
		case "saveCalendar":
			return saveCalendar(a, gson.fromJson(body, SaveCalendarRequestObject.class));
		case "deleteCalendar": {
			CalendarData d = gson.fromJson(body, DeleteCalendarRequestObject.class).getCalendarData();
			CalendarData e = d == null ? null : event(d.getId());
			boolean ok = e != null && group(a, e.getGroupId()) != null && data.events.remove(e);
			return new DeleteCalendarResponseObject(ok, ok ? ResponseObject.ErrorCode.NONE : ResponseObject.ErrorCode.NOCALENDAR);
		}
		}
		return new Reply(404, "text/plain", ("no endpoint " + op).getBytes());
	}

	// ---- mails

	/** Gives a mail its uid, folder and the fields computed from its content, and files it. */
	void file(Account a, StoredMail m, String folder) throws Exception {
		MailInfo i = m.info;
		i.setUid(++a.nextUid);
		i.setFolder(folder);
		if (i.getSystemFlags() == null)
			i.setSystemFlags(new HashSet<MailFlag>());
		int size = m.content.length();
		boolean attachment = false;
		for (Part f : m.parts) {
			size += f.bytes().length;
			attachment |= !f.inline;
		}
		i.setSize(size);
		i.setAttachment(attachment);
		String text = m.content.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
		i.setSummary(text.length() > 100 ? text.substring(0, 100) : text);
		i.setTime(mailDate.parse(i.getSendDate()).getTime());
		i.setRecipients(names(i.getTo()));
		if (i.getMessageId() == null)
			i.setMessageId("<" + a.nextUid + "." + i.getTime() + "." + a.address + ">");
		if (!a.mails.contains(m))
			a.mails.add(m);
	}

	static String names(Collection<EmailAddress> list) {
		StringBuilder s = new StringBuilder();
		if (list != null)
			for (EmailAddress e : list)
				s.append(s.length() > 0 ? ", " : "").append(e.getName() != null ? e.getName() : e.getAddress());
		return s.toString();
	}

	static StoredMail find(Account a, String folder, String uid) {
		for (StoredMail m : a.mails)
			if (m.info.getFolder().equals(folder) && String.valueOf(m.info.getUid()).equals(uid))
				return m;
		return null;
	}

	MailList mailList(Account a, String folder, ClientSearchTerm t, int start, int length) {
		boolean all = t != null && t.isSearchAll() || folder.isEmpty() || folder.equals("UNREAD") || folder.equals("STAR");
		List<MailInfo> l = new ArrayList<>();
		for (StoredMail m : a.mails) {
			MailInfo i = m.info;
			if (all ? t != null && t.isExcludeTrash() && i.getFolder().equals(TRASH) : !i.getFolder().equals(folder))
				continue;
			if (t != null && (t.isUnRead() && i.getSystemFlags().contains(MailFlag.SEEN) || t.isFlag() && !i.getSystemFlags().contains(MailFlag.FLAGGED)))
				continue;
			String hay = i.getSubject() + " " + i.getSender().getName() + " " + i.getSender().getAddress() + " " + names(i.getTo()) + " "
					+ names(i.getCc()) + " " + addresses(i.getTo()) + " " + addresses(i.getCc()) + (t != null && t.isIncludeSummary() ? " " + i.getSummary() : "");
			if (t != null && t.getSearchValue() != null && !hay.toLowerCase().contains(t.getSearchValue().toLowerCase()))
				continue;
			l.add(i);
		}
		l.sort((x, y) -> x.getTime() != y.getTime() ? Long.compare(y.getTime(), x.getTime()) : Long.compare(y.getUid(), x.getUid()));
		int end = length <= 0 ? l.size() : Math.min(l.size(), start + length);
		return new MailList(new ArrayList<>(l.subList(Math.min(start, end), end)), l.size());
	}

	static String addresses(Collection<EmailAddress> list) {
		StringBuilder s = new StringBuilder();
		if (list != null)
			for (EmailAddress e : list)
				s.append(e.getAddress()).append(' ');
		return s.toString();
	}

	Object mail(StoredMail m, boolean blockImage) throws Exception {
		if (m == null)
			return new Reply(404, "text/plain", "no such mail".getBytes());
		Mail r = new Mail();
		String content = m.content;
		List<Attached> attacheds = new ArrayList<>();
		for (int n = 0; n < m.parts.size(); n++) {
			Part f = m.parts.get(n);
			String url = "/fileIo.service?folder=" + URLEncoder.encode(m.info.getFolder(), "UTF-8") + "&uid=" + m.info.getUid() + "&part=" + n;
			if (f.inline)
				content = content.replace("cid:" + f.filename, url);
			else
				attacheds.add(new Attached(url, new FileInfo(f.filename, f.bytes().length)));
		}
		Matcher x = EXTERNAL_IMG.matcher(content);
		if (blockImage && x.find()) {
			r.setHaveBlockImageContent(true);
			content = x.replaceAll("$1$3");
		}
		r.setContent(content);
		r.setTo(m.info.getTo());
		r.setCc(m.info.getCc());
		r.setBcc(m.info.getBcc());
		r.setAttacheds(attacheds);
		r.setCalendarID(m.calendarID);
		r.setCalendarReply(m.calendarReply);
		r.setInReplyTo(m.info.getInReplyToId());
		return r;
	}

	/** The file that a fileIo.service query (folder, uid, part) names, or null. */
	static Part filePart(Account a, Map<String, String> q) {
		StoredMail m = find(a, q.get("folder"), q.get("uid"));
		int n = q.get("part") == null ? -1 : Integer.parseInt(q.get("part"));
		return m == null || n < 0 || n >= m.parts.size() ? null : m.parts.get(n);
	}

	static Reply part(Part f) {
		Reply r = new Reply(200, URLConnection.guessContentTypeFromName(f.filename), f.bytes());
		if (r.type == null)
			r.type = "application/octet-stream";
		return r;
	}

	/**
	 * saveDraft/sendMail and their Light forms. The draft's attachments are taken from the files
	 * uploaded under the pmKey that the Light forms send as `folder` (url empty, matched by file
	 * name), or copied from the mail that their fileIo.service url names (a forwarded original).
	 * `uid` (Light) or the draft's uid is the old draft in INBOX.Drafts, which is dropped.
	 */
	Object store(Account a, boolean send, Map<String, String> p) throws Exception {
		Draft d = gson.fromJson(p.get("draft"), Draft.class);
		StoredMail m = new StoredMail();
		MailInfo i = m.info = new MailInfo();
		i.setSender(new EmailAddress(a.name, a.address));
		i.setTo(d.getTo());
		i.setCc(d.getCc());
		i.setBcc(d.getBcc());
		i.setSubject(d.getSubject());
		i.setPriority(d.getPriority());
		i.setNotification(d.getNotificationTo());
		i.setMessageId(d.getMessageId());
		i.setInReplyToId(d.getInReplyTo());
		i.setSendDate(mailDate.format(new Date()));
		if (d.getContent() != null)
			m.content = d.getContent();
		if (d.getAttachment() != null)
			for (Attached at : d.getAttachment()) {
				String url = at.getUrl();
				if (url == null || url.isEmpty()) {
					for (Part f : a.uploads.getOrDefault(p.get("folder"), Collections.<Part>emptyList()))
						if (f.filename.equals(at.getInfo().getFilename()) && !m.parts.contains(f)) {
							m.parts.add(f);
							break;
						}
				} else if (url.contains("fileIo.service?")) {
					Part f = filePart(a, params(url.substring(url.indexOf('?') + 1)));
					if (f != null)
						m.parts.add(f);
				}
			}
		long old = p.containsKey("uid") ? Long.parseLong(p.get("uid")) : d.getUid();
		a.mails.remove(find(a, DRAFTS, String.valueOf(old)));
		if (!send) {
			i.setSystemFlags(EnumSet.of(MailFlag.SEEN, MailFlag.DRAFT));
			file(a, m, DRAFTS);
			return i.getUid();
		}
		if (d.getBulletin() != null)
			publish(a, d.getBulletin());
		SendMailResult r = new SendMailResult();
		r.setValidSentAddresses(new ArrayList<EmailAddress>());
		r.setValidUnsentAddresses(new ArrayList<UnsentAddress>());
		r.setInvalidAddresses(new ArrayList<UnsentAddress>());
		Set<EmailAddress> all = new LinkedHashSet<>();
		for (Set<EmailAddress> s : Arrays.asList(d.getTo(), d.getCc(), d.getBcc()))
			if (s != null)
				all.addAll(s);
		for (EmailAddress e : all) {
			Account t = account(e.getAddress());
			if (t != null) {
				StoredMail c = gson.fromJson(gson.toJson(m), StoredMail.class);
				c.info.setBcc(null);
				c.info.setSystemFlags(new HashSet<MailFlag>());
				file(t, c, INBOX);
				r.getValidSentAddresses().add(e);
				continue;
			}
			UnsentAddress u = new UnsentAddress(e.getAddress(), e.getName());
			boolean local = e.getAddress().contains("@") && data.domains.contains(e.getAddress().substring(e.getAddress().indexOf('@') + 1));
			u.setExceptionMessage(local ? "no such user" : "mail to other domains is not relayed here");
			(local ? r.getInvalidAddresses() : r.getValidUnsentAddresses()).add(u);
		}
		i.setSystemFlags(EnumSet.of(MailFlag.SEEN));
		file(a, m, SENT);
		return r;
	}

	Account account(String address) {
		for (Account a : data.accounts)
			if (a.address.equalsIgnoreCase(address))
				return a;
		return null;
	}

	String newKey() {
		byte[] b = new byte[18];
		random.nextBytes(b);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	// ---- bulletins
	Bulletin publish(Account a, Bulletin b) {
		b.setId(++nextBulletin);
		b.setPublisherMail(a.address);
		b.setPublisherName(a.name);
		b.setPublishDate(new Date());
		data.bulletins.add(b);
		return b;
	}


	GetBulletinResponseObject bulletins(Account a, GetBulletinListRequestObject q) {
		List<Bulletin> l = new ArrayList<>();
		Date now = new Date();
		for (Bulletin b : data.bulletins) {
			boolean expired = b.getEndDate() != null && b.getEndDate().before(now);
			if (q.isHistory() != null && q.isHistory() != expired || Boolean.TRUE.equals(q.isExcludeExpired()) && expired
					|| Boolean.TRUE.equals(q.isExcludeSeen()) && a.seenBulletins.contains(b.getId()))
				continue;
			l.add(b);
		}
		l.sort((x, y) -> y.getPublishDate().compareTo(x.getPublishDate()));
		int start = q.getStart() == null ? 0 : q.getStart(), length = q.getLength() == null ? 0 : q.getLength();
		LinkedHashMap<Integer, Bulletin> page = new LinkedHashMap<>();
		for (Bulletin b : l.subList(Math.min(start, l.size()), length <= 0 ? l.size() : Math.min(l.size(), start + length)))
			page.put(b.getId(), b);
		return new GetBulletinResponseObject(true, start, page.size(), l.size(), page, ResponseObject.ErrorCode.NONE);
	}

	// ---- calendar

	/** The group with that id if the account may see it: its own, or a shared one. */
	CalendarGroup group(Account a, long id) {
		for (CalendarGroup g : data.calendarGroups)
			if (g.getGroupId() == id && (a.address.equals(g.getOwner()) || g.getCalendarType() == CalendarGroup.CalendarType.SHARED))
				return g;
		return null;
	}

	CalendarData event(String id) {
		for (CalendarData e : data.events)
			if (e.getId().equals(id))
				return e;
		return null;
	}

	static Invitees invitee(CalendarData e, String mail) {
		for (Invitees i : e.getInvitees())
			if (i.getEmail().equalsIgnoreCase(mail))
				return i;
		return null;
	}

	long time(String text, Date date) throws Exception {
		return text != null && !text.isEmpty() ? mailDate.parse(text).getTime() : date.getTime();
	}

	GetCalendarResponseObject calendars(Account a, GetCalendarRequestObject q) throws Exception {
		List<CalendarData> found = new ArrayList<>();
		Set<String> gone = new LinkedHashSet<>();
		for (GetCalendarRequestObject.CalendarGroupSimpleInfo g : q.getCalendarGroups()) {
			if (group(a, Long.parseLong(g.getId())) == null)
				continue;
			for (CalendarData e : data.events)
				if (String.valueOf(e.getGroupId()).equals(g.getId()) && time(e.getStartDateString(), e.getStartTime()) <= q.getEnd() * 1000
						&& time(e.getEndDateString(), e.getEndTime()) >= q.getStart() * 1000)
					found.add(e);
			if (g.getCalendarIds() != null)
				for (String id : g.getCalendarIds())
					if (event(id) == null)
						gone.add(id);
		}
		GetCalendarResponseObject r = new GetCalendarResponseObject(true, ResponseObject.ErrorCode.NONE);
		List<CalendarDeleteData> del = new ArrayList<>();
		for (String id : gone) {
			CalendarDeleteData x = new CalendarDeleteData();
			x.setId(id);
			del.add(x);
		}
		r.setCalendars(found);
		r.setDelCalendars(del);
		r.setLastUpdate(System.currentTimeMillis());
		return r;
	}

	/** Creates the event (new id) or updates the one with its id; invites the invitation map's mails. */
	SaveCalendarResponseObject saveCalendar(Account a, SaveCalendarRequestObject q) throws Exception {
		CalendarData e = q.getCalendarData();
		CalendarGroup g = group(a, e.getGroupId());
		if (g == null || !a.address.equals(g.getOwner()) && !g.isWriteable())
			return new SaveCalendarResponseObject(false, ResponseObject.ErrorCode.NOPERMISSION);
		CalendarData old = event(e.getId());
		if (old == null) {
			e.setId(String.valueOf(++nextEvent));
			e.setOwner(a.address);
			e.setUid(e.getId() + "-" + System.currentTimeMillis() + "@" + a.address.substring(a.address.indexOf('@') + 1));
			e.setProdid(CalendarData.PROD_ID);
			data.events.add(e);
		} else {
			// the client's copy lacks what the server assigned and manages: keep it
			e.setOwner(old.getOwner());
			e.setUid(old.getUid());
			e.setProdid(old.getProdid());
			e.setInvitees(old.getInvitees());
			data.events.set(data.events.indexOf(old), e);
		}
		if (q.getInvitationMap() != null)
			for (String mail : q.getInvitationMap().keySet()) {
				if (invitee(e, mail) == null)
					e.getInvitees().add(new Invitees(mail, CalendarData.ReplyStat.NOTREPLY));
				Account t = account(mail);
				if (t == null)
					continue;
				StoredMail m = new StoredMail();
				m.info = new MailInfo();
				m.info.setSender(new EmailAddress(a.name, a.address));
				m.info.setTo(new HashSet<>(Collections.singleton(new EmailAddress(t.name, t.address))));
				m.info.setSubject("Invitation: " + e.getTitle());
				m.info.setSendDate(mailDate.format(new Date()));
				m.content = "<p>" + e.getTitle() + ", " + e.getStartDateString() + " - " + e.getEndDateString() + ", " + e.getLocation() + "</p>";
				m.calendarID = e.getId();
				m.calendarReply = CalendarData.ReplyStat.NOTREPLY;
				file(t, m, INBOX);
			}
		SaveCalendarResponseObject r = new SaveCalendarResponseObject(true, ResponseObject.ErrorCode.NONE);
		r.setCalendarId(e.getId());
		return r;
	}

	// ---- HTTP

	static Map<String, String> params(String query) throws Exception {
		Map<String, String> m = new HashMap<>();
		if (query != null)
			for (String kv : query.split("&"))
				if (kv.indexOf('=') > 0)
					m.put(URLDecoder.decode(kv.substring(0, kv.indexOf('=')), "UTF-8"), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), "UTF-8"));
		return m;
	}

	/**
	 * Dates: written as ISO UTC (which the client's plain Gson reads); read in the pattern that
	 * sendBulletin writes, the client Gson's default formats, or ISO.
	 */
	static class DateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {
		final DateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		final List<DateFormat> formats = Arrays.asList(new SimpleDateFormat("MMM d, yyyy hh:mm:ss aaa", Locale.US),
				DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT, Locale.US),
				DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT), iso);

		DateAdapter() {
			iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		}

		public JsonElement serialize(Date d, Type t, JsonSerializationContext c) {
			return new JsonPrimitive(iso.format(d));
		}

		public Date deserialize(JsonElement j, Type t, JsonDeserializationContext c) {
			for (DateFormat f : formats)
				try {
					return f.parse(j.getAsString());
				} catch (java.text.ParseException e) {
					// try the next format
				}
			throw new JsonParseException("unknown date " + j.getAsString());
		}
	}
}
