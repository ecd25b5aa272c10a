/*
 * Writes one command row through BaseApp and, in the usual path, starts CmdService for the account
 * straight after. Each insert closes the database before returning, so no call leaves it open.
 */
package com.welrevia.appmail;

import android.content.Context;

import com.welrevia.appmail.utl.BaseApp;
import com.welrevia.appmail.utl.Utility;

/**
 * Queues one mail command (a db/_cmdTypeName name) for an account in _cmdInfo; CmdService replays
 * the rows in insert order.
 */
public class CmdSave {

	private Context context;
	private long lMailId;

	public CmdSave(Context context, long lMailId) {
		this.context = context;
		this.lMailId = lMailId;
	}

	public void saveCmdInfoData(String sType, String sFolder, long lUid, String sDateRaw) {
		// Delegates with an empty target folder.
		saveCmdInfoData(sType, sFolder, lUid, "", sDateRaw);
	}

	public void saveCmdInfoData(String sType, String sFolder, long lUid, String sToFolder, String sDateRaw) {
		insert(sType, sFolder, lUid, sToFolder, sDateRaw);
		// Started only after the insert, so the service finds the new row when it runs.
		Utility.startCmdService(context, lMailId);
	}

	/**
	 * Queues without starting CmdService; the caller starts it once after queuing several rows.
	 */
	public void saveCmdInfoData_direct(String sType, String sFolder, long lUid, String sDateRaw) {
		insert(sType, sFolder, lUid, "", sDateRaw);
	}

	private void insert(String sType, String sFolder, long lUid, String sToFolder, String sDateRaw) {
		// insertCmdInfo escapes the folders, which must not be null
		BaseApp.getInstance(context).insertCmdInfo(lMailId, sType, sFolder == null ? "" : sFolder, lUid,
				sToFolder == null ? "" : sToFolder, sDateRaw);
		// Closed after every insert, so batch callers pay the open and close cost once per row.
		BaseApp.closeDb();
	}
}
