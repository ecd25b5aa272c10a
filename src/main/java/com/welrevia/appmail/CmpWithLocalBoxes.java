/*
 * All the work runs in the constructor. It indexes the cached boxes by name, builds the new boxes
 * from the server folders, and collects the names to reload. Only then does it save the new list
 * and refresh the tree, so the cache is read before saveDirect overwrites it.
 */
package com.welrevia.appmail;

import android.content.Context;

import com.welrevia.appmail.utl.Utility;
import com.belrodor.api.shared.MailFolder;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Compares the server's folder list with the cached boxes of an account, saves the new boxes,
 * refreshes the folder tree and keeps the boxes whose mail lists must be reloaded: new boxes and
 * boxes whose total or unread count changed (all of them when nothing was cached).
 */
public class CmpWithLocalBoxes {

	private ArrayList<String> alNeedChangeBox = new ArrayList<String>();

	public CmpWithLocalBoxes(Context context, ArrayList<MailFolder> alFolders, String sKey, long lMailId) {
		CacheListBoxes cacheListBoxes = new CacheListBoxes(context, lMailId);
		BoxesData oldData = cacheListBoxes.getBoxesData();
		// Keyed by box name; if two cached boxes share a name, the later one wins.
		HashMap<String, Box> hmOld = new HashMap<String, Box>();
		if (null != oldData) {
			for (Box box : oldData._alBoxes)
				hmOld.put(box.BOXES, box);
		}

		BoxesData newData = ListBoxes.processFolderList(alFolders, context, sKey, lMailId);
		for (Box box : newData._alBoxes) {
			Box oldBox = hmOld.get(box.BOXES);
			// A box is queued when no cached box has its name or when either count differs: cached
			// 10/2 against new 10/3 queues it, while 10/2 against 10/2 does not. Boxes present
			// only in the cache are dropped without notice.
			if (null == oldBox || oldBox.NUM_TOTAL != box.NUM_TOTAL || oldBox.NUM_UNREAD != box.NUM_UNREAD)
				alNeedChangeBox.add(box.BOXES);
		}

		cacheListBoxes.saveDirect(newData);
		Utility.updListBoxesTree(context, lMailId);
	}

	public ArrayList<String> getNeedChangeBox() {
		return alNeedChangeBox;
	}
}
