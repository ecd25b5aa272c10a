/*
 * Links a mail list's multi-choice action mode to a ListMailsAdapter, which it holds as an
 * OnListMailsMultiChoice callback and to which most calls are passed on. Creating the mode
 * inflates a trash or normal contextual menu and hands the mode to the adapter. Menu clicks open a
 * mark-as or label dialog, or delete the selection, asking for confirmation first only in trash
 * folders. This object is also the dialog's callback, so the dialog reaches the adapter's items,
 * selection and cache through the forwarding methods. Check changes go to the adapter with the row
 * id narrowed to int, and a mode ending on an empty list starts a load-more task.
 */
package com.welrevia.appmail.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.Toast;

import com.welrevia.appmail.CacheData;
import com.welrevia.appmail.MailItem;
import com.welrevia.appmail.R;
import com.welrevia.appmail.adapter.ListMailsAdapter;
import com.welrevia.appmail.asyncTask.LoadMoreDataTask;
import com.welrevia.appmail.fragments.MulitMailsOperDialog;
import com.welrevia.appmail.utl.Utility;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Intercepts the multi-choice (long click) events in the listview.
 * 當執行多選OR長壓 mail Listview時的影響view
 *
 */
public class ListMailsMultiChoice implements AbsListView.MultiChoiceModeListener,
		MulitMailsOperDialog.OnMulitMailsOperDialog {

	private static final String TAG = "ListMailsMultiChoice";

	/**
	 * The field is typed as OnListMailsMultiChoice, so ListMailsAdapter must implement that
	 * interface for this assignment to compile. onDestroyActionMode later casts the field back to
	 * ListMailsAdapter.
	 */
	public ListMailsMultiChoice(ListMailsAdapter listMailsAdapter) {
		mOnListMailsMultiChoice = listMailsAdapter;
	}

	// 挑選OnMultiChoiceMode
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		Log.d(TAG, "onCreateActionMode");

		// A non-null mode from the adapter means one is already running, so returning false
		// refuses to start a second contextual bar.
		if (mOnListMailsMultiChoice.getActMode() != null) {
			return false;
		}
		// Trash folders get their own menu resource; every other folder shares
		// list_mails_selected.
		mOnListMailsMultiChoice.getActMenuInflater().inflate(
				mOnListMailsMultiChoice.isTrashDirs() ? 
						R.menu.list_mails_selected_trash : 
						R.menu.list_mails_selected, menu);
		// Storing the mode in the adapter is what makes getActMode non-null, which the check above
		// tests on the next call.
		mOnListMailsMultiChoice.setMode(mode);
		
		return true;
	}

	// resume被選定的CAB時執行
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		Log.d(TAG, "onPrepareActionMode");
		
		// The menu is never changed after creation, so true is returned with nothing altered.
		return true;
	}

	// 只要被點了選項都會執行
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		// Mark-as opens dialog type 2 and label opens type 1. Any other id only shows its title as
		// a toast. Every branch returns true, so each click counts as handled.
		switch (item.getItemId()) {
		case R.id.menu_unread_read: // mark as
			this.showAlert(2);
			break;
		case R.id.menu_delete_auto: // delete
			this.deleteMail(mode);
			break;
		case R.id.menu_label: // label
			this.showAlert(1);
			break;
		default:
			Toast.makeText(mOnListMailsMultiChoice.getAct(), item.getTitle(),
					Toast.LENGTH_LONG).show();
			break;
		}
		return true;
	}

	// mulit mark as dialog, label dialog
	private void showAlert(int type) {
		MulitMailsOperDialog alert = mOnListMailsMultiChoice
				.getMulitMailsOperDialog(type);
		// Registering this object as the dialog's callback routes the dialog's work through the
		// forwarding methods below to the adapter.
		alert.setView(this);
		alert.show(mOnListMailsMultiChoice.getActFragmentManager(), "dialog");
	}

	// mulit delete mail
	private void deleteMail(final ActionMode mode) {
		// The subject is read before anything is deleted, so the confirmation dialog can still
		// show it.
		final String title = mOnListMailsMultiChoice.getSelectedMailSubject();
		// Outside trash folders the selection is deleted at once and the mode is closed. In a
		// trash folder nothing happens until the positive button is pressed.
		if (!Utility.isTrashDirs(mOnListMailsMultiChoice.getCache().box.BOXES)) {
			mOnListMailsMultiChoice.onClickMultiChoiceDeleteMail();
			mode.finish();
		} else {
			new AlertDialog.Builder(mOnListMailsMultiChoice.getAct())
					.setTitle(
							mOnListMailsMultiChoice
									.getSelectedNumString(R.string.msg_delete))
					.setMessage(title)
					.setNegativeButton(R.string.btn_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Cancelling only closes the dialog; the action mode and the
									// checked rows stay as they were.
									dialog.cancel();
								}
							})
					.setPositiveButton(R.string.btn_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Same order as the non-trash branch: delete through the
									// adapter first, then finish the mode.
									mOnListMailsMultiChoice.onClickMultiChoiceDeleteMail();
									mode.finish();
								}
							}).setCancelable(true).show();
		}
	}

	// interface mulit choice listener finish
	// 當mode結束跟loadmore back view
	@Override
	public void onDestroyActionMode(ActionMode mode) {
		Log.d(TAG, "onDestroyActionMode");
		// The adapter clears its mode state first; only then is the item count checked.
		mOnListMailsMultiChoice.onMultiChoiceDestroyActionMode();
		
		// If the list is now empty, more mail is loaded. The adapter's mOnListMailsAdapter must
		// hold a Fragment, or the cast throws ClassCastException.
		if (mOnListMailsMultiChoice.getAdapterCount() == 0) {
			new LoadMoreDataTask((Fragment) ((ListMailsAdapter) mOnListMailsMultiChoice).mOnListMailsAdapter)
			.executeOnExecutor(Utility.getExecutor(), getCache());
		}
	}

	// 當每一個item被勾選時會執行這個記數suram check count
	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position,
			long id, boolean checked) {
		Log.d(TAG, "onItemCheckedStateChanged::position = " + position
				+ "; id = " + id + "; checked = " + checked);
		// The adapter receives the row id, narrowed by safeLongToInt, in its position parameter,
		// not the list position.
		mOnListMailsMultiChoice.onMultiChoiceItemCheckedStateChanged(mode, Utility.safeLongToInt(id), checked);
	}

	/**
	 * 設定actionbar mulis selected record count 記錄總數
	 */
	public static void setActionBar_MultiSelectedCount(int checkedCount,
			ActionMode mMode, Context context) {
		Log.d(TAG, "checkedCount = " + checkedCount);
		// Zero checked items clear the title and finish the mode, which in turn runs
		// onDestroyActionMode. For example, a count of 3 formats multiSelectedRecentRecord with 3.
		if (checkedCount == 0) {
			mMode.setTitle("");
			mMode.finish();
		} else {
			mMode.setTitle(context.getString(
					R.string.multiSelectedRecentRecord, checkedCount));
		}
	}

	// mulit DialogFragment interface
	@Override
	public CacheData getCache() {
		// This and the following overrides satisfy the dialog callback by delegating unchanged to
		// the adapter, so the dialog works on the same state the list shows.
		return mOnListMailsMultiChoice.getCache();
	}

	@Override
	public void finishActMode() {
		mOnListMailsMultiChoice.finishActMode();
	}

	@Override
	public MailItem getAdapterItem(int position) {
		return mOnListMailsMultiChoice.getAdapterItem(position);
	}

	@Override
	public void setAdapterItem(int position, MailItem newitem) {
		mOnListMailsMultiChoice.setAdapterItem(position, newitem);
	}

	@Override
	public int getAdapterCount() {
		return mOnListMailsMultiChoice.getAdapterCount();
	}

	@Override
	public void removeAdapterItem(int position) {
		mOnListMailsMultiChoice.removeAdapterItem(position);
	}

	@Override
	public void updAdapter() {
		mOnListMailsMultiChoice.updAdapter();
	}

	@Override
	public TreeMap<Integer, Long> getSelectedItems() {
		return mOnListMailsMultiChoice.getSelectedItems();
	}

	@Override
	public void clearSelectedItems() {
		mOnListMailsMultiChoice.clearSelectedItems();
	}

	@Override
	public void downloadMail(ArrayList<String> boxFullNames) {
		mOnListMailsMultiChoice.downloadMail(boxFullNames);
	}

	@Override
	public long getBoxTotalNum() {
		return mOnListMailsMultiChoice.getBoxTotalNum();
	}

	@Override
	public FragmentActivity getAct() {
		return mOnListMailsMultiChoice.getAct();
	}

	// 宣告變數
	private OnListMailsMultiChoice mOnListMailsMultiChoice;

	// 結合activity
	public interface OnListMailsMultiChoice {
		// 清單mail多選處理→deleteMail
		void onClickMultiChoiceDeleteMail();
		String getSelectedMailSubject();
		boolean isTrashDirs();
		CharSequence getSelectedNumString(int resId);
		/**
		 * showAlert passes type 1 for the label dialog and type 2 for the mark-as dialog.
		 */
		MulitMailsOperDialog getMulitMailsOperDialog(int type);
		void updAdapter();
		int getAdapterCount();
		void removeAdapterItem(int position);
		MailItem getAdapterItem(int position);
		FragmentActivity getAct();
		FragmentManager getActFragmentManager();
		void finishActMode();
		TreeMap<Integer, Long> getSelectedItems();
		MenuInflater getActMenuInflater();
		/**
		 * onCreateActionMode treats a non-null result as an action mode already running.
		 */
		ActionMode getActMode();
		void setMode(ActionMode mode);
		CacheData getCache();
		void clearSelectedItems();
		void downloadMail(ArrayList<String> boxFullNames);
		long getBoxTotalNum();
		void onMultiChoiceDestroyActionMode();
		void setAdapterItem(int position, MailItem newitem);
		/**
		 * The position argument receives the row id narrowed to int, as passed from
		 * onItemCheckedStateChanged.
		 */
		void onMultiChoiceItemCheckedStateChanged(ActionMode mode, int position, boolean checked);
	}
}
