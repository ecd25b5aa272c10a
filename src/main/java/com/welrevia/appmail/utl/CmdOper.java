/*
 * Wraps the remote mail, calendar and bulletin client calls so that callers get null, false or
 * zero instead of an exception, and runs queued per-mail commands. An instance is built with a
 * context and a session key and is given a command type through set. doExec then sends that type
 * to a flag change, move, delete, fetch, or draft save and send, and keeps the failure text and
 * side results in fields for the caller to read afterwards. The static helpers share the client's
 * server setting, the first-login flag and the log listener toggle. getLoginKey ties these
 * together: it sets the server, checks the stored key and logs in again when needed.
 */
package com.welrevia.appmail.utl;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.welrevia.appmail.CmdOperSaveDraftOrSendMail;
import com.welrevia.appmail.DraftInfo;
import com.welrevia.appmail.Event;
import com.welrevia.appmail.MailItem;
import com.welrevia.appmail.R;
import com.welrevia.appmail.db._cmdTypeName;
import com.welrevia.appmail.store.PkgAccBoxMail;
import com.welrevia.appmail.store.PkgIStoreAccCmdRead;
import com.belrodor.api.client.MailAPI;
import com.belrodor.api.client.MailCalAPI;
import com.belrodor.api.shared.ClientSearchTerm;
import com.belrodor.api.shared.DeleteMailAutoResult;
import com.belrodor.api.shared.Draft;
import com.belrodor.api.shared.LoginResult;
import com.belrodor.api.shared.Mail;
import com.belrodor.api.shared.MailFlag;
import com.belrodor.api.shared.MailFolder;
import com.belrodor.api.shared.MailList;
import com.belrodor.api.shared.Preference;
import com.belrodor.api.shared.SendMailResult;
import com.belrodor.api.shared.bulletin.Bulletin;
import com.belrodor.api.shared.calendar.CalendarData.ReplyStat;
import com.belrodor.api.shared.calendar.CalendarGroup;
import com.belrodor.api.shared.calendar.CalendarInvitation;
import com.belrodor.api.shared.contact.ContactList;
import com.belrodor.api.shared.servlet.DeleteCalendarResponseObject;
import com.belrodor.api.shared.servlet.GetBulletinPublishInfoResponseObject;
import com.belrodor.api.shared.servlet.GetBulletinResponseObject;
import com.belrodor.api.shared.servlet.GetCalendarGroupResponseObject;
import com.belrodor.api.shared.servlet.GetCalendarRequestObject;
import com.belrodor.api.shared.servlet.GetCalendarResponseObject;
import com.belrodor.api.shared.servlet.RegistrarResponseObject;
import com.belrodor.api.shared.servlet.ReplyCalInviteResponseObject;
import com.belrodor.api.shared.servlet.SaveCalendarResponseObject;
import com.belrodor.api.shared.servlet.SendBulletinResponseObject;

import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * One instance handles one queued command. set must be called before doExec, because the type is
 * compared with equals and a null type would throw. The getters hold meaningful values only after
 * doExec.
 */
public class CmdOper {
	static final private String TAG = "CmdOper";

	static final private String TAG_MAIL_API = "mailAPI";

	/**
	 * 20 * 1000 = 20000 milliseconds, passed as the client timeout whenever the server address is
	 * set.
	 */
	static final private int TIMEOUT_MS = 20 * 1000;
	
	/**
	 * Shared by all callers. getLoginKey clears it at the start of every call and sets it only
	 * when the server reports a first-time login failure, so it reflects the latest attempt only.
	 */
	static public boolean isFirstLogin = false;
	
	private Context context;
	private String sKey;
	private String sType;
	private String sFailMsg;
	/**
	 * Filled only by deleteMailAuto from the server's answer, and it keeps its previous value when
	 * that call fails.
	 */
	private boolean bDeleteForever;
	/**
	 * Assigned only in the save-draft and send-mail branch of doExec, so deleteIStoreFiles reports
	 * false for every other command type.
	 */
	private PkgIStoreAccCmdRead pkgIStore;
	private String sDraftFolderName;
	private String sSendRsMsg;
	/**
	 * Mirrors whether a log listener is installed, which lets setShowMailAPILog skip redundant
	 * installs or removals.
	 */
	static private boolean bShowMailAPILog;
	
	public CmdOper(Context context, String sKey) {
		this.sKey = sKey;
		this.context = context;
	}
	
