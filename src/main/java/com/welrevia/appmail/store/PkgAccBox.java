/*
 * Adds a folder level under the account directory. setFolder looks up the folder's box info id
 * through BaseApp and derives the box directory and the path of its mail-list file. Only the
 * public constructor calls setFolder, so after the protected one the getters return null until
 * setFolder runs.
 */
package com.welrevia.appmail.store;

import android.content.Context;

import com.welrevia.appmail.utl.BaseApp;

public class PkgAccBox extends PkgAcc {

	public static final String MAILINFO_DIR = "ListMails"; 
	private static final String MailInfo_File = "1"; 

	private long lBoxInfoId;

	protected String sFolder;
	protected String sBoxDir;
	private String sMailInfo_Dir;
	private String sMailInfo_File;

	protected PkgAccBox(Context context, long lMailId) {
		super(context, lMailId);
	}


	public PkgAccBox(Context context, long lMailId, String sFolder) {
		super(context, lMailId);
		setFolder(sFolder);
	}


	public void setFolder(String sFolder) {
		this.sFolder = sFolder;
		
		// The id is looked up for every folder, virtual ones included, and the database is closed
		// right after the lookup.
		lBoxInfoId = BaseApp.getInstance(context).getBoxInfoId(this.lMailId, this.sFolder);
		BaseApp.closeDb();

		// Virtual folders are named rather than numbered: .Star gives <account>/v_.Star/, while a
		// folder with id 3 gives <account>/3/, so its info file is <account>/3/ListMails/1.
		if (this.sFolder.equals(".Star") || this.sFolder.equals(".Unread")) { // virtual folders
			sBoxDir = sAccountDir + "v_" + this.sFolder + "/";
		} else {
			sBoxDir = sAccountDir + lBoxInfoId + "/";
		}
		sMailInfo_Dir = sBoxDir + MAILINFO_DIR + "/";
		sMailInfo_File = sMailInfo_Dir + MailInfo_File;
	}// method setFolder close


	public String getFolder() {
		return sFolder;
	}

	public String getBoxDir() {
		return sBoxDir;
	}
	
	
	public String getMailInfoDir() {
		return sMailInfo_Dir;
	}

	public String getsMailInfoFile() {
		return sMailInfo_File;
	}

	public long getlBoxInfoId() {
		return this.lBoxInfoId;
	}
}// class close
