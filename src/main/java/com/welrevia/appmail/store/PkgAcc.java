/*
 * Adds an account level below the package cache directory, named by the mail id, so that id 7
 * gives .../files/7/ as the account directory.
 */
package com.welrevia.appmail.store;

import android.content.Context;

public class PkgAcc extends Pkg {

	protected long lMailId;
	protected String sAccountDir;


	public PkgAcc(Context context, long lMailId) {
		super(context);
		this.lMailId = lMailId;
		this.sAccountDir = sPkgCacheDir + lMailId + "/"; 
	}

	public String getAccountDir() {
		return this.sAccountDir;
	}

	public long getMailId() {
		return this.lMailId;
	}

}// class close