	public void set(String sType) {
		this.sType = sType;
	}
	
	public String getFailMsg() {
		return sFailMsg;
	}
	
	/**
	 * Returns true only when the chosen operation reports success, and an unrecognised type leaves
	 * ret false. lMailId, lCmdInfoId and lMailDate are used only by the draft, send and fetch
	 * branches.
	 */
	public boolean doExec(long lMailId, long lCmdInfoId, String sFolder, long lUid,
			String sToFolder, long lMailDate) {
		boolean ret = false;
		if(sType.equals(_cmdTypeName.STAR))		{
			// The failure text is set before the call, so it is ready whichever way the call ends;
			// the caller reads it through getFailMsg when false comes back.
			sFailMsg = context.getString(R.string.msg_star_one_fail);
			ret = doStar(sFolder, lUid);
		}
		else if(sType.equals(_cmdTypeName.UN_STAR)) {
			sFailMsg = context.getString(R.string.msg_unstar_one_fail);
			ret = doUnStar(sFolder, lUid);
		}
		else if(sType.equals(_cmdTypeName.READ)) {
			sFailMsg = context.getString(R.string.msg_read_one_fail);
			ret = doRead(sFolder, lUid);
		}
		else if(sType.equals(_cmdTypeName.UN_READ)) {
			sFailMsg = context.getString(R.string.msg_unread_one_fail);
			ret = doUnRead(sFolder, lUid);
		}
		else if(sType.equals(_cmdTypeName.MOVE)) {
			// The target folder's display name is formatted into the message, so a failed move
			// says where the mail was meant to go.
			sFailMsg = context.getString(R.string.msg_moved_one_fail, Utility.getFullBoxName(context, sToFolder));
			ret = doMove(sFolder, lUid, sToFolder);
		}
		else if(sType.equals(_cmdTypeName.TRASH)) {
			sFailMsg = context.getString(R.string.msg_trash_one_fail);
			ret = doMoveToTrash(sFolder, lUid);
		}
		else if(sType.equals(_cmdTypeName.DELETE)) {
			sFailMsg = context.getString(R.string.msg_delete_one_fail);
			ret = doDeleteForever(sFolder, lUid);
		}
		else if(sType.equals(_cmdTypeName.DELETE_AUTO)) {
			sFailMsg = context.getString(R.string.msg_delete_auto_one_fail);
			ret = doDeleteAuto(sFolder, lUid);
		}
		else if(sType.equals(_cmdTypeName.SAVE_DRAFT) || sType.equals(_cmdTypeName.SEND_MAIL)) {
			boolean isSendMail = sType.equals(_cmdTypeName.SEND_MAIL);
			try {
				// The stored draft, mail item, send-type flag and draft info are all read back
				// from the per-command store, keyed by mail id and command id, and then decoded
				// from JSON.
				pkgIStore = new PkgIStoreAccCmdRead(context, lMailId, lCmdInfoId);
				Gson gson = new Gson();
				Draft draft = gson.fromJson(pkgIStore.readDraft(), Draft.class);
				// The folder name is captured before the remaining reads, so getDraftFolderName
				// can return it even if a later read or decode throws.
				sDraftFolderName = draft.getFolderName();
				MailItem mailItem = gson.fromJson(pkgIStore.readMailItem(),
						MailItem.class);
				int iSendType = gson.fromJson(pkgIStore.readFlag(),
						Integer.class);
				DraftInfo draftInfo = gson.fromJson(pkgIStore.readDraftInfo(), DraftInfo.class);
				CmdOperSaveDraftOrSendMail cmdSaveDraftOrSendMail = new CmdOperSaveDraftOrSendMail(context, draft, draftInfo, mailItem, iSendType, lUid, isSendMail, lMailId);
				sSendRsMsg = cmdSaveDraftOrSendMail.getSaveDraftOrSendMailMsg();
				ret = cmdSaveDraftOrSendMail.getSaveDraftOrSendMailRs();
			} catch (Exception e) {
				Log.w(TAG, "Exception", e);
			}
		}
		else if(sType.equals(_cmdTypeName.GET_MAIL_BLOCK_IMG)) {
			// Passing true makes getMail send true as doSrcFix and makes doGetMail store the
			// result through save rather than saveHaveImg.
			return doGetMail(sFolder, lUid, true, lMailId, lMailDate);
		}
		else if(sType.equals(_cmdTypeName.GET_MAIL_IMG)) {
			ret = doGetMail(sFolder, lUid, false, lMailId, lMailDate);
		}
		return ret;
	}

