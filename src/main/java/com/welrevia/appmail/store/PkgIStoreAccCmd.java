/*
 * Holds the four file-name prefixes under which one queued mail command's data is stored, each
 * built from the mail id and a type. For mail id 7 the draft prefix is 7.Draft., and appending
 * command id 12 gives 7.Draft.12.
 */
package com.welrevia.appmail.store;

import android.content.Context;

public class PkgIStoreAccCmd extends PkgIStore {

	protected static final String TAG = "PkgIStoreAccCmd";
	
	protected long lMailId;
    protected String sPreFnDraft;
    protected String sPreFnMailItem;
    protected String sPreFnFlag;
    protected String sPreFnDraftInfo;

	protected PkgIStoreAccCmd(Context context, long lMailId) {
		super(context);
		setData(context, lMailId);
	}

	
	private void setData(Context context, long lMailId) {
		this.lMailId = lMailId;

		sPreFnDraft = lMailId + ".Draft.";
		sPreFnMailItem = lMailId + ".MailItem.";
		sPreFnFlag = lMailId + ".Flag.";
		sPreFnDraftInfo = lMailId + ".DraftInfo.";
	}// method setData close

}// class close
