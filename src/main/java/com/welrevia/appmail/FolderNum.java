package com.welrevia.appmail;

import com.welrevia.appmail.utl.Utility;

import java.util.HashMap;

/**
 * Collects count changes per box full name (real folders, ".Star" and ".Unread") caused by the
 * user's mail actions, for Utility.updListBoxesOffset. The trash box shows no unread count, and
 * ".Unread" holds every other unread mail (total == unread).
 */
public class FolderNum {

	private HashMap<String, FolderNumData> hmResult = new HashMap<String, FolderNumData>();

	public HashMap<String, FolderNumData> getResult() {
		return hmResult;
	}

	public void clearResult() {
		hmResult.clear();
	}

	/** An unread mail of sFolder was read. */
	public void setRead(String sBox, String sFolder) {
		addUnread(sFolder, -1);
	}

	public void setStar(String sBox) {
		add(ListBoxes.boxStarPath, 1, 0);
	}

	public void setUnStar(String sBox) {
		add(ListBoxes.boxStarPath, -1, 0);
	}

	/**
	 * To ".Star" stars the mail, to ".Unread" marks it unread, otherwise the mail moves to sToFolder.
	 */
	public void move(String sBox, String sFromFolder, String sToFolder, boolean isRead) {
		if (ListBoxes.boxStarPath.equals(sToFolder)) {
			setStar(sBox);
		} else if (ListBoxes.boxUnreadPath.equals(sToFolder)) {
			if (isRead)
				addUnread(sFromFolder, 1);
		} else {
			add(sFromFolder, -1, 0);
			add(sToFolder, 1, 0);
			if (!isRead) {
				addUnread(sFromFolder, -1);
				addUnread(sToFolder, 1);
			}
		}
	}

	/**
	 * A mail outside the trash goes to the trash; one in the trash is deleted for good.
	 */
	public void del(String sBox, String sFolder, boolean isRead) {
		add(sFolder, -1, 0);
		if (!isRead)
			addUnread(sFolder, -1);
		if (!Utility.isTrashDirs(sFolder))
			add(ListBoxes.boxTrash, 1, 0);
		if (ListBoxes.boxStarPath.equals(sBox))
			setUnStar(sBox);
	}

	private void addUnread(String sFolder, int n) {
		if (ListBoxes.boxTrash.equals(sFolder))
			return;
		add(sFolder, 0, n);
		add(ListBoxes.boxUnreadPath, n, n);
	}

	private void add(String sBox, int nTotal, int nUnread) {
		FolderNumData data = hmResult.get(sBox);
		if (null == data) {
			data = new FolderNumData();
			hmResult.put(sBox, data);
		}
		data.NUM_TOTAL += nTotal;
		data.NUM_UNREAD += nUnread;
	}
}