	/**
	 * Fetches one mail and stores it locally. A null fetch, including one caused by a null session
	 * key, returns false before anything is written.
	 */
	private boolean doGetMail(String sFolder, long lUid, boolean isBlockImage, long lMailId, long lMailDate) {
		Log.d(TAG, "sFolder = " + sFolder + "; lUid = " + lUid + "; isBlockImage = " + isBlockImage + "; lMailId = " + lMailId);
		Mail mail = getMail(sKey, sFolder, lUid, isBlockImage);
		if (mail == null) {
			return false;
		}
		PkgAccBoxMail pkgAccBoxMail = new PkgAccBoxMail(context, lMailId, sFolder, lUid);
		// The same flag picks the storage method: save for the blocked-image form, saveHaveImg for
		// the form with images.
		if(isBlockImage) {
			return pkgAccBoxMail.save(mail, lMailDate);
		}
		return pkgAccBoxMail.saveHaveImg(mail, lMailDate);
	}

	/**
	 * Success is judged from the flag set the server returns, not from the absence of an
	 * exception. For example, a returned set of {SEEN, FLAGGED} gives true, while {SEEN} or null
	 * gives false.
	 */
	private boolean doStar(String sFolder, long lUid) {
		Log.i(TAG, "doStar: sFolder = " + sFolder + "; lUid = " + lUid);
		Set<MailFlag> mailFlags = setMailFlag(sKey, sFolder, lUid, EnumSet.of(MailFlag.FLAGGED), null);
		if(mailFlags == null || !mailFlags.contains(MailFlag.FLAGGED)) {
			return false;
		}
		return true;
	}

