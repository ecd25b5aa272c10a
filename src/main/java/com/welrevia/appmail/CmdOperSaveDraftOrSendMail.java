/*
 * Does all its work in the constructor. It gets the login key, uploads the draft's local files,
 * then calls the matching save or send operation in CmdOper. The outcome is left in sMsg and bRs
 * for the caller to read. Every early return keeps the failure message set first, with bRs false.
 * The success message replaces that text only when the operation fully succeeds.
 */
package com.welrevia.appmail;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.welrevia.appmail.utl.CmdOper;
import com.welrevia.appmail.utl.Config;
import com.welrevia.appmail.utl.Utility;
import com.belrodor.api.client.MailAPI;
import com.belrodor.api.shared.Attached;
import com.belrodor.api.shared.Draft;
import com.belrodor.api.shared.FileInfo;
import com.belrodor.api.shared.SendMailResult;
import com.belrodor.api.shared.UnsentAddress;
import com.belrodor.api.shared.servlet.UploadFileResponseObject;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Runs one queued SaveDraft or SendMail for CmdOper.doExec. The draft's local files are uploaded
 * first under one upload key; the Light calls then attach them, keep the attachments that the
 * server already holds, and replace the old draft lUid (0 = none).
 */
public class CmdOperSaveDraftOrSendMail {
	private static final String TAG = "CmdOperSaveDraftOrSendMail";

	private String sMsg;
	private boolean bRs = false;

	public CmdOperSaveDraftOrSendMail(Context context, Draft draft, DraftInfo draftInfo, MailItem mailItem,
			int iSendType, long lUid, boolean isSendMail, long lMailId) {
		String sSubject = draft.getSubject() == null ? "" : draft.getSubject();
		// Set first so every early return below reports failure, naming the subject.
		sMsg = context.getString(isSendMail ? R.string.msg_send_mail_fail : R.string.msg_save_draft_fail, sSubject);
		String sKey = CmdOper.getLoginKey(new Config(context));
		// Without a login key nothing is uploaded or sent, and bRs stays false.
		if (sKey == null) {
			return;
		}
		// One random key is shared by every upload in this run and is passed on to the Light call
		// as well.
		String sUploadPmKey = UUID.randomUUID().toString();
		List<Attached> attached = draft.getAttachment();
		// The Light calls are chosen when an old draft is replaced or any attachment exists; lUid
		// 0 with no attachments uses the plain sendMail or saveDraft.
		boolean bLight = lUid > 0 || (attached != null && !attached.isEmpty());
		for (int i = 0; attached != null && i < attached.size(); i++) {
			String sPath = draftInfo.hmLocalFile.get(attached.get(i).getInfo().getFilename());
			// Only entries whose URL is empty and whose name maps to a local path are uploaded.
			// Entries with a URL, or with no local file, are left as they are.
			if (!"".equals(attached.get(i).getUrl()) || sPath == null) {
				continue;
			}
			FileInfo info = upload(sKey, sUploadPmKey, new File(sPath));
			if (info == null) {
				// One failed upload stops the whole run, so nothing is saved or sent with a
				// partial set of attachments.
				return;
			}
			// Replaced in place with the server's FileInfo and an empty URL, so the draft passed
			// to the Light call carries the names the server stored.
			attached.set(i, new Attached("", info));
		}
		if (isSendMail) {
			SendMailResult rs = bLight ? CmdOper.sendMailLight(sKey, draft, lUid, sUploadPmKey) : CmdOper.sendMail(sKey, draft);
			// A null result counts as failure, and the failure message stays.
			if (rs == null) {
				return;
			}
			// Copied into a new list so that adding the invalid addresses leaves the result
			// object's own list unchanged.
			List<UnsentAddress> unsent = new ArrayList<UnsentAddress>(rs.getValidUnsentAddresses());
			unsent.addAll(rs.getInvalidAddresses());
			// Success means no address came back unsent, whether valid or invalid; one invalid
			// address makes bRs false and adds one "address: message" line to sMsg.
			bRs = unsent.isEmpty();
			for (UnsentAddress a : unsent) {
				sMsg += "\n" + a.getAddress() + ": " + a.getExceptionMessage();
			}
		} else {
			// A save counts as successful only when the returned value is above 0.
			bRs = (bLight ? CmdOper.saveDraftLight(sKey, draft, lUid, sUploadPmKey) : CmdOper.saveDraft(sKey, draft)) > 0;
		}
		if (bRs) {
			sMsg = context.getString(isSendMail ? R.string.msg_send_mail_ok : R.string.msg_save_draft_ok, sSubject);
		}
	}

	/**
	 * POSTs the file's bytes to uploadFile.service; returns what the server stored, or null.
	 */
	private static FileInfo upload(String sKey, String sUploadPmKey, File file) {
		try {
			HttpPost post = new HttpPost(MailAPI.getURL() + "uploadFile.service?key=" + sKey + "&pmKey=" + sUploadPmKey
					+ "&filename=" + URLEncoder.encode(file.getName(), "UTF-8"));
			post.setEntity(new FileEntity(file));
			String sJson = EntityUtils.toString(Utility.getHttpClient().execute(post).getEntity(), "UTF-8");
			UploadFileResponseObject rs = new Gson().fromJson(sJson, UploadFileResponseObject.class);
			List<FileInfo> uploaded = rs.getUploadedList();
			// The last stored entry is taken as this file's. A failed response gives null, and a
			// success with an empty list throws, is caught below, and also gives null.
			return rs.isSuccess() ? uploaded.get(uploaded.size() - 1) : null;
		} catch (Exception e) {
			// Network, parse or index failures are all logged and reported as null, so the caller
			// stops the run.
			Log.w(TAG, "upload " + file, e);
			return null;
		}
	}

	public String getSaveDraftOrSendMailMsg() {
		return sMsg;
	}

	public boolean getSaveDraftOrSendMailRs() {
		return bRs;
	}
}
