/*
 * Serialises a draft, its mail item and its draft info with Gson, and writes them with the
 * delivery status as four private files keyed by a command id. With id 0, a new command record is
 * first inserted through BaseApp and its id names the files; otherwise the files of the given id
 * are overwritten. SendMail always passes 0, so every send creates a new record.
 */
package com.welrevia.appmail.store;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.welrevia.appmail.DraftInfo;
import com.welrevia.appmail.MailItem;
import com.welrevia.appmail.db._cmdTypeName;
import com.welrevia.appmail.utl.BaseApp;
import com.welrevia.appmail.utl.Utility;
import com.belrodor.api.shared.Draft;

public class PkgIStoreAccCmdSave extends PkgIStoreAccCmd {

	
	/**
	 * Stays 0 until saveComm runs; saveCmdInfo reads it to build file names.
	 */
	private long _CmdInfo_Id;
	
	public PkgIStoreAccCmdSave(Context context, long lMailId) {
		super(context, lMailId);
	}

	
	public boolean SaveDraft(Draft outDraft, DraftInfo outDraftInfo, MailItem outMailItem, long lBoxInfo
		, int iDeliveryStatus, long lCmdInfo_Id) {
		
		return saveComm(_cmdTypeName.SAVE_DRAFT, outDraft, outDraftInfo, outMailItem, lBoxInfo, iDeliveryStatus, lCmdInfo_Id);
	}// method SaveDraft close


	public long getCmdInfoId() {
		return this._CmdInfo_Id;
	}


	public boolean SendMail(Draft outDraft, DraftInfo outDraftInfo, MailItem outMailItem, long lBoxInfo_SentBox
			, int iDeliveryStatus) {
		return saveComm(_cmdTypeName.SEND_MAIL, outDraft, outDraftInfo, outMailItem, lBoxInfo_SentBox
				, iDeliveryStatus, 0);
	}// method SendMail close
	

	/**
	 * A zero lCmdInfo_Id inserts a new command record; otherwise the existing files are overwritten.
	 */
	public boolean saveComm(String sType, Draft outDraft, DraftInfo outDraftInfo, MailItem outMailItem
		, long lBoxInfo, int iDeliveryStatus, long lCmdInfo_Id) {

		Gson gson = new Gson();
		String sDraft_Save = gson.toJson(outDraft);
		String sMailItem_Save = gson.toJson(outMailItem);
		String sDraftInfo_Save = gson.toJson(outDraftInfo);

		Log.d(TAG, "Long::_CmdInfo_Id = " + lCmdInfo_Id);
		if (0 == lCmdInfo_Id) {
			String sDateRaw;
			// A null item or date falls back to Utility's default date, so the inserted record
			// always gets a date value.
			if (outMailItem == null || outMailItem.DATE_RAW == null) {
				sDateRaw = Utility.getDefaultMailItemDate();
			} else {
				sDateRaw = outMailItem.DATE_RAW;
			}

			lCmdInfo_Id = BaseApp.getInstance(context).insertCmdInfo(lMailId, sType, "", lBoxInfo, "", sDateRaw);
			BaseApp.closeDb();
			Log.d(TAG, "saveComm::use new filename::_CmdInfo_Id = " + lCmdInfo_Id);
		} else {
			Log.d(TAG, "saveComm::use old filename::_CmdInfo_Id = " + lCmdInfo_Id);
		}

		// Must be set before the four writes, because saveCmdInfo names the files from this field.
		_CmdInfo_Id = lCmdInfo_Id;

		// Writes stop at the first failure, and files already written stay in place.
		boolean bRS = saveCmdInfo(sPreFnDraft, sDraft_Save);
		bRS = (bRS && saveCmdInfo(sPreFnMailItem, sMailItem_Save));
		bRS = (bRS && saveCmdInfo(sPreFnDraftInfo, sDraftInfo_Save));
		// The flag file holds the delivery status as decimal text, so status 2 is stored as "2".
		bRS = (bRS && saveCmdInfo(sPreFnFlag, String.valueOf(iDeliveryStatus)));

		return bRS;
	}// method saveComm close


	private boolean saveCmdInfo(String pf, String content) {
		return save(pf + _CmdInfo_Id, content);
	}

} // class close