	/**
	 * Mirror of doStar: removing FLAGGED succeeds only if the returned set no longer contains it,
	 * and a null set counts as failure.
	 */
	private boolean doUnStar(String sFolder, long lUid) {
		Log.i(TAG, "doUnStar: sFolder = " + sFolder + "; lUid = " + lUid);
		Set<MailFlag> mailFlags = setMailFlag(sKey, sFolder, lUid, null, EnumSet.of(MailFlag.FLAGGED));
		if(mailFlags == null || mailFlags.contains(MailFlag.FLAGGED)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Same check as doStar but with SEEN: true only when the returned set contains SEEN.
	 */
	private boolean doRead(String sFolder, long lUid) {
		Log.i(TAG, "doRead: sFolder = " + sFolder + "; lUid = " + lUid);
		Set<MailFlag> mailFlags = setMailFlag(sKey, sFolder, lUid, EnumSet.of(MailFlag.SEEN), null);
		if(mailFlags == null || !mailFlags.contains(MailFlag.SEEN)) {
			return false;
		}
		return true;
	}

	/**
	 * True only when the returned set exists and lacks SEEN.
	 */
	private boolean doUnRead(String sFolder, long lUid) {
		Log.i(TAG, "doUnRead: sFolder = " + sFolder + "; lUid = " + lUid);
		Set<MailFlag> mailFlags = setMailFlag(sKey, sFolder, lUid, null, EnumSet.of(MailFlag.SEEN));
		if(mailFlags == null || mailFlags.contains(MailFlag.SEEN)) {
			return false;
		}
		return true;
	}
	
	/**
	 * The client's boolean is returned as is, and an exception leaves false.
	 */
	private boolean doMove(String sFolder, long lUid, String sToFolder) {
		boolean bRet = false;
		try {
			Log.i(TAG, "doMove: sFolder = " + sFolder + "; lUid = " + lUid + "; sToFolder = " + sToFolder);
			bRet = MailAPI.moveMail(sKey, sFolder, lUid, sToFolder);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bRet;
	}
	
	/**
	 * Passes false for the forever flag, so the server is asked to move the mail rather than
	 * remove it.
	 */
	private boolean doMoveToTrash(String sFolder, long lUid)
	{
		Log.i(TAG, "doMoveToTrash: sFolder = " + sFolder + "; lUid = " + lUid);
		boolean bRet = deleteMail(sKey, sFolder, lUid, false);
		return bRet;
	}
	
	/**
	 * Passes true for the forever flag, asking the server to remove the mail outright.
	 */
	private boolean doDeleteForever(String sFolder, long lUid)
	{
		Log.i(TAG, "doDeleteForever: sFolder = " + sFolder + "; lUid = " + lUid);
		boolean bRet = deleteMail(sKey, sFolder, lUid, true);
		return bRet;
	}
	
	/**
	 * The server decides between trash and permanent removal, and that decision is recorded in
	 * bDeleteForever for isDeleteForever.
	 */
	private boolean doDeleteAuto(String sFolder, long lUid) {
		Log.i(TAG, "doDeleteForever: sFolder = " + sFolder + "; lUid = " + lUid);
		boolean bRet = deleteMailAuto(sKey, sFolder, lUid);
		return bRet;
	}
	
	/**
	 * Only meaningful after a save-draft or send-mail doExec; otherwise pkgIStore is null and
	 * false comes back without touching storage.
	 */
	public boolean deleteIStoreFiles() {
		if (null == pkgIStore) {
			Log.i(TAG, "null == pkgIStore");
			return false;
		}
		Log.i(TAG, "pkgIStore.deleteFiles()");
		return pkgIStore.deleteFiles();
	}
	
	public String getDraftOrSendMsg() {
		return sSendRsMsg;
	}
	
	public String getDraftFolderName() {
		return sDraftFolderName;
	}
	
	/**
	 * A null key returns null without contacting the server, and any client exception is printed
	 * and also yields null. The device's default locale is passed along with the request.
	 */
	static public Mail getMail(String sKey, String sFolderName, long lMailId, boolean doSrcFix) {
		if (null == sKey) {
			return null;
		}
		Mail mailRS = null;
		try {
			mailRS = MailAPI.getMail(sKey, sFolderName, lMailId, doSrcFix, Locale.getDefault());
		} catch(Exception e) {
			e.printStackTrace();
		}
		return mailRS;
	}
	
	static public ContactList getContactList(String sKey) {
		ContactList contactList = null;
		try {
			contactList = MailAPI.getContactList(sKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return contactList;
	}
	
	static public Preference getPreference(String sKey) {
		com.belrodor.api.shared.Preference pref = null;
		try {
			pref = MailAPI.getPreference(sKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pref;
	}
	
	/**
	 * The client's list is cast to ArrayList; if it were another List type the cast would throw,
	 * and the catch turns that into a null result.
	 */
	static public ArrayList<MailFolder> getFolders(String sKey)  {
		ArrayList<MailFolder> folders = null;
		try {
			List<MailFolder> fdList = MailAPI.getFolders(sKey);
			folders = (ArrayList<MailFolder>)fdList;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return folders;
	}
	
	/**
	 * Each list helper returns null on any exception, so callers must treat null as a failed
	 * request rather than an empty list.
	 */
	static public MailList getStarList(String sKey, int iStart, int iCount) {
		try {
			return MailAPI.getStarList(sKey, iStart, iCount);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	static public MailList getUnreadList(String sKey, int iStart, int iCount) {
		try {
			return MailAPI.getUnreadList(sKey, iStart, iCount);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	static public MailList getMailList(String sKey, String sFolderName,
			int iStart, int iCount) {
		try {
			return MailAPI.getMailList(sKey, sFolderName, iStart, iCount);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	static public MailList getMailList(String sKey, String sFolderName,
			ClientSearchTerm clientSearchTerm, int iStart, int iCount) {
		try {
			return MailAPI.getMailList(sKey, sFolderName, clientSearchTerm, iStart, iCount);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	static public void logout(String sKey)
	{
		try
		{
			MailAPI.logout(sKey);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets the server first only when setServerAddress is true; getLoginKey passes false because
	 * it has already set it. Any failure is logged with its message only and yields null.
	 */
	static public LoginResult login(String sHost, int iPort, String sEmail, String sPw, boolean setHttps, boolean setServerAddress, String sAppVersion) {

		LoginResult loginResult = null;
		
		try {
			if(setServerAddress) {
				MailAPI.setServer(sHost, iPort, setHttps, TIMEOUT_MS);
			}
			loginResult = MailAPI.login(sEmail, sPw, sAppVersion);
		} catch (Exception e) {
			Log.i(TAG, "login Exception. {" + e.getMessage() + "}");
			loginResult = null;
		}
		return loginResult;
	}
	
	static public SendMailResult sendMail(String sKey, Draft dt) {
		SendMailResult sendMailResult = null;
		try {
			sendMailResult = MailAPI.sendMail(sKey, dt);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sendMailResult;
	}

	static public SendMailResult sendMailLight(String sKey, Draft dt, long lMailId, String sUploadPmKey) {
		SendMailResult sendMailResult = null;
		try {
			sendMailResult = MailAPI.sendMailLight(sKey, dt, lMailId, sUploadPmKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sendMailResult;
	}

	
	static public String getDraft(String sKey) {
		String sDraft = null;
		try {
			sDraft = MailAPI.getDraft(sKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sDraft;
	}
	
	/**
	 * 0 is returned when the call throws, so 0 marks a failed save.
	 */
	static public long saveDraft(String sKey, Draft dt) {
		long lMailId = 0;
		try {
			lMailId = MailAPI.saveDraft(sKey, dt);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lMailId;
	}
	
	/**
	 * Same convention: 0 means the light save failed.
	 */
	static public long saveDraftLight(String sKey, Draft dt, long lMailId, String sUploadPmKey) {
		long lNewMailId = 0;
		try {
			lNewMailId = MailAPI.saveDraftLight(sKey, dt, lMailId, sUploadPmKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lNewMailId;
	}
	
	/**
	 * Returns the API's success result; isDeleteForever() is not changed here.
	 */
	static public boolean deleteMail(String sKey, String sFolderName, long lMailId, boolean bForever) {
		boolean bDeleted = false;
		try {
			bDeleted = MailAPI.deleteMail(sKey, sFolderName, lMailId, bForever);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bDeleted;
	}
	
	/**
	 * If the client returns null, the isDeleteForever call throws and is caught. The method then
	 * returns false and bDeleteForever keeps its earlier value.
	 */
	private boolean deleteMailAuto(String sKey, String sFolderName, long lMailId) {
		DeleteMailAutoResult deleteMailAutoResult = null;
		try {
			deleteMailAutoResult = MailAPI.deleteMailAuto(sKey, sFolderName, lMailId);
			// Recorded before isDone is read, so the flag reflects the server's choice even when
			// isDone is false.
			bDeleteForever = deleteMailAutoResult.isDeleteForever();
			return deleteMailAutoResult.isDone();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public boolean isDeleteForever() {
		return bDeleteForever;
	}
	
	/**
	 * Either the add set or the remove set may be null, as the star and read helpers pass. The
	 * result is the flag set the server returns after the change, or null on failure.
	 */
	static public Set<MailFlag> setMailFlag(String sKey, String sFolderName, long lMailId,
			Set<MailFlag> addMailFlags, Set<MailFlag> removeMailFlags) {
		Set<MailFlag> mailFlags = null;
		try {
			mailFlags = MailAPI.setMailFlag(sKey, sFolderName, lMailId, addMailFlags, removeMailFlags);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mailFlags;
	}
	
	/**
	 * False both when the key is rejected and when the check itself throws, so a network failure
	 * also leads getLoginKey to log in again.
	 */
	static public boolean checkKey(String sKey) {
		boolean bCheckKey = false;
		try {
			bCheckKey = MailAPI.checkKey(sKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bCheckKey;
	}
	
	/**
	 * Always forces a fresh login, so true means the stored credentials were accepted just now.
	 */
	static public boolean doAuth(Config config) {
		return getLoginKey(config, true) != null;	
	}
	
	static public String getLoginKey(Config config) {
		return getLoginKey(config, false);
	}
	
	/**
	 * The server address is set on every call. The stored key is reused only when the login is not
	 * forced, the key is non-empty and checkKey accepts it; otherwise login runs with the stored
	 * credentials. For example, a stored key of "" with no force goes straight to login, while an
	 * accepted key with bForceLogin false is returned after one checkKey call.
	 */
	static private String getLoginKey(Config config, boolean bForceLogin) {
		isFirstLogin = false;
		String sKey = config.get(Config.Type.KEY, "");
		// An incomplete connection setup returns null before any server is contacted.
		if (config.isConnectSetupEmpty()) {
			return null;
		}
		String sHost = config.getHost();
		String sPort = config.getPort();
		boolean setHttps = config.isHttps();
		// The stored port must be a decimal number; Integer.parseInt throws otherwise, and that
		// exception reaches the caller.
		MailAPI.setServer(sHost, Integer.parseInt(sPort), setHttps, TIMEOUT_MS);
		if (bForceLogin
				|| (sKey == null || (sKey.equals("")) || (!checkKey(sKey)))) {

			// false for setServerAddress because the server was just set above.
			LoginResult loginRs = login(sHost, Integer.parseInt(sPort),
					config.getEmail(), config.getPw(), setHttps, false, config.getAppversion());
			if (null == loginRs) {
				return null;
			}
			LoginResult.AuthResult authResult = loginRs.getAuthResult();

			// compareTo against SUCCESS is zero only for that exact enum constant.
			if (0 == authResult
					.compareTo(LoginResult.AuthResult.SUCCESS)) {
				sKey = loginRs.getKey();
				// On success both the new key and the server's version are saved, so later calls
				// reuse them without logging in.
				config.set(Config.Type.KEY, sKey);
				config.set(Config.Type.VERSION, loginRs.getVersion());
			} else {
				if (0 == authResult.compareTo(LoginResult.AuthResult.FAILURE_FOR_FIRSTTIME_LOGIN)) {
					isFirstLogin = true;
				}
			
				// Any other result clears the stored key, so the next call logs in again instead
				// of checking a stale key.
				config.set(Config.Type.KEY, "");
				sKey = null;
			}
		}
		// Turns the empty string into null, so callers only need to check for null.
		return (null == sKey || sKey.equals("")) ? null : sKey;
	}
	
	static public HttpURLConnection createConnection(String urlPath) {
		HttpURLConnection conn = null;
		try {
			conn = MailAPI.createConnection(urlPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return conn;
	}

	// Switches the MailAPI log listener only when the requested state differs from the current one
	synchronized static public void setShowMailAPILog(boolean bShow) {
		// XOR is true only when the requested state differs from the current one. For example,
		// bShow true with bShowMailAPILog false installs the listener, while true with true does
		// nothing.
		if(bShow ^ bShowMailAPILog) {
			if(!bShowMailAPILog) {
				showMailAPILog();
			} else {
				hideMailAPILog();
			}
		}
	}


	/**
	 * Called only from the synchronized setter, so the flag and the installed listener change
	 * together.
	 */
	private static void hideMailAPILog() {
		bShowMailAPILog = false;
		MailAPI.setLogCallbackListener(null);
	}

	
	private static void showMailAPILog() {
		bShowMailAPILog = true;;
		// Each client log level is routed to the matching Android log level under the mailAPI tag.
		// FATAL shares the error level, and any unlisted level falls back to info.
		MailAPI.setLogCallbackListener(new MailAPI.LogCallback() {

			@Override
			public void handleLog(MailAPI.Level level, String message) {
				switch (level) {

				case DEBUG:
					Log.d(TAG_MAIL_API, message);
					break;
				case WARN:
					Log.w(TAG_MAIL_API, message);
					break;
				case ERROR:
					Log.e(TAG_MAIL_API, message);
					break;
				case FATAL:
					Log.e(TAG_MAIL_API, message);
					break;
				default:
					Log.i(TAG_MAIL_API, message);
					break;
				}
			}
		});
	}
	
	/**
	 * Returns the server's key only when registration succeeds; a null response, a failed response
	 * or an exception all give null.
	 */
	static public String registerMobile(String sKey, String registerInfo) {
		String registerResult = null;
		try {
			RegistrarResponseObject registrarRS = MailAPI.registerMobile(sKey, registerInfo);
			if(registrarRS == null) {
				return null;
			}
			if(registrarRS.isSuccess()) {
				registerResult = registrarRS.getKey();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return registerResult;
	}
	/**
	 * False for a null response, an unsuccessful one, or an exception.
	 */
	static public boolean unregisterMobile(String sKey, String registerInfo) {
		boolean ret = false;
		try {
			RegistrarResponseObject registrarRS = MailAPI.unregisterMobile(sKey, registerInfo);
			if(registrarRS != null) {
				ret = registrarRS.isSuccess();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Null when the response is missing, unsuccessful or the call throws; otherwise the server's
	 * map keyed by integer.
	 */
	static public LinkedHashMap<Integer, Bulletin> getBulletin(String sKey, boolean bGetSenderCn, boolean bGetContent) {
		LinkedHashMap<Integer, Bulletin> bulletins = null;
		try {
			GetBulletinResponseObject rObj = MailAPI.getBulletinList(sKey, bGetSenderCn, bGetContent);
			if(rObj != null && rObj.isSuccess()) {
				bulletins = rObj.getList();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bulletins;
	}
	
	/**
	 * Paged variant that passes iStart and iCount through to the client, with the same null rules.
	 */
	static public LinkedHashMap<Integer, Bulletin> getBulletin(String sKey, boolean bGetSenderCn, int iStart, int iCount) {
		LinkedHashMap<Integer, Bulletin> bulletins = null;
		try {
			GetBulletinResponseObject rObj = MailAPI.getBulletinList(sKey, bGetSenderCn, iStart, iCount);
			if(rObj != null && rObj.isSuccess()) {
				bulletins = rObj.getList();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bulletins;
	}
	
	/**
	 * Null when the response is missing or unsuccessful or the call throws; otherwise personal
	 * groups come first, followed by the shared groups.
	 */
	static public List<CalendarGroup> getCalendarGroup(String sKey)
	{
		GetCalendarGroupResponseObject rObj = null;
		
		List<CalendarGroup> groupList = null;
		
		try {
			rObj = MailCalAPI.getCalendarGroup(sKey);
			
			if(rObj != null && rObj.isSuccess()) {
				groupList =  rObj.getPersonGroups();
				groupList.addAll(rObj.getSharedGroups());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return groupList;
	}
	
	/**
	 * Unlike most helpers here, the calendar calls print the exception and then rethrow it, so
	 * callers must handle the failure themselves.
	 */
	static public GetCalendarResponseObject getCalendar(String sKey, List<GetCalendarRequestObject.CalendarGroupSimpleInfo> infoList, long startTime, long endTime)
	{
		try {
			return MailCalAPI.getCalendars(sKey, infoList, startTime, endTime);
		}
		catch (Exception e) {
			e.printStackTrace();
			throw e;
		}		
	}
	
	static public SaveCalendarResponseObject saveCalendar(String sKey, Event event, HashMap<String, CalendarInvitation> calendarInfos)
	{
		try {
			return MailCalAPI.saveCalendar(sKey, event, calendarInfos);
		}
		catch (Exception e) {
			e.printStackTrace();
			throw e;
		}	
	}
	
	static public DeleteCalendarResponseObject deleteCalendar(String sKey, Event event)
	{
		try {
			return MailCalAPI.deleteCalendar(sKey, event);
		}
		catch (Exception e) {
			e.printStackTrace();
			throw e;
		}	
	}
	
	/**
	 * A null key returns false without calling the server; otherwise the result is true only for a
	 * non-null successful reply.
	 */
	static public boolean replyCalendarInvite(String sKey, String sCalendarInviteId, ReplyStat replyStat) {
		if(sKey == null) {
			return false;
		}
		
		boolean ret = false;
		try {
			ReplyCalInviteResponseObject replyRs = MailAPI.replyCalendarInvite(sKey, sCalendarInviteId, replyStat);
			if(replyRs != null) {
				ret = replyRs.isSuccess();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Returns the new bulletin's id, or 0 when the response is missing or unsuccessful or the call
	 * throws.
	 */
	static public int sendBulletin(String sKey, Bulletin bulletin) {
		int bulletinId = 0;
		try {
			SendBulletinResponseObject obj = MailAPI.sendBulletin(sKey, bulletin);
			if(obj != null && obj.isSuccess()) {
				bulletinId = obj.getId();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bulletinId;
	}
	
	/**
	 * Null on exception. A response that reports failure is still returned as is, so callers must
	 * check it.
	 */
	static public GetBulletinPublishInfoResponseObject getBulletinPublishInfo(String sKey) {
		GetBulletinPublishInfoResponseObject obj = null;
		try {
			obj =  MailAPI.getBulletinInfo(sKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}



	/**
	 * Prefers the client's socket factory; if that throws or returns null, a TLS context is built
	 * instead. Both failures are swallowed, so null comes back only when neither source works.
	 */
	public static SSLSocketFactory getSSLSocketFactory() {
		SSLSocketFactory sslSocketFactory = null;
		try {
			sslSocketFactory = MailAPI.getSSLSocketFactory();
		}
		catch (Exception e) {
		}

		if (null == sslSocketFactory) {
			try {
				SSLContext sc = null;
				sc = SSLContext.getInstance("TLS");
				// Fall back to the platform's default trust managers
				sc.init(null, null, new SecureRandom());
				sslSocketFactory = sc.getSocketFactory();
			}
			catch (Exception e) {
			}

		}
		return sslSocketFactory;

	}
}
