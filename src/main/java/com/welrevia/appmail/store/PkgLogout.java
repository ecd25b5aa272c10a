package com.welrevia.appmail.store;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import com.welrevia.appmail.utl.BaseApp;
import com.welrevia.appmail.utl.Utility;

import java.io.File;

/**
 * 用來處理登出，也就是刪除帳號資料。
 */
public class PkgLogout extends PkgAcc {

	private static final String TAG = "PkgLogout";

	public PkgLogout(Context context, long lMailId) {
		super(context, lMailId);
	}

	private class DelAccountTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			deleteAccount_direct();

			return null;
		}
	}

	/**
	 * 丟到 AsyncTask 去刪除帳號資料
	 */
	public void deleteAccount() {
		new DelAccountTask().executeOnExecutor(Utility.getExecutor());
	}

	/**
	 * 刪除 pkg 本身相關的資料，如 帳號資料 與 DB 資料。呼叫端必須注意的是，本動作可能會執行很久，
	 * 最好是能提供 background operation 來處理避免 ANR!
	 */
	public boolean deleteAccount_direct() {

		// 要刪除的 mail id
		Log.d(TAG, "deleteAccount::lMailId = " + lMailId);

		boolean bDeleteAllOk = false;

		File fDel = new File(sAccountDir);
		// 如果有失敗的話，就多重試幾次
		int[] aDelWaitSec = {
						// 2sec, 4sec, 8sec, 16sec, 32sec
						2000, 4000, 8000, 16000, 32000
		};
		int nDelWaitLen = aDelWaitSec.length;
		int nDeleteTime = 0;

		Log.d(TAG, "deleteAll::dir = " + fDel.getPath());

		// The counter grows only after a failed attempt. That allows up to six tries, with waits
		// of 2, 4, 8, 16 and 32 seconds between them, about 62 seconds in all.
		while (!(bDeleteAllOk = Utility.deleteAll(fDel)) && nDeleteTime++ < nDelWaitLen) {
			Log.w(TAG, "[FAILED] deleteAll: dir = " + sAccountDir + "; nDeleteTime = " + nDeleteTime + "; aDelWaitSec[nDeleteTime-1] = "
								+ aDelWaitSec[nDeleteTime - 1]);
			SystemClock.sleep(aDelWaitSec[nDeleteTime - 1]);
		}

		// DB rows are removed only once every file is gone. Otherwise the account stays and the
		// method returns false.
		if (bDeleteAllOk) {
			// 到這裡，代表 all files 都刪除成功了，接下來就要刪除 DB 裡面的資料了
			PkgIStore pkgIStore = new PkgIStore(context);
			if (pkgIStore.deleteAccountFile(lMailId)) {
				Log.d(TAG, "[OK] deleteAll: dir = " + sAccountDir);
				// getInstance raises the shared connection count, so the closeDb below must follow
				// to release it.
				BaseApp.getInstance(context).deleteMailId(lMailId);
				BaseApp.closeDb();
				// 完全砍光整個 account
				return true;
			}
		}
		// 除非 file 與 db 都安全刪除了，都回傳 FALSE!
		return false;
	}
}
