/*
 * Shows one mail box's list, or search results, in a pull-to-refresh, load-more list view and
 * keeps that list in step with the rest of the app. A pull runs PullToRefreshDataTask, and its
 * result is applied through LoadMailListAsyncTask and updateList. Reaching the bottom runs
 * LoadMoreDataTask, whose page is fetched by loadMoreDoInBackground and listFragFillData and
 * appended in loadMoreOnPostExecute. Broadcast receivers are registered in onCreateView and
 * removed in onDestroyView; they patch, delete, move or add single rows and reload from the local
 * cache. The host activity must implement OnListMailsFragment, and the adapter calls back through
 * OnListMailsAdapter to read and change the selection map al and the action mode.
 */
package com.welrevia.appmail.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.welrevia.appmail.AppMailDelMailOne;
import com.welrevia.appmail.Box;
import com.welrevia.appmail.CacheData;
import com.welrevia.appmail.CmdSave;
import com.welrevia.appmail.InfoMoveMail;
import com.welrevia.appmail.MailItem;
import com.welrevia.appmail.R;
import com.welrevia.appmail.activity.AppMail;
import com.welrevia.appmail.adapter.ListMailsAdapter;
import com.welrevia.appmail.asyncTask.LoadMoreDataTask;
import com.welrevia.appmail.asyncTask.PullToRefreshData;
import com.welrevia.appmail.asyncTask.PullToRefreshDataTask;
import com.welrevia.appmail.asyncTask.PullToRefreshDataTask.LoadType;
import com.welrevia.appmail.service.DownloadMailsService;
import com.welrevia.appmail.service.LoadListMailsService;
import com.welrevia.appmail.utl.CmdOper;
import com.welrevia.appmail.utl.Config;
import com.welrevia.appmail.utl.NotifyComm;
import com.welrevia.appmail.utl.Utility;
import com.welrevia.appmail.view.ListMailsMultiChoice;
import com.welrevia.pull_refresh_loadmore.PullAndLoadListView;
import com.welrevia.pull_refresh_loadmore.PullToRefreshListView;
import com.belrodor.api.shared.ClientSearchTerm;
import com.belrodor.api.shared.MailInfo;
import com.belrodor.api.shared.MailList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ListMailsFragment extends Fragment implements LoadMoreDataTask.OnLoadMoreTask,
		PullToRefreshDataTask.OnPullToRefreshTask, ListMailsAdapter.OnListMailsAdapter {

	/**
	 * Argument key for the box position. onCreateView reads it, and ReceiverUpdMailItem reads the
	 * same key from a broadcast to compare against nInListBoxPos.
	 */
	public static final String ARG_LIST_BOX_POS = "ARG_LIST_BOX_POS";
	public static final String FragMang_LvFrag = "FragMang_LvFrag";
	public static final String FragMang_LvFrag_search="FragMang_LvFrag_search";
	
	/**
	 * -1 is the fallback whenever no box position is passed in the arguments or in a broadcast
	 * extra.
	 */
	public final static int DEFAULT_LIST_BOX_POS = -1;
	public final static int SEARCH_LIST_BOX_POS = -2;
	/**
	 * bLoadmore is set at the start of loadMoreDoInBackground and cleared in
	 * loadMoreOnPostExecute; while it is true, onRefresh refuses to start a pull. bFirstLoad is
	 * handed to every PullToRefreshDataTask and cleared once the first refresh result has been
	 * applied.
	 */
	public boolean bLoadmore = false;
	public boolean bFirstLoad = true;

	/**
	 * Running tasks are kept only so onDestroyView can cancel them; each reference is dropped
	 * after cancelling.
	 */
	LoadMoreDataTask loadMoreDataTask = null;
	PullToRefreshDataTask pullToRefreshDataTask = null;
	private static final String TAG = "ListMailsFragment";

	/**
	 * Box position this list shows, taken from the arguments; row updates broadcast for any other
	 * position are ignored.
	 */
	public int nInListBoxPos = DEFAULT_LIST_BOX_POS;
	/**
	 * Set only by a click in search mode; onStart then redraws the list once and resets it to 0.
	 */
	public int nClickItemPos = 0;
	private FragmentActivity activity;

	/**
	 * Inverse of the SHOW_SUMMARY setting as last read; onResume redraws only when the stored
	 * setting differs from this.
	 */
	private boolean bHideSummary = true;

	/**
	 * Multi-select state mapping a row position to a mail id, kept sorted by position so
	 * upd_DelMov_OneMail_multiMode can shift entries after a removal. getSelectedItems and
	 * getMultiSelectItem hand out this same map, so the adapter's changes land here directly.
	 */
	private TreeMap<Integer, Long> al = new TreeMap<Integer, Long>();
	private ReceiverUpdMailItem receiverUpdMailItem;
	private ReceiverDelMail receiverDelMail;
	private ReceiverMoveMail receiverMoveMail;
	private ReceiverDownloadMail receiverDownloadMail;
	private ReceiverUpdListMails receiverUpdListMails;
	private ReceiverAddListMails receiverAddListMails;

	/**
	 * True from onPause until onResume; ReceiverUpdListMails hands the cached list to the adapter
	 * only while this is set.
	 */
	private boolean bInBackground = false;

	/**
	 * Last dialog made by getMulitMailsOperDialog, dismissed whenever the fragment pauses.
	 */
	MulitMailsOperDialog mMultiMailsOperDialog;

	OnListMailsFragment mOnListFrag;

	public PullAndLoadListView LvMail;
	public ListMailsAdapter adapter;
	MailList mailList;

	/**
	 * Non-null while a multi-select action mode is open; set by a long press, by
	 * adapterStartActionMode and when selections are rebuilt after a removal.
	 */
	public ActionMode mode;

	/**
	 * Contract the host activity must implement. onCreate casts the activity to it, so a host
	 * without it fails there with ClassCastException.
	 */
	public static interface OnListMailsFragment {
		public FragmentActivity getActivity();

		public void onListFragDestroy();

		public void onListFragCreateView(int pos);

		public void onListFragItemClick(MailItem mailItem,
				int nListMailsFragItemClickPos, int nTotalNum,
				ArrayList<MailItem> listMails);

		public Drawable getClickedDrawable();

		public void cmpUnreadTotalNUM(int sz);

		public void updUnreadTotalNum(int sz, String sKey, String boxName);

		public String getBoxFullName();

		public long getMailId();

		public long getBoxTotalNum();

		public boolean isSameBox(String sBoxName);

		public String getKey();

		public long getUnreadTotalInTree();

		public CacheData getCache();

		public void listFragUpdListBoxes(ArrayList<Box> boxes);

		public ArrayList<MailItem> getLocalMailInfo();

		/**
		 * Called from pullToRefreshDoInBackground, so the host runs this on the refresh task's
		 * worker thread.
		 */
		public PullToRefreshData pullToRefreshDoInBackground(boolean firstLoad);

		public CharSequence getUpdTimeStamp();

		public void doSaveListMails(ArrayList<MailItem> alMailItems);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		Log.i(TAG, "onCreate");

		// The activity and its listener cast are captured before super.onCreate, and every later
		// lifecycle method relies on both.
		activity = getActivity();
		bHideSummary = !new Config(activity).get(Config.Type.SHOW_SUMMARY, false);

		mOnListFrag = (OnListMailsFragment) activity;
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {

		Log.i(TAG, "onDestroy");

		// The host is told before the activity reference is cleared, because mOnListFrag is still
		// reachable through it.
		mOnListFrag.onListFragDestroy();
		activity = null;
		super.onDestroy();
	}

	/**
	 * Registers six receivers on the activity. The receiverUpdMailItem check stops a second
	 * registration; unRegisterReceiver resets only that field, and that is enough for the next
	 * view to register all six again.
	 */
	private void registerReceiver() {

		if (null != receiverUpdMailItem) {
			Log.e(TAG, "null != receiverUpdMailItem");
			return;
		}
		receiverUpdMailItem = new ReceiverUpdMailItem();
		activity.registerReceiver(receiverUpdMailItem, new IntentFilter(
				AppMail.BROADCAST_MAILS_OBJ));

		receiverDelMail = new ReceiverDelMail();
		activity.registerReceiver(receiverDelMail, new IntentFilter(
				AppMail.BROADCAST_DELETE_MAIL_ONE));

		receiverMoveMail = new ReceiverMoveMail();
		activity.registerReceiver(receiverMoveMail, new IntentFilter(
				AppMail.BROADCAST_MOVE_MAIL_ONE));

		receiverDownloadMail = new ReceiverDownloadMail();
		activity.registerReceiver(receiverDownloadMail,
				new IntentFilter(AppMail.BROADCAST_DOWNLOAD_MAIL));

		receiverUpdListMails = new ReceiverUpdListMails();
		activity.registerReceiver(receiverUpdListMails, new IntentFilter(
				LoadListMailsService.BROADCAST_UPD_CURRENT_LIST_MAILS));

		receiverAddListMails = new ReceiverAddListMails();
		activity.registerReceiver(receiverAddListMails, new IntentFilter(
				AppMail.BROADCAST_ADD_LIST_MAILS));
	}

	private void unRegisterReceiver() {

		Log.d(TAG,
				"unregisterReceiver::bSearch = "
						+ mOnListFrag.getCache().isSearch());

		// All six calls share one try block, so if one throws IllegalArgumentException because its
		// receiver is not registered, the calls after it are skipped.
		try {

			activity.unregisterReceiver(receiverUpdMailItem);
			activity.unregisterReceiver(receiverDelMail);
			activity.unregisterReceiver(receiverMoveMail);
			activity.unregisterReceiver(receiverDownloadMail);
			activity.unregisterReceiver(receiverUpdListMails);
			activity.unregisterReceiver(receiverAddListMails);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "unregisterReceiver::" + e.toString());
		}
		// so that a new view registers them again
		receiverUpdMailItem = null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.i(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		Log.i(TAG, "onDestroyView");

		// Background tasks are cancelled before receivers go, so AsyncTask routes them to
		// onCancelled instead of applying a result to a view that is being destroyed.
		cancelPullToRefresh();
		cancelLoadMore();
		unRegisterReceiver();
		super.onDestroyView();
	}

	/**
	 * Does nothing when no task is held; the field is always cleared afterwards, so the next pull
	 * builds a fresh task.
	 */
	private void cancelPullToRefresh() {
		if (null == pullToRefreshDataTask) {
			return;
		}
		if (!pullToRefreshDataTask.isCancelled()) {
			Log.d(TAG, "pullToRefreshDataTask:: need cancell");
			pullToRefreshDataTask.cancel(true);
		}

		pullToRefreshDataTask = null;
	}

	private void cancelLoadMore() {
		if (null == loadMoreDataTask) {
			return;
		}
		if (!loadMoreDataTask.isCancelled()) {
			Log.d(TAG, "loadMoreDataTask:: need cancell");
			loadMoreDataTask.cancel(true);
		}
		loadMoreDataTask = null;
	}

	/**
	 * Replaces the row at mailItem.nPos only when the broadcast's box position equals this
	 * fragment's. For example, an update for box 3 while box 5 is shown is logged and dropped.
	 */
	private void updListMails(MailItem mailItem, int nListBoxPos) {

		if (nListBoxPos != nInListBoxPos) {
			Log.w(TAG, "nListBoxPos != nInListBoxPos::" + nListBoxPos + "; "
					+ nInListBoxPos);
			return;
		}

		Log.i(TAG, "nListBoxPos == nInListBoxPos::" + nListBoxPos + "; "
				+ nInListBoxPos);
		adapter.set(mailItem.nPos, mailItem);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Removes the moved mail's row only if its position is still in range and the row there
	 * carries the same UID. Otherwise the list is just redrawn, so a broadcast that arrives after
	 * the list has shifted never removes a different mail.
	 */
	private void receiverMoveMail(Intent intent) {

		InfoMoveMail iMM = (InfoMoveMail) intent
				.getSerializableExtra(AppMail.EXTRA_INFO_MOVE_MAIL);

		Log.i(TAG, "iMM.UID = " + iMM.UID);

		if (iMM.nPos >= adapter.getCount()) {
			adapter.notifyDataSetChanged();
			return;
		}

		MailItem mailItem = adapter.getItem(iMM.nPos);

		Log.i(TAG, "mailItem.UID = " + mailItem.UID);

		if (iMM.UID != mailItem.UID) {
			adapter.notifyDataSetChanged();
			return;
		}

		Log.d(TAG, "remove nPos = " + iMM.nPos);

		adapter.remove(iMM.nPos);
		adapter.notifyDataSetChanged();
		upd_DelMov_OneMail_multiMode(iMM.nPos);
	}

	/**
	 * Same range and UID checks as receiverMoveMail, applied to a deleted mail; a mismatch only
	 * redraws the list.
	 */
	public void receiverDelMail(Intent intent) {

		AppMailDelMailOne DelMail = (AppMailDelMailOne) intent
				.getSerializableExtra(AppMail.EXTRA_DELETE_MAIL_ONE);

		Log.i(TAG, "DelMail.UID = " + DelMail.UID);

		if (DelMail.nPos >= adapter.getCount()) {
			adapter.notifyDataSetChanged();
			return;
		}

		MailItem mailItem = adapter.getItem(DelMail.nPos);

		Log.i(TAG, "mailItem.UID = " + mailItem.UID);

		if (DelMail.UID != mailItem.UID) {
			adapter.notifyDataSetChanged();
			return;
		}

		Log.d(TAG, "ReceiverDelMail::onReceive  DelMail.nPos = " + DelMail.nPos);

		adapter.remove(DelMail.nPos);
		adapter.notifyDataSetChanged();
		upd_DelMov_OneMail_multiMode(DelMail.nPos);
	}

	/**
	 * Only matters while an action mode is open. For example, with rows {1, 3, 5} selected and row
	 * 3 removed, tmp_al becomes {1, 4}: 1 is kept, 3 is dropped and 5 moves down by one.
	 */
	private void upd_DelMov_OneMail_multiMode(int nPos) {

		Log.i(TAG, "remove::position = " + nPos);

		if (null != mode) {

			// 先將al的nPos資訊以tmp_al備份，
			// 因為 A.B.C.D::刪除其中的C，會造成::C.D自動往前移一格，變A.B.D
			TreeMap<Integer, Long> tmp_al = new TreeMap<Integer, Long>();
			Iterator<Map.Entry<Integer, Long>> itrTmp = al.entrySet().iterator();
			while (itrTmp.hasNext()) {
				Map.Entry<Integer, Long> m = itrTmp.next();
				int nPos_al = m.getKey();
				long _id = m.getValue();
				Log.d(TAG, "fm.al::nPos_al = " + nPos_al);

				if (nPos > nPos_al) {
					tmp_al.put(nPos_al, _id);
				} else if (nPos == nPos_al) {
					// 這個被刪除的item，不需放回tmp_al
				} else { // (nPos < nPos_al)
					tmp_al.put(nPos_al - 1, _id);
				}
			}

			// The old mode is finished and a new one started. Selections are then replayed from
			// tmp_al, because they are rebuilt through onItemCheckedStateChanged rather than
			// copied back into al.
			mode.finish();

			// 原先多選狀態，可能被刪除的這封信有被選過。
			// 所以隱含透過調整Al的方式，來校正 MultiChoiceItems的nPos。
			mode = LvMail.startActionMode(adapter.lmMultiChoice);

			Iterator<Map.Entry<Integer, Long>> itrTmp_al = tmp_al.entrySet()
					.iterator();
			while (itrTmp_al.hasNext()) {
				Map.Entry<Integer, Long> m = itrTmp_al.next();
				int pos = m.getKey();
				long _id = m.getValue();
				Log.d(TAG, "tmp_al::nPos_al = " + pos);
				// Passes pos + 1 as the list position and pos as the id, the same one-row offset
				// between list position and adapter index that the long-press handler passes on.
				adapter.lmMultiChoice
						.onItemCheckedStateChanged(mode, pos + 1, pos, true);
			}
		}
	}

	/**
	 * Starts DownloadMailsService with the host's mail account id and the names of the boxes whose
	 * lists must change.
	 */
	public void doDownloadMail(ArrayList<String> alNeedChangeBoxFullName) {

		Intent intent = new Intent(activity, DownloadMailsService.class);

		intent.putExtra(NotifyComm.EXTRAS_lMailId, mOnListFrag.getMailId());
		intent.putExtra(LoadListMailsService.EXTRAS_NEED_CHANGE_BOXES,
				alNeedChangeBoxFullName);

		activity.startService(intent);
	}

	@Override
	public void onDetach() {
		Log.i(TAG, "onDetach");
		super.onDetach();
	}

	@Override
	public void onPause() {
		Log.i(TAG, "onPause");

		// Read by ReceiverUpdListMails to decide whether the cached list is pushed into the
		// adapter.
		bInBackground = true;

		// Any open multi-mail dialog is closed on every pause.
		if (null != mMultiMailsOperDialog) {
			mMultiMailsOperDialog.dismiss();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		Log.i(TAG, "onResume");
		bInBackground = false;

		// The XOR is true only when the setting changed since it was last read. For example,
		// summaries were hidden (true) and are now shown (b is false), so the list redraws once.
		boolean b = !new Config(activity).get(Config.Type.SHOW_SUMMARY, false);

		if (bHideSummary ^ b) {
			bHideSummary = b;
			adapter.notifyDataSetChanged();
		}

		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.i(TAG, "onSaveInstanceState");

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {

		Log.i(TAG, "onStart");

		// Non-zero only after a click in search mode; position 0 never gets here because
		// onListItemClick returns early for it.
		if (nClickItemPos > 0) {
			adapter.notifyDataSetChanged();
			nClickItemPos = 0;
		}

		super.onStart();
	}

	@Override
	public void onStop() {

		Log.i(TAG, "onStop");

		// Saving is deferred to stop. When the adapter has unsaved rows, the full list is written
		// through the host, and a service is started to drop cached mails no longer in the list
		// for this account and box.
		if (adapter.bNeedSaveListMails) {
			mOnListFrag.doSaveListMails(adapter.getItems());
			adapter.bNeedSaveListMails = false;
			Utility.startDeleteNotInListMailsCacheService(getActivity(),
					mOnListFrag.getMailId(), mOnListFrag.getBoxFullName());
		}

		super.onStop();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Log.i(TAG, "onCreateView");

		View rootView = inflater.inflate(R.layout.activity_list_mails,
				container, false);
		// Arguments must be set; a missing ARG_LIST_BOX_POS falls back to DEFAULT_LIST_BOX_POS.
		Bundle bundle = getArguments();
		int position = bundle.getInt(ListMailsFragment.ARG_LIST_BOX_POS,
				DEFAULT_LIST_BOX_POS);
		nInListBoxPos = position;

		Log.i(TAG, "onCreateView box position = " + position);

		// The host learns the box position before the list is built, so the cache it hands back
		// through getCache matches this box.
		mOnListFrag.onListFragCreateView(position);

		LvMail = (PullAndLoadListView) rootView
				.findViewById(android.R.id.list);

		// The adapter is created before the receivers are registered, because every receiver reads
		// or changes it.
		setListMails();
		registerReceiver();

		return rootView;
	}

	public AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Log.d(TAG, "position = " + position + "; id = " + id);
			onListItemClick((ListView) parent, view, position, id);
		}
	};

	/**
	 * Position 0 is never treated as a mail. Otherwise the clicked row gets the host's highlight
	 * background, and the host receives the item, its position, the adapter count and the full
	 * item list.
	 */
	public void onListItemClick(ListView l, View v, int position, long id) {

		Log.d(TAG, "onListItemClick::position = " + position);

		if (0 == position) {
			return;
		}

		MailItem mailItem = getItem(position);

		if (null == mailItem)
			return;

		RelativeLayout rl = (RelativeLayout) v.findViewById(R.id.mailItems);
		rl.setBackgroundDrawable(mOnListFrag.getClickedDrawable());

		mOnListFrag.onListFragItemClick(mailItem, position, adapter.getCount(),
				adapter.getItems());
		if (mOnListFrag.getCache().isSearch()) {
			nClickItemPos = position;
		}
	}

	/**
	 * Looks the item up through LvMail.getAdapter() using a list-view position, not through the
	 * adapter field with an adapter index.
	 */
	public MailItem getItem(int position) {
		return (MailItem) LvMail.getAdapter().getItem(position);
	}

	// List view properties
	private void setListMails() {

		// Starts from an empty list, so getCount is 0 and the first load-more page starts at 0
		// until a refresh fills it.
		adapter = new ListMailsAdapter(this);
		adapter.addItems(new ArrayList<MailItem>());
		LvMail.setAdapter(adapter);

		// -------------長按-------------
		LvMail.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View v,
					final int position, final long id) {

				// The first long press opens the action mode; every long press then toggles the
				// pressed row.
				if (null == getActMode()) {
					Log.i(TAG, "onItemLongClick::startActionMode");
					setActMode(LvMail.startActionMode(adapter.lmMultiChoice));
				}

				Log.d(TAG, "onItemLongClick::ivCheckItem::onClick::position = "
						+ position + "; id = " + id);

				// The new checked state is the inverse of whether the adapter item at index id is
				// already in al.
				boolean checked = !ListMailsAdapter.isItemChecked(al,
						adapter.getItem(Utility.safeLongToInt(id)));

				adapter.lmMultiChoice.onItemCheckedStateChanged(getActMode(),
						position, id, checked);

				return true;
			}
		});
		// -------------長按 END-------------

		// Setting the Refresh Listener to trigger a task to reload your
		// data----------
		// To update the data in the list when a refresh operation is
		// triggered, simply set an OnRefreshListener
		LvMail.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {

				Log.d(TAG, "onRefresh");

				// A pull is refused while selecting or while a load-more runs; its spinner is
				// stopped at once so the header does not hang.
				if (null != getActMode() || bLoadmore) {
					setFinishPullToRefresh();
					return;
				}

				// A new task is built for every pull and runs on the shared executor with the
				// host's cache; the current bFirstLoad is passed in.
				pullToRefreshDataTask = new PullToRefreshDataTask(
						ListMailsFragment.this, bFirstLoad);
				pullToRefreshDataTask.executeOnExecutor(
						Utility.getExecutor(), mOnListFrag.getCache());
			}
		});
		// Setting the Refresh Listener to trigger a task to reload
		// your data------------ END

		// -------------底步refresh-------------
		LvMail.setOnLoadMoreListener(new PullAndLoadListView.OnLoadMoreListener() {

			// Triggered only when new data needs to be appended to the
			// list
			@Override
			public void onLoadMore() {

				// Each time the bottom is reached, a new task runs on the shared executor; the
				// reference is kept only for cancelling.
				loadMoreDataTask = new LoadMoreDataTask(ListMailsFragment.this);
				loadMoreDataTask.executeOnExecutor(Utility.getExecutor(),
						mOnListFrag.getCache());
			}
		});
		// -------------底步refresh------------- END

		LvMail.doRefresh();

		// The same click listener is attached again by setFinishPullToRefresh and
		// loadMoreOnPostExecute.
		LvMail.setOnItemClickListener(mOnClickListener);
	}

	/**
	 * Ends the refresh animation without a new timestamp and re-attaches the row click listener.
	 */
	public void setFinishPullToRefresh() {
		LvMail.onRefreshComplete();

		LvMail.setOnItemClickListener(mOnClickListener);
	}

	/**
	 * Runs on the load-more worker thread. The adapter's current count is the start offset, so the
	 * page continues after the last loaded row.
	 */
	@Override
	public List<MailInfo> loadMoreDoInBackground(CacheData cache) {

		Log.d(TAG, "loadMoreDoInBackground");

		bLoadmore = true;

		int nStart = adapter.getCount();
		int nLen = getLoadNumRange();

		List<MailInfo> mailList = ListMailsFragment.listFragFillData(nStart,
				mOnListFrag.getKey(), nLen, cache);
		return mailList;
	}

	/**
	 * Page size is read from Config on every call, so a changed setting applies to the next page.
	 */
	public int getLoadNumRange() {
		return new Config(activity).getLoadMailNum();
	}

	/**
	 * Fetches one page from the server for a search, the star box, the unread box or a normal box.
	 * Returns null when a normal box is empty, everything is already loaded, or the call or its
	 * data is null.
	 */
	public static List<MailInfo> listFragFillData(int nStart, String sKey,
			int nLoadMailNum, CacheData cache) {

		int nLen;
		MailList mailList;

		if (!cache.isSearch()) {

			int nBoxTotalNum = Utility.safeLongToInt(cache.box.NUM_TOTAL);

			Log.d(TAG, "box.NUM_TOTAL = " + cache.box.NUM_TOTAL);

			if (0 == nBoxTotalNum) {
				return null;
			}

			// For a normal box, loading stops once the list holds as many rows as the box's total.
			if (nBoxTotalNum == nStart) {
				return null;
			}
		}

		// Shortens the page so it ends on a multiple of the page size. For example, with a page
		// size of 20 and nStart 45, 45 % 20 = 5 and nLen = 15, so the list reaches 60; with nStart
		// 40, nLen = 20. The page size must be positive, because 0 throws ArithmeticException
		// here.
		nLen = nLoadMailNum - (nStart % nLoadMailNum);

		Log.d(TAG, "nStart = " + nStart + "; nLen = " + nLen);

		if (cache.isSearch()) {

			ClientSearchTerm searchTerm = new ClientSearchTerm();
			// The search covers all boxes. Summaries are included and trash is not excluded only
			// for an advanced search.
			searchTerm.setSearchValue(cache.getSearchWord());
			searchTerm.setIncludeSummary(cache.isAdvancedSearch());
			searchTerm.setSearchAll(true);
			searchTerm.setExcludeTrash(!cache.isAdvancedSearch());

			mailList = CmdOper.getMailList(sKey, "", searchTerm, nStart, nLen);

		} else if (cache._vBox.boxStarIndex == cache.box.nPos) {

			// The star virtual box is paged with the same start and length.
			mailList = CmdOper.getStarList(sKey, nStart, nLen);

		} else if (cache._vBox.boxUnreadIndex == cache.box.nPos) {

			// In the unread box, the start is reduced by the number of read mails. For example,
			// with a total of 100, 30 unread and nStart 75, the request starts at 75 − 70 = 5;
			// with nStart 20 it would be −50, which is clamped to 0.
			if (cache.box.NUM_TOTAL != cache.box.NUM_UNREAD) {
				nStart -= (cache.box.NUM_TOTAL - cache.box.NUM_UNREAD);
			}

			Log.i(TAG, "fillData()::nStart = " + nStart);

			if (nStart < 0) {
				nStart = 0;
			}

			mailList = CmdOper.getUnreadList(sKey, nStart, nLen);
		} else {
			// A normal box is fetched by its box name, cache.box.BOXES.
			mailList = CmdOper.getMailList(sKey, cache.box.BOXES, nStart, nLen);
		}

		// A null list and a list with null data both become null, which loadMoreOnPostExecute
		// treats as nothing to add.
		if (null == mailList) {
			return null;
		}

		List<MailInfo> mailLists = mailList.getData();

		if (null == mailLists)
			return null;

		return mailLists;
	}

	@Override
	public void loadMoreOnCancelled() {
		// Only the footer spinner is stopped; no rows are changed.
		Log.d(TAG, "loadMoreOnCancelled");
		LvMail.onLoadMoreComplete();
	}

	@Override
	public void loadMoreOnPostExecute(List<MailInfo> mailLists) {

		Log.d(TAG, "loadMoreOnPostExecute");

		if (null != mailLists) {

			int nOldAdapterCount = adapter.getCount();

			// New mails are appended after the last row, in server order.
			for (MailInfo miMail : mailLists) {
				adapter.addItem(miMail, adapter.getCount());
			}

			adapter.notifyDataSetChanged();

			// If the list held less than one page before this load, it is saved at once; otherwise
			// saving is left to onStop. For example, with a page of 20, an old count of 15 saves
			// now, while 40 only sets the flag.
			int nLen = getLoadNumRange();
			if (nOldAdapterCount < nLen) {
				mOnListFrag.doSaveListMails(adapter.getItems());
				adapter.bNeedSaveListMails = false;
			} else {
				adapter.bNeedSaveListMails = true;
			}
		}

		LvMail.onLoadMoreComplete();
		LvMail.setOnItemClickListener(mOnClickListener);
		// Clearing the flag lets onRefresh start a pull again.
		bLoadmore = false;
	}

	public ArrayList<MailItem> getLocalMailInfo() {
		return mOnListFrag.getLocalMailInfo();
	}

	@Override
	public PullToRefreshData pullToRefreshDoInBackground(CacheData cache,
			boolean bFirstLoad) {

		return mOnListFrag.pullToRefreshDoInBackground(bFirstLoad);
	}

	@Override
	public void onPullToRefreshProgressUpd() {
		Log.d(TAG, "onPullToRefreshProgressUpd");
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onPullToRefreshCancelled() {
		Log.d(TAG, "onPullToRefreshCancelled");
		LvMail.onRefreshComplete();
	}

	@Override
	public void onPullToRefreshPostExec(final PullToRefreshData pullToRefreshData,
			final CacheData cache) {

		Log.d(TAG, "onPullToRefreshPostExec");

		// For any result other than LocalList or noChange, the host refreshes the unread count on
		// a plain thread from the page size, key and box name. The list itself is applied by
		// LoadMailListAsyncTask.
		LoadType loadType = pullToRefreshData.loadType;

		if (!loadType.equals(LoadType.LocalList)
				&& !loadType.equals(LoadType.noChange)) {

			Runnable refreshBox = new Runnable() {

				@Override
				public void run() {

					mOnListFrag.updUnreadTotalNum(
							pullToRefreshData.nDefaultLoadMailNum,
							pullToRefreshData.sKey, cache.box.BOXES);
				}
			};
			new Thread(refreshBox).start();
		}

		new LoadMailListAsyncTask(pullToRefreshData, cache)
				.executeOnExecutor(Utility.getExecutor());
	}

	/**
	 * Applies one refresh result in order: onPreExecute empties the list for a NormalBox result,
	 * doInBackground reads the local cache only for LocalList, and onPostExecute merges through
	 * updateList and then finishes the refresh.
	 */
	class LoadMailListAsyncTask extends AsyncTask<Void, Void, ArrayList<MailItem>> {

		private PullToRefreshData data;
		private CacheData cache;

		public LoadMailListAsyncTask(PullToRefreshData dataIn, CacheData cacheIn) {
			super();
			data = dataIn;
			cache = cacheIn;
		}

		@Override
		protected void onPreExecute() {

			// Runs on the main thread before the background step, so a fresh server page replaces
			// rows instead of adding to them.
			if (LoadType.NormalBox.equals(data.loadType)) {
				clearAdapter();
				onPullToRefreshProgressUpd();
			}
		}

		@Override
		protected ArrayList<MailItem> doInBackground(Void... params) {

			// Other load types get null; updateList reads this value only for LocalList.
			if (!LoadType.LocalList.equals(data.loadType)) {
				return null;
			}

			return mOnListFrag.getLocalMailInfo();
		}

		@Override
		protected void onPostExecute(ArrayList<MailItem> alMailItem) {

			ArrayList<Box> boxes = updateList(data, cache, alMailItem);

			// Only server-fed results stamp a new update time; LocalList and noChange keep the
			// previous one.
			if (LoadType.NormalBox.equals(data.loadType)
					|| LoadType.VirtualBox_star.equals(data.loadType)
					|| LoadType.VirtualBox_unread.equals(data.loadType)) {
				setLastUpdTime();
			}

			if (LoadType.noChange.equals(data.loadType) && CmdOper.isFirstLogin) {
				Utility.showToast_FirstLogin(getActivity());
			}

			// Redraws before the box counts change and the refresh animation ends.
			onPullToRefreshProgressUpd();

			if (null != boxes) {
				updBoxes(boxes);
			}

			setFinishPullToRefresh();
			// After the first result is applied, later pulls pass false to the task.
			bFirstLoad = false;

			// Any fresh server list marks the rows as unsaved, so onStop writes them.
			if (null != data.fullMailList) {
				adapter.bNeedSaveListMails = true;
			}

			super.onPostExecute(alMailItem);
		}
	}

	/**
	 * Returns box-count updates for the host, or null. Nothing is applied unless the host says the
	 * cache's box is still the one shown, so a late result does not replace another box's list.
	 */
	private ArrayList<Box> updateList(PullToRefreshData data, CacheData cache,
			ArrayList<MailItem> alMailItem) {

		if (data.loadType.equals(LoadType.noChange)) {
			return null;
		}

		ArrayList<Box> boxes = null;

		if (mOnListFrag.isSameBox(cache.box.BOXES)) {

			switch (data.loadType) {
			case VirtualBox_star:
				boxes = updVirtualBox(data.fullMailList, ".Star");
				updVirtualBox(data.fullMailList, ".Star");
				break;

			case VirtualBox_unread:
				updVirtualBox(data.fullMailList, ".Unread");
				break;

			case NormalBox:

				if (null == data.fullMailList) {
					return null;
				}

				// The server page is inserted at positions 0 onward, and the box's total row count
				// is reported back.
				List<MailInfo> mailList = data.fullMailList.getData();

				if (null == mailList) {
					return null;
				}

				addMailsList(mailList);
				boxes = getUpdatedBox(cache.box.BOXES,
						data.fullMailList.getTotalRows());
				break;

			case LocalList:

				Log.d(TAG, "use local listMails");

				// A null local list is treated as empty.
				if (null == alMailItem) {
					alMailItem = new ArrayList<MailItem>();
				}

				addItems(alMailItem);

				// In the unread box, read mails are removed from the cached copy. The loop runs
				// from the end, so each removal leaves the lower indices still to be visited
				// unchanged.
				if (isInUnreadFolder(cache)) {

					int sz = getAdapterCount();
					if (sz <= 0) {
						break;
					}

					for (int nPos = (sz - 1); nPos >= 0; --nPos) {
						MailItem mailItem = getAdapterItem(nPos);
						if (mailItem.isRead()) {

							Log.d(TAG, "remove local cache index = " + nPos);

							removeAdapter(nPos);
						}
					}
				}
				break;
			}
		}

		return boxes;
	}

	private void addItems(ArrayList<MailItem> listMailItem) {
		adapter.addItems(listMailItem);
	}

	private boolean isInUnreadFolder(CacheData cache) {
		return (cache._vBox.boxUnreadIndex == cache.box.nPos);
	}

	private int getAdapterCount() {
		return adapter.getCount();
	}

	private MailItem getAdapterItem(int nPos) {
		return adapter.getItem(nPos);
	}

	private void removeAdapter(int nPos) {
		adapter.remove(nPos);
	}

	private void clearAdapter() {
		adapter.clear();
	}

	/**
	 * Inserts each mail at index i, keeping server order; a null entry is logged but still added.
	 */
	private void addMailsList(List<MailInfo> mailList) {
		int i = 0;
		for (MailInfo miMail : mailList) {

			if (null == miMail) {
				Log.w(TAG, "miMail == null");
			}

			adapter.addItem(miMail, i);
			++i;
		}
	}

	/**
	 * Clears and refills the adapter from the page and returns a one-element box list with the
	 * total rows under sBoxName. When the list or its data is null, it returns null and leaves the
	 * adapter untouched.
	 */
	private ArrayList<Box> updVirtualBox(MailList mailList, String sBoxName) {

		if (null == mailList) {
			return null;
		}

		List<MailInfo> mailLists = mailList.getData();
		int nTempTotalRows = mailList.getTotalRows();

		if (null == mailLists) {
			return null;
		}

		adapter.clear();

		int i = 0;
		for (MailInfo miMail : mailLists) {
			adapter.addItem(miMail, i);
			++i;
		}

		return getUpdatedBox(sBoxName, nTempTotalRows);
	}

	/**
	 * Only the name and total are set on the new Box; its other fields keep their defaults.
	 */
	private static ArrayList<Box> getUpdatedBox(String sBoxName, long totalRows) {

		ArrayList<Box> alBox = new ArrayList<Box>();
		Box box = new Box();
		box.BOXES = sBoxName;
		box.NUM_TOTAL = totalRows;
		alBox.add(box);

		return alBox;
	}

	private void setLastUpdTime() {

		CharSequence timeStamp = mOnListFrag.getUpdTimeStamp();
		LvMail.onRefreshComplete(timeStamp);
	}

	private void updBoxes(ArrayList<Box> boxes) {
		mOnListFrag.listFragUpdListBoxes(boxes);
	}

	@Override
	public boolean isSearch() {
		// Always false for this adapter callback; elsewhere in this fragment, search mode is read
		// from getCache().isSearch().
		return false;
	}

	@Override
	public Drawable getBgDrawable(boolean bRead) {

		int rDrawable;
		if (bRead) {
			rDrawable = R.drawable.list_mails_item_bg_read;
		} else {
			rDrawable = R.drawable.list_mails_item_bg_unread;
		}

		// mutate() gives the drawable its own state, so changing one row's background does not
		// change others loaded from the same resource.
		Drawable bgDrawable = this.getResources().getDrawable(rDrawable).mutate();
		return bgDrawable;
	}

	@Override
	public String getBoxes() {
		return mOnListFrag.getBoxFullName();
	}

	@Override
	public CmdSave getCmdSave() {
		return new CmdSave(activity, mOnListFrag.getMailId());
	}

	@Override
	public CharSequence getFullBoxName(String sBoxName) {
		return Utility.getFullBoxName(activity, sBoxName);
	}

	@Override
	public MenuInflater getActMenuInflater() {
		return mOnListFrag.getActivity().getMenuInflater();
	}

	@Override
	public boolean isTrashDirs() {
		return Utility.isTrashDirs(mOnListFrag.getBoxFullName());
	}

	@Override
	public FragmentManager getActFragmentManager() {
		return getFragmentManager();
	}

	/**
	 * Formats the resource string with the current number of selected rows as its argument.
	 */
	@Override
	public CharSequence getSelectedNumString(int resId) {
		return this.getString(resId, al.size());
	}

	@Override
	public TreeMap<Integer, Long> getSelectedItems() {
		return al;
	}

	@Override
	public void clearSelectedItems() {
		al.clear();
	}

	@Override
	public void finishActMode() {
		mode.finish();
	}

	@Override
	public void setActionBar_MultiSelectedNum(android.view.ActionMode am) {

		int nSelectedCount;
		if (null == al) {
			nSelectedCount = 0;
		} else {
			nSelectedCount = al.size();

		}

		ListMailsMultiChoice.setActionBar_MultiSelectedCount(nSelectedCount, am, activity);
	}

	/**
	 * The int is boxed to an Integer key, so this removes the entry for that position and does not
	 * remove by index.
	 */
	@Override
	public void removeSelectedItem(int position) {
		al.remove(position);
	}

	@Override
	public void putSelectedItem(int position, long id) {
		al.put(position, id);
	}

	@Override
	public FragmentActivity getAct() {
		return activity;
	}

	@Override
	public ActionMode getActMode() {
		return mode;
	}

	@Override
	public void setActMode(ActionMode am) {
		mode = am;
	}

	@Override
	public void adapterStartActionMode(ListMailsMultiChoice lmMultiChoice) {
		setActMode(LvMail.startActionMode(lmMultiChoice));
	}

	@Override
	public CacheData getCache() {
		return mOnListFrag.getCache();
	}

	@Override
	public void downloadMail(ArrayList<String> alNeedChangeBoxFullName) {
		doDownloadMail(alNeedChangeBoxFullName);
	}

	@Override
	public long getBoxTotalNum() {
		return mOnListFrag.getBoxTotalNum();
	}

	/**
	 * A new dialog is made on each call; only the latest one is kept for onPause to dismiss.
	 */
	@Override
	public MulitMailsOperDialog getMulitMailsOperDialog(int type) {

		mMultiMailsOperDialog = MulitMailsOperDialog.newInstance(type);
		return mMultiMailsOperDialog;
	}

	@Override
	public boolean isHideSummary() {
		return bHideSummary;
	}

	@Override
	public TreeMap<Integer, Long> getMultiSelectItem() {
		return al;
	}

	// region ReceiverUpdMailItem
	/**
	 * 透過CacheData，更新ListMailsFragment
	 */
	private class ReceiverUpdMailItem extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			Log.d(TAG, "UpdMailItemReceiver::onReceive");

			MailItem mailItem = (MailItem) intent
					.getSerializableExtra("com.welrevia.appmail.AppMail.CACHE_DATA");
			// A missing position falls back to -1, which never matches a box position taken from
			// real arguments unless none was given there either.
			int nListBoxPos = intent.getIntExtra(ListMailsFragment.ARG_LIST_BOX_POS,
					ListMailsFragment.DEFAULT_LIST_BOX_POS);

			updListMails(mailItem, nListBoxPos);
		}
	}

	private class ReceiverDelMail extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			Log.d(TAG, "ReceiverDelMail::onReceive");

			receiverDelMail(intent);
		}
	}

	private class ReceiverMoveMail extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "ReceiverMoveMail::onReceive");
			receiverMoveMail(intent);
		}
	}

	private class ReceiverDownloadMail extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			Log.d(TAG, "ReceiverDownloadMail::downloadMail");

			ArrayList<String> alNeedChangeBoxFullName = new ArrayList<String>();

			// The download always covers only the box shown now, whatever the broadcast carries.
			alNeedChangeBoxFullName.add(mOnListFrag.getBoxFullName());
			doDownloadMail(alNeedChangeBoxFullName);
		}
	}

	/**
	 * Reloads the list from the local cache when the current box was updated.
	 */
	private class ReceiverUpdListMails extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// getExtras must be non-null. The reload happens only for this box and account and
			// only with no action mode open, so the positions stored in al stay valid.
			String sBoxName = intent.getExtras().getString(
					LoadListMailsService.EXTRAS_NEED_UPD_BOXES_FULL_NAME, "");
			long lMailId = intent.getExtras().getLong(LoadListMailsService.EXTRAS_MAIL_ID, 0);

			Log.d(TAG, "ReceiverUpdListMails::onReceive: sBoxName = " + sBoxName
					+ "; lMailId = " + lMailId);

			if (sBoxName.equals(mOnListFrag.getBoxFullName())
					&& lMailId == mOnListFrag.getMailId() && null == mode) {

				ArrayList<MailItem> alMailItem = getLocalMailInfo();
				if (null == alMailItem) {
					Log.w(TAG, "no SD card::null == alMailItem");
					return;
				}

				// The cached list is pushed into the adapter only while the fragment is paused.
				if (bInBackground) {
					addItems(alMailItem);
					adapter.notifyDataSetChanged();
				}

				// For the unread virtual box, the host also compares its unread count with the
				// cached list's size.
				if (sBoxName.equals(".Unread")) {
					mOnListFrag.cmpUnreadTotalNUM(alMailItem.size());
				}
			}
		}
	}

	private class ReceiverAddListMails extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// The new mail is appended at the end and the list redrawn, with no box-position
			// check.
			MailItem mailItem = (MailItem) intent.getExtras().getSerializable(
					AppMail.EXTRA_ADD_MAILITEM);
			adapter.add(mailItem);
			adapter.notifyDataSetChanged();
		}
	}
	// endregion ReceiverUpdMailItem
}
