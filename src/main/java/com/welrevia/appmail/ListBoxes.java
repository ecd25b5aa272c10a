/*
 * Builds the folder list for one mail account. Server folders are sorted so the system folders
 * come first, and two virtual entries (starred and unread) are added. Each real folder gets a
 * collapse level from the depth of its path. The starred count is either fetched from the server
 * in the sKey overload or passed in. Every resulting entry is then registered in the local
 * database to get an id, and any numeric cache directory under the account folder whose id is not
 * among those ids is deleted.
 */
package com.welrevia.appmail;

import android.content.Context;
import android.util.Log;

import com.welrevia.appmail.activity.FolderMails;
import com.welrevia.appmail.store.PkgAcc;
import com.welrevia.appmail.utl.BaseApp;
import com.welrevia.appmail.utl.CmdOper;
import com.welrevia.appmail.utl.Utility;
import com.belrodor.api.shared.MailFolder;
import com.belrodor.api.shared.MailList;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class ListBoxes {
	
	private final static String TAG = "ListBoxes";
	
	public static final String INBOX = "INBOX";
	/**
	 * System folders are INBOX children joined with a dot; ListBoxesComparator sorts these names,
	 * sent_sent and INBOX itself ahead of user folders.
	 */
	public final static String boxDraft = INBOX +".Drafts";
	public final static String boxTrash = INBOX +".Trash";
	public final static String boxSent = INBOX +".Sent";
	/**
	 * The star and unread paths have no INBOX prefix; they name the two virtual entries that
	 * processFolderList adds, and these are registered in the database like real folders.
	 */
	public final static String boxStarPath = ".Star";
	public final static String boxUnreadPath = ".Unread";
	public final static String boxSent_sent = "sent_sent";
	
	//用來存放每個box的collapse level
	public ArrayList<Integer> _BOXES_LEVEL = new ArrayList<Integer>();
	public int _LEVEL_NUMBER = 0;
	
	public ListBoxes() {
		Log.d(TAG, "ListBoxes");
	}
	
	public static BoxesData processFolderList(ArrayList<MailFolder> folders, Context context, String sKey,
			long lMailId) {
		// Only the total row count of the reply is used; a null reply counts as zero starred
		// mails.
		MailList tsAttMailList = CmdOper.getStarList(sKey, 0, 1);
		int numStar = (tsAttMailList != null) ? tsAttMailList.getTotalRows() : 0;
		return processFolderList(folders, context, lMailId, numStar);
	}
	
	public static BoxesData processFolderList(ArrayList<MailFolder> folders, Context context,
			long lMailId, int numStar) {
		
		BoxesData boxesData = new BoxesData();
		//sort the list
		ListBoxesComparator comparator = new ListBoxesComparator();
		// Sorting must come first: the comparator records the system folder names it meets while
		// comparing, and getSysBoxNum only reads that count afterwards.
		Collections.sort(folders, comparator);
		boxesData._vBox.nSysBoxNum = comparator.getSysBoxNum(); //第一個USER BOX的位置前面有幾個系統BOX
		int nBoxesTotal = folders.size() + 2; //+2是因為星號跟未結信箱也需增加進來 
		Log.d(TAG, "nSysBoxNum = "+ boxesData._vBox.nSysBoxNum + "; nBoxesTotal = " + nBoxesTotal);
		
		//initial data, this collapse level
		for (int i=0; i < nBoxesTotal; i++)
			boxesData._BOXES_LEVEL.add(0);
		
		//新增星號，未結
		boxesData._vBox.boxStarIndex += boxesData._vBox.nSysBoxNum; //第一個USER BOX的位置前面有幾個系統BOX + 星號
		// Both virtual indexes are offsets counted from the end of the system folders, so they
		// move when the number of system folders changes.
		boxesData._vBox.boxUnreadIndex += boxesData._vBox.nSysBoxNum; //第一個USER BOX的位置前面有幾個系統BOX + 未結
		Log.d(TAG, "boxesData.vBox.boxStarIndex = " + boxesData._vBox.boxStarIndex + "; " +
				"boxesData.vBox.boxUnreadIndex = " + boxesData._vBox.boxUnreadIndex);
		
		Box box;
		String path;
		// Every slot gets a Box first, so the later set calls by position stay inside the list;
		// only the two virtual slots get content here.
		for (int i=0; i < nBoxesTotal; i++) {
			box = new Box();
			boxesData._alBoxes.add(box);
			if (boxesData._vBox.boxStarIndex == i) {
				box.BOXES = ListBoxes.boxStarPath;
				box.NUM_TOTAL = numStar;
				box.NUM_UNREAD = 0;
				box.nPos = i;
				boxesData._alBoxes.set(i, box);
			}
			else if (boxesData._vBox.boxUnreadIndex == i) {
				box.BOXES = ListBoxes.boxUnreadPath;
				box.nPos = i;
				boxesData._alBoxes.set(i, box);
			}
		}
		
		//for box level
		int counter = 0;	
		for (MailFolder folder : folders) {
			// Folders after the system ones are shifted by two to keep the virtual slots free. For
			// example, with 3 system folders, sorted folders 0,1,2,3,4 land at positions
			// 0,1,2,5,6.
			int position = counter;	
			if (position >= boxesData._vBox.nSysBoxNum)	
				position += 2;	//新增星號及未結
			
			box = new Box();
			path = folder.getParentFullName();
			box.BOXES = folder.getFullName();
			box.NUM_TOTAL = folder.getTotal();
			// Trash and folders with no mail report zero unread, whatever the server count is.
			box.NUM_UNREAD = (box.NUM_TOTAL <= 0 || box.BOXES.equals(boxTrash)) ?
					0 : folder.getUnread();

			//一個level一個level的做
			int collapseLevel = 0;
			// Each dot after the first adds one level. INBOX.Work.2020 has two dots and gets level
			// 1, while a direct child of INBOX stays at 0; _LEVEL_NUMBER keeps the highest level
			// plus one.
			if (!path.equals(INBOX) && !box.BOXES.equals(INBOX)) {	//這兩種都是level 0, "INBOX.INBOX"不應該出現
				int strCount = 0;
				for (int strIdx=0; strIdx < box.BOXES.length(); strIdx++) {
					String strWord = String.valueOf(box.BOXES.charAt(strIdx));
					if (strWord.equals("."))
						if (++strCount > 1)
							collapseLevel++;
				}
				if (boxesData._LEVEL_NUMBER < collapseLevel+1)
					boxesData._LEVEL_NUMBER = collapseLevel+1;
			}
			boxesData._BOXES_LEVEL.set(position, collapseLevel);
			box.nPos = position;
			boxesData._alBoxes.set(position, box);
			counter++;
		}
		
		//set unread num
		box = boxesData._alBoxes.get(boxesData._vBox.boxUnreadIndex);
		// Runs only after all real folders are placed, because the total is derived from the
		// finished box list.
		box.NUM_TOTAL = FolderMails.getUnreadTotalNum(boxesData._alBoxes);
		box.NUM_UNREAD = box.NUM_TOTAL;
		Log.d(TAG, "FolderMails.getUnreadTotalNum::box.NUM_UNREAD = " + box.NUM_UNREAD);
		boxesData._alBoxes.set(boxesData._vBox.boxUnreadIndex, box);
		
		PkgAcc pkgAcc = new PkgAcc(context, lMailId);
		ArrayList<Long> ids = new ArrayList<Long>();
		for (Box bx : boxesData._alBoxes) {
			// Each box, including the virtual ones, gets its id from insertBoxInfo, and the
			// database is closed after every call.
			long id = BaseApp.getInstance(context).insertBoxInfo(pkgAcc.getMailId(), bx.BOXES);
			BaseApp.closeDb();
			ids.add(id);
		}
		// Cleanup must follow the loop: a box whose id is missing from ids would lose its cache
		// directory.
		updCacheFile(ids, pkgAcc.getMailId(), pkgAcc.getAccountDir());
		
		return boxesData;
	}
	
	/**
	 * Deletes each subdirectory of the account directory whose name parses as a long that is not
	 * in ids. Plain files, non-numeric names and a missing account directory are left alone.
	 */
	private static void updCacheFile(ArrayList<Long> ids, long lMailId, 
			String str_dirPath_mail) {
		File file = new File(str_dirPath_mail);
		if (!file.exists())
			return;
		
		File[] files = file.listFiles();
		for (File f : files) {
			if (!f.isDirectory())
				continue;
			
			long dirId;
			try {
				dirId = Long.valueOf(f.getName().trim());
			} catch (NumberFormatException e) {
				continue;
			}
			
			if (!ids.contains(dirId)) {
				Log.i(TAG, "delete dir: "+ dirId);
				Utility.deleteAll(f);
			}
		}
	}
}
