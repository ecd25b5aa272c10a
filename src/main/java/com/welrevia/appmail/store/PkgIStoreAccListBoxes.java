/*
 * Persists an account's folder list as four private files and rebuilds it from them. The box list
 * and the virtual-box data are stored as Gson JSON, the level number as plain text and the per-box
 * levels as JSON. Saving also copies the unread box's count to the widget setting when it has
 * changed. Loading returns null unless all four pieces read back, so a partly written set counts
 * as no cache.
 */
package com.welrevia.appmail.store;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welrevia.appmail.Box;
import com.welrevia.appmail.BoxesData;
import com.welrevia.appmail.CacheDataVirtualBox;
import com.welrevia.appmail.utl.Config;

import java.util.ArrayList;

public class PkgIStoreAccListBoxes extends PkgIStoreAcc {

	private static final String TAG = "PkgIStoreAccListBoxes";
	/**
	 * Marks a missing or blank level-number file, so a stored level of -1 also reads back as
	 * missing.
	 */
	private int DEFAULT_LEVEL_NUMBER = -1;

	private Gson gson = new Gson();

	private String sPf_ListBoxes;
	private String sFn_alBoxes;
	private String sFn_vBox;
	private String sFn_LEVEL_NUMBER;
	private String sFn_BOXES_LEVEL;
	
	public PkgIStoreAccListBoxes(Context context, long lMailId) {
		super(context, lMailId);
		// For mail id 7 the prefix is 7.0., giving files 7.0.2 to 7.0.5, which deleteAccountFile
		// with id 7 also removes.
		sPf_ListBoxes = getPfAccount() + "0" + ".";
		sFn_alBoxes = sPf_ListBoxes + "2";
		sFn_vBox = sPf_ListBoxes + "3";
		sFn_LEVEL_NUMBER = sPf_ListBoxes + "4";
		sFn_BOXES_LEVEL = sPf_ListBoxes + "5";
	}// constructor close

	
	public boolean saveBoxesData(BoxesData oBoxesData) {
		boolean bRS = true;

		Log.i(TAG, "saveBoxesData");

		// keep the widget's unread count in sync with the unread box
		Box oBox = oBoxesData._alBoxes.get(oBoxesData._vBox.boxUnreadIndex);
		// vBox.boxUnreadIndex must be a valid index into _alBoxes, or get throws before anything
		// is saved.
		long iCurUnreadNum = oBox.NUM_UNREAD;
		Config config = new Config(context);
		long iWidgetUnreadNum = config.getWidgetUnreadNum();
		// The config is written only when the count differs: a stored 3 and a current 5 store 5.
		if (iWidgetUnreadNum != iCurUnreadNum) 
		{
			Log.d(TAG, "startService::boxUnread.NUM_UNREAD = " + oBox.NUM_UNREAD);
			config.setWidgetUnreadNum(oBox.NUM_UNREAD);
		}

		// Saved in this order, stopping at the first failed write; files written before it remain.
		bRS = (bRS && save_alBoxes(oBoxesData._alBoxes));
		bRS = (bRS && save_vBox(oBoxesData._vBox));
		bRS = (bRS && save_LEVEL_NUMBER(oBoxesData._LEVEL_NUMBER));
		bRS = (bRS && save_BOXES_LEVEL(oBoxesData._BOXES_LEVEL));

		return bRS;
	}// method saveBoxesData close


	public BoxesData getBoxesData() {

		BoxesData oBoxesData = new BoxesData();

		try {
			if (null == (oBoxesData._alBoxes = get_alBoxes())) {
				return null;
			}

			if (null == (oBoxesData._vBox = get_vBox())) {
				return null;
			}

			if (DEFAULT_LEVEL_NUMBER == (oBoxesData._LEVEL_NUMBER = get_LEVEL_NUMBER())) {
				return null;
			}

			if (null == (oBoxesData._BOXES_LEVEL = get_BOXES_LEVEL())) {
				return null;
			}
		} catch (Exception e) {
			// Reached when Gson meets malformed JSON or parseInt meets a non-numeric level file,
			// and the load then counts as no cache.
			Log.w(TAG, "Exception", e);
			return null;
		}

		return oBoxesData;
	}// method getBoxesData close


	private boolean save_alBoxes(ArrayList<Box> alBoxes) {
		return save(sFn_alBoxes, gson.toJson(alBoxes));
	}// method save_alBoxes close


	private boolean save_vBox(CacheDataVirtualBox vBox) {
		return save(sFn_vBox, gson.toJson(vBox));
	}// method save_vBox close

	
	private boolean save_LEVEL_NUMBER(int iLevelNumber) {
		return save(sFn_LEVEL_NUMBER, String.valueOf(iLevelNumber));
	}

	private boolean save_BOXES_LEVEL(ArrayList<Integer> alBOXES_LEVEL) {
		return save(sFn_BOXES_LEVEL, gson.toJson(alBOXES_LEVEL));
	}


	private ArrayList<Box> get_alBoxes() {
		String sFileData = read(sFn_alBoxes);
		if (null == sFileData) {
			return null;
		}
		ArrayList<Box> alBoxes = gson.fromJson(sFileData, new TypeToken<ArrayList<Box>>() {
		}.getType());

		return alBoxes;
	}// method get_alBoxes close


	private CacheDataVirtualBox get_vBox() {
		String sFileData = read(sFn_vBox);
		if (null == sFileData) {
			return null;
		}
		CacheDataVirtualBox value = gson.fromJson(sFileData, new TypeToken<CacheDataVirtualBox>() {
		}.getType());

		return value;
	}// method get_vBox close

	private ArrayList<Integer> get_BOXES_LEVEL() {
		String sFileData = read(sFn_BOXES_LEVEL);
		if (null == sFileData) {
			return null;
		}
		ArrayList<Integer> value = gson.fromJson(sFileData, new TypeToken<ArrayList<Integer>>() {
		}.getType());

		return value;
	}

	private int get_LEVEL_NUMBER() {
		String sFileData = read(sFn_LEVEL_NUMBER);
		if (null == sFileData) {
			return DEFAULT_LEVEL_NUMBER;
		}

		// Whitespace around the number is ignored, and blank text counts as missing.
		sFileData = sFileData.trim();
		if (sFileData.equals("")) {
			return DEFAULT_LEVEL_NUMBER;
		}

		int iLevelNumber = Integer.parseInt(sFileData);

		return iLevelNumber;
	}

}
