/*
 * Reads, writes and deletes small text files in the app's private internal storage through the
 * Context file API, using plain file names. Subclasses build those names from account and command
 * prefixes.
 */
package com.welrevia.appmail.store;

import android.content.Context;
import android.util.Log;

import com.welrevia.appmail.utl.Utility;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class PkgIStore {

	private static final String TAG = "PkgIStore";
    protected Context context;

    
    public PkgIStore(Context context) {
    	this.context = context;
    }
    

	/**
	 * Replaces any existing file of that name and returns false if opening or writing fails. The
	 * content is encoded with the platform default charset.
	 */
	public boolean save(String sFileName, String sContent) {
		boolean bRS = true;

		FileOutputStream out = null;
		try {
			out = context.openFileOutput(sFileName, Context.MODE_PRIVATE);
			out.write(sContent.getBytes());
		} catch (FileNotFoundException e) {
			bRS = false;
			e.printStackTrace();
		} catch (IOException e) {
			bRS = false;
			e.printStackTrace();
		} finally {
			Utility.close(out);
		}

		return bRS;
	}// method save close



	/**
	 * Returns null when the file is missing or cannot be read, which PkgIStoreAccListBoxes treats
	 * as no cached data.
	 */
	public String read(String sFileName) {

		String sFileData = null;
	    
		FileInputStream in = null;

		try {
			in = context.openFileInput(sFileName);
			sFileData = Utility.getFileData(in);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			Utility.close(in);
		}

		return sFileData;
	}// method read close

	public boolean delete(String[] aFn) {
		boolean bRS = true;

		// Existing names go into a map first, so names that were never saved are skipped and
		// cannot make the result false.
		String[] aExistFn = context.fileList();
    	HashMap<String, Boolean> oHM = new HashMap<String, Boolean>();
		for (String sExistFn: aExistFn) {
			Log.d(TAG, "aExistFn::sExistFn = " + sExistFn);
    		oHM.put(sExistFn, true);
		}

		for (String sFileName: aFn) {
			if (oHM.containsKey(sFileName)) {
				// Once one deletion fails, short-circuit evaluation skips deleteFile for the
				// remaining names.
				bRS = (bRS && context.deleteFile(sFileName));
				Log.d(TAG, "delete filename: " + sFileName + "; bRS = " + bRS);
			}
		}

		return bRS;
	}// method delete close

	public boolean deleteAccountFile(long lAccountId) {
		boolean bRS = true;

		// Matches by prefix: account 7 gives 7., which matches 7.Draft.12 and 7.0.2 but not
		// 17.Draft.3.
		String sStartWith = lAccountId + ".";
		String[] aExistFn = context.fileList();
		for (String sExistFn: aExistFn) {
			Log.d(TAG, "sExistFn = " + sExistFn);
			if (sExistFn.startsWith(sStartWith)) {
				Log.i(TAG, "delete::sExistFn = " + sExistFn);
				bRS = (bRS && context.deleteFile(sExistFn));
			}
		}

		return bRS;
	}// method deleteAccountFile close

	
}// class close
