package com.welrevia.appmail.store;

import android.content.Context;

public class PkgIStoreAcc extends PkgIStore {

	protected long lMailId;
	private String sPf_Account;

	public PkgIStoreAcc(Context context, long lMailId) {
		super(context);
		setData(context, lMailId);
	}// constructor close


	private void setData(Context context, long lMailId) {
		this.lMailId = lMailId;
		// Every internal file for this account starts with this prefix, which deleteAccountFile
		// matches.
		sPf_Account = lMailId + ".";
	}// method setData close


	protected String getPfAccount() {
		return this.sPf_Account;
	}// method getPfAccount close


} // class close
