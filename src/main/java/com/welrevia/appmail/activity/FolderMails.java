package com.welrevia.appmail.activity;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welrevia.ListView_tree.InMemoryTreeStateManager;
import com.welrevia.ListView_tree.TreeNodeInfo;
import com.welrevia.ListView_tree_demo.SimpleStandardAdapter;
import com.welrevia.appmail.Box;
import com.welrevia.appmail.BoxesData;
import com.welrevia.appmail.CacheData;
import com.welrevia.appmail.CacheListBoxes;
import com.welrevia.appmail.CacheListMails;
import com.welrevia.appmail.FolderNumData;
import com.welrevia.appmail.ListBoxes;
import com.welrevia.appmail.MailItem;
import com.welrevia.appmail.R;
import com.welrevia.appmail.asyncTask.PullToRefreshData;
import com.welrevia.appmail.asyncTask.PullToRefreshDataTask;
import com.welrevia.appmail.fragments.ListMailsFragment;
import com.welrevia.appmail.service.LoadListBoxesService;
import com.welrevia.appmail.service.ReloadService;
import com.welrevia.appmail.utl.BroadcastComm;
import com.welrevia.appmail.utl.CmdOper;
import com.welrevia.appmail.utl.Config;
import com.welrevia.appmail.utl.NotifyComm;
import com.welrevia.appmail.utl.Utility;
import com.belrodor.api.shared.MailFolder;
import com.belrodor.api.shared.MailList;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Main screen: the folder tree with counts (in a drawer) and the mail list of the chosen box.
 */
public class FolderMails extends FragmentActivity implements ListMailsFragment.OnListMailsFragment,
		SimpleStandardAdapter.OnTreeViewListener
{
	private static final String TAG = "FolderMails";
	/// Saved-state key of the open box's full name
	private static final String STATE_BOX = "FolderMails_box";

	/// ListMailsFragment of the open box
	ListMailsFragment LvFrag;
	/// Cache資料Util; box is the open box, the same object as in _alBoxes
	private CacheData cache;
	private BoxesData boxesData;
	private DrawerLayout mDrawerLayout;
	private ListView lvTree;
	private final InMemoryTreeStateManager<Long> treeStateManager = new InMemoryTreeStateManager<Long>();
	private SimpleStandardAdapter treeAdapter;
	private String sKey = null;
	private long lKeyKeepTimestamp = 0;
	/// set on Log out: LoginMail may delete the account, so the list is not saved afterwards
	private boolean bLogout = false;
	private ReceiverUpdTree receiverUpdTree = new ReceiverUpdTree();
	private ReceiverUpdBoxNumOffset receiverUpdBoxNumOffset = new ReceiverUpdBoxNumOffset();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_folder_mails);
		// Home opens and closes the folder drawer
		getActionBar().setDisplayHomeAsUpEnabled(true);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		lvTree = (ListView) findViewById(R.id.tree_boxes);
		lvTree.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// the item id is the tree node id, i.e. the box index
				treeAdapter.handleItemClick(view, id, (int) id);
			}
		});

		cache = new CacheData(new Config(this), this);
		registerReceiver(receiverUpdTree,
				new IntentFilter(BroadcastComm.BROADCAST_ACTION_FolderMails_UPD_TREE));
		registerReceiver(receiverUpdBoxNumOffset,
				new IntentFilter(BroadcastComm.BROADCAST_ACTION_FolderMails_UPD_BOX_NUM_OFFSET));

		String sBox;
		if (savedInstanceState != null)
		{
			LvFrag = (ListMailsFragment) getSupportFragmentManager().getFragment(savedInstanceState,
					ListMailsFragment.FragMang_LvFrag);
			sBox = savedInstanceState.getString(STATE_BOX);
			// the restored list belongs to this box
			cache.box.BOXES = sBox;
		}
		else
		{
			// INBOX, .Unread or INBOX.Sent from a notification or the widget
			sBox = getIntent().getStringExtra(CacheData.NOTIFYING_FOLDER);
		}

		BoxesData data = new CacheListBoxes(this, cache.lMailId).getBoxesData();
		if (null == data)
		{
			// first login: the boxes come from the server
			new LoadBoxesTask(sBox).executeOnExecutor(Utility.getExecutor());
		}
		else
		{
			setBoxes(data);
			openBox(sBox);
		}
	}

	@Override
	protected void onDestroy()
	{
		unregisterReceiver(receiverUpdTree);
		unregisterReceiver(receiverUpdBoxNumOffset);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (LvFrag != null)
		{
			getSupportFragmentManager().putFragment(outState, ListMailsFragment.FragMang_LvFrag, LvFrag);
		}
		outState.putString(STATE_BOX, cache.box.BOXES);
	}

	@Override
	public void onBackPressed()
	{
		if (mDrawerLayout.isDrawerOpen(lvTree))
		{
			mDrawerLayout.closeDrawer(lvTree);
		}
		else
		{
			// LoginMail below shows nothing while logged in, so Back leaves the app
			moveTaskToBack(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.folder_mails, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				if (mDrawerLayout.isDrawerOpen(lvTree))
					mDrawerLayout.closeDrawer(lvTree);
				else
					mDrawerLayout.openDrawer(lvTree);
				return true;
			case R.id.menu_write:
				startWriteMail(CacheData.TypeFlag.WRITE);
				return true;
			case R.id.menu_search:
				// SearchListMailsResult receives the query as ACTION_SEARCH
				onSearchRequested();
				return true;
			case R.id.menu_calendar:
				startActivity(new Intent(this, CalendarView.class).putExtra("lMailId", cache.lMailId));
				return true;
			case R.id.menu_bulletin:
				startActivity(new Intent(this, BulletinBoard.class).putExtra("lMailId", cache.lMailId));
				return true;
			case R.id.menu_setting:
				startActivity(new Intent(this, SetupOption.class));
				return true;
			case R.id.menu_reload:
				startService(new Intent(this, ReloadService.class).putExtra(NotifyComm.EXTRAS_lMailId, cache.lMailId));
				return true;
			case R.id.menu_logout:
				bLogout = true;
				Intent intent = new Intent(this, LoginMail.class);
				intent.putExtra(LoginMail.LOGOUT, true);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void startWriteMail(int nFlag)
	{
		Intent intent = new Intent(this, WriteMail.class);
		intent.putExtra(CacheData.EXTRA_FLAG, nFlag);
		intent.putExtra(CacheData.EXTRA_CACHE_DATA, cache);
		startActivity(intent);
	}

	/**
	 * Sum of the unread counts of the real boxes (the trash counts 0), i.e. the count of .Unread.
	 */
	public static long getUnreadTotalNum(ArrayList<Box> alBoxes)
	{
		long lUnreadTotal = 0;
		for (Box box : alBoxes)
		{
			if (!ListBoxes.boxStarPath.equals(box.BOXES) && !ListBoxes.boxUnreadPath.equals(box.BOXES))
				lUnreadTotal += box.NUM_UNREAD;
		}
		return lUnreadTotal;
	}

	/**
	 * Shows the boxes as the tree; node id i is the box at index i of _alBoxes.
	 */
	private void setBoxes(BoxesData data)
	{
		boxesData = data;
		cache._alBoxes = data._alBoxes;
		cache._vBox = data._vBox;

		treeStateManager.clear();
		for (int i = 0; i < data._alBoxes.size(); ++i)
		{
			treeStateManager.sequentiallyAddNextNode((long) i, data._BOXES_LEVEL.get(i));
		}
		// Rows are typed by level, and _LEVEL_NUMBER is 0 when no box is nested.
		treeAdapter = new SimpleStandardAdapter(this, new HashSet<Long>(), treeStateManager,
				Math.max(1, data._LEVEL_NUMBER));
		lvTree.setAdapter(treeAdapter);
	}

	private int findBox(String sBoxFullName)
	{
		for (int i = 0; i < cache._alBoxes.size(); ++i)
		{
			if (cache._alBoxes.get(i).BOXES.equals(sBoxFullName))
				return i;
		}
		return -1;
	}

	/**
	 * Makes the named box the open one, keeping the list already shown for it; a box that is
	 * not found opens the first box.
	 */
	private void openBox(String sBoxFullName)
	{
		int nPos = findBox(sBoxFullName);
		if (null != LvFrag && nPos >= 0 && sBoxFullName.equals(cache.box.BOXES))
			setCurrentBox(nPos);
		else
			showBox(Math.max(0, nPos));
	}

	private void setCurrentBox(int nPos)
	{
		cache.box = cache._alBoxes.get(nPos);
		// ListMailsFragment tells the virtual boxes by this index
		cache.box.nPos = nPos;
		updTree();
	}

	/**
	 * Shows a new list for the box at nPos.
	 */
	private void showBox(int nPos)
	{
		FragmentManager fm = getSupportFragmentManager();
		// The old list saves itself when it stops, under the open box's name, so it goes first.
		if (null != LvFrag)
		{
			fm.beginTransaction().remove(LvFrag).commitNowAllowingStateLoss();
		}
		setCurrentBox(nPos);

		Bundle args = new Bundle();
		args.putInt(ListMailsFragment.ARG_LIST_BOX_POS, nPos);
		LvFrag = new ListMailsFragment();
		LvFrag.setArguments(args);
		fm.beginTransaction().replace(R.id.content_frame, LvFrag).commitAllowingStateLoss();
	}

	private void updTree()
	{
		treeAdapter.notifyDataSetChanged();
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(Utility.getBoxName(this, cache.box.BOXES));
		actionBar.setSubtitle(getString(R.string.total_mails, cache.box.NUM_TOTAL));
	}

	private void saveBoxes()
	{
		new CacheListBoxes(this, cache.lMailId).saveAsyncTask(boxesData);
	}

	@Override
	public void onTreeItemChange(TextView descriptionView, TextView mailSumView,
			TreeNodeInfo<Long> treeNodeInfo)
	{
		Box box = cache._alBoxes.get(treeNodeInfo.getId().intValue());
		descriptionView.setText(Utility.getBoxName(this, box.BOXES));
		descriptionView.setTypeface(null, (box == cache.box) ? Typeface.BOLD : Typeface.NORMAL);

		// starred and draft boxes count all their mails, the others their unread mails
		long lNum = (Utility.isStarDir(box.BOXES) || Utility.isDraftDirs(box.BOXES))
				? box.NUM_TOTAL : box.NUM_UNREAD;
		mailSumView.setText(String.valueOf(lNum));
		mailSumView.setVisibility(lNum > 0 ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void onTreeViewSelected(int treeNodeId)
	{
		if (null == LvFrag || treeNodeId != cache.box.nPos)
		{
			showBox(treeNodeId);
		}
		mDrawerLayout.closeDrawer(lvTree);
	}

	@Override
	public FragmentActivity getActivity()
	{
		return this;
	}

	@Override
	public void onListFragDestroy()
	{
		// Ends the fragment's action mode so it does not outlive the list.
		if (LvFrag.mode != null)
		{
			LvFrag.mode.finish();
		}
	}

	@Override
	public void onListFragCreateView(int pos)
	{
		updTree();
	}

	@Override
	public void onListFragItemClick(MailItem mail, int iChecked, int iLoadedNum, ArrayList<MailItem> alMails)
	{
		// position 0 is the refresh header
		mail.nPos = iChecked - 1;
		cache.mailItem = mail;
		cache.box.NUM_LOAD = iLoadedNum;
		cache._alMailInfo = alMails;

		// a draft opens in the editor
		if (Utility.isDraftDirs(cache.box.BOXES))
		{
			startWriteMail(CacheData.TypeFlag.DRAFTS);
			return;
		}

		Intent intent = new Intent(this, AppMail.class);
		intent.putExtra(ListMailsFragment.ARG_LIST_BOX_POS, LvFrag.nInListBoxPos);
		intent.putExtra(CacheData.EXTRA_CACHE_DATA, cache);
		startActivity(intent);
	}

	@Override
	public Drawable getClickedDrawable()
	{
		return getResources().getDrawable(R.drawable.list_mails_item_bg_clicked);
	}

	/**
	 * The .Unread list was reloaded from its cache. A list shorter than one load holds every
	 * unread mail, so its size corrects the .Unread count.
	 */
	@Override
	public void cmpUnreadTotalNUM(int sz)
	{
		Box box = cache._alBoxes.get(cache._vBox.boxUnreadIndex);
		if (sz < new Config(this).getLoadMailNum() && box.NUM_UNREAD != sz)
		{
			box.NUM_TOTAL = sz;
			box.NUM_UNREAD = sz;
			saveBoxes();
			updTree();
		}
	}

	/**
	 * Runs on a worker thread after a list came from the server: reloads the folder list, whose
	 * saving refreshes the tree by BROADCAST_UPD_TREE, and the lists of the other changed boxes.
	 */
	@Override
	public void updUnreadTotalNum(int nLoadNum, String sKey, String boxName)
	{
		ArrayList<String> alNeedChangeBox = LoadListBoxesService.updListBoxesTree(this, sKey, cache.lMailId);
		if (null == alNeedChangeBox)
			return;
		alNeedChangeBox.remove(boxName);
		if (alNeedChangeBox.size() > 0)
			Utility.startService_LoadListMails(this, sKey, cache.lMailId, nLoadNum, alNeedChangeBox);
	}

	@Override
	public String getBoxFullName()
	{
		return cache.box.BOXES;
	}

	@Override
	public long getMailId()
	{
		return cache.lMailId;
	}

	@Override
	public long getBoxTotalNum()
	{
		return cache.box.NUM_TOTAL;
	}

	@Override
	public boolean isSameBox(String sBoxName)
	{
		return cache.box.BOXES.equals(sBoxName);
	}

	@Override
	public String getKey()
	{
		// getKey is called from background tasks, so the first login is done under the class lock.
		if (this.sKey == null)
		{
			synchronized (FolderMails.class)
			{
				if (this.sKey == null)
					updKey();
			}
		}
		else if ((Utility.getNowTime() - this.lKeyKeepTimestamp) >= 600000L)
		{
			// Refresh the login key after ten minutes
			updKey();
		}
		return this.sKey;
	}

	private void updKey()
	{
		this.sKey = CmdOper.getLoginKey(new Config(this));
		this.lKeyKeepTimestamp = Utility.getNowTime();
	}

	@Override
	public long getUnreadTotalInTree()
	{
		return cache._alBoxes.get(cache._vBox.boxUnreadIndex).NUM_UNREAD;
	}

	@Override
	public CacheData getCache()
	{
		return cache;
	}

	/**
	 * Takes the totals the list got from the server into the tree. Not saved: the folder list
	 * reload that follows (updUnreadTotalNum) saves newer boxes, which this copy must not overwrite.
	 */
	@Override
	public void listFragUpdListBoxes(ArrayList<Box> alBoxes)
	{
		for (Box updBox : alBoxes)
		{
			int nPos = findBox(updBox.BOXES);
			if (nPos >= 0)
				cache._alBoxes.get(nPos).NUM_TOTAL = updBox.NUM_TOTAL;
		}
		updTree();
	}

	@Override
	public ArrayList<MailItem> getLocalMailInfo()
	{
		return new CacheListMails(this, cache.lMailId, cache.box.BOXES).getMailInfo();
	}

	/**
	 * Runs on a worker thread. The first load shows the cached list when there is one; otherwise
	 * the first mails of the box come from the server.
	 */
	@Override
	public PullToRefreshData pullToRefreshDoInBackground(boolean firstLoad)
	{
		PullToRefreshData ptrData = new PullToRefreshData();
		ptrData.nDefaultLoadMailNum = new Config(this).getLoadMailNum();
		if (firstLoad && null != getLocalMailInfo())
		{
			ptrData.loadType = PullToRefreshDataTask.LoadType.LocalList;
			return ptrData;
		}

		ptrData.sKey = getKey();
		MailList mailList;
		PullToRefreshDataTask.LoadType loadType;
		if (cache._vBox.boxStarIndex == cache.box.nPos)
		{
			mailList = CmdOper.getStarList(ptrData.sKey, 0, ptrData.nDefaultLoadMailNum);
			loadType = PullToRefreshDataTask.LoadType.VirtualBox_star;
		}
		else if (cache._vBox.boxUnreadIndex == cache.box.nPos)
		{
			mailList = CmdOper.getUnreadList(ptrData.sKey, 0, ptrData.nDefaultLoadMailNum);
			loadType = PullToRefreshDataTask.LoadType.VirtualBox_unread;
		}
		else
		{
			mailList = CmdOper.getMailList(ptrData.sKey, cache.box.BOXES, 0, ptrData.nDefaultLoadMailNum);
			loadType = PullToRefreshDataTask.LoadType.NormalBox;
		}
		// With no answer the list stays as it is (noChange).
		if (null == mailList || null == mailList.getData())
			return ptrData;

		cache.box.NUM_TOTAL = mailList.getTotalRows();
		ptrData.loadType = loadType;
		ptrData.fullMailList = mailList;
		return ptrData;
	}

	@Override
	public CharSequence getUpdTimeStamp()
	{
		return getString(R.string.lastUpdTime,
				Utility.getSimpleDate(new Timestamp(System.currentTimeMillis())));
	}

	@Override
	public void doSaveListMails(ArrayList<MailItem> alMailItems)
	{
		if (bLogout)
			return;
		new CacheListMails(this, cache.lMailId, cache.box.BOXES).save(alMailItems, alMailItems.size());
	}

	/**
	 * Loads the boxes from the server and saves them, then shows them.
	 */
	private class LoadBoxesTask extends AsyncTask<Void, Void, BoxesData>
	{
		private final String sBoxFullName;

		LoadBoxesTask(String sBoxFullName)
		{
			this.sBoxFullName = sBoxFullName;
		}

		@Override
		protected BoxesData doInBackground(Void... params)
		{
			String key = getKey();
			ArrayList<MailFolder> folders = CmdOper.getFolders(key);
			if (null == folders)
				return null;
			BoxesData data = ListBoxes.processFolderList(folders, FolderMails.this, key, cache.lMailId);
			new CacheListBoxes(FolderMails.this, cache.lMailId).saveDirect(data);
			return data;
		}

		@Override
		protected void onPostExecute(BoxesData data)
		{
			if (isDestroyed())
				return;
			if (null == data)
			{
				Log.w(TAG, "cannot get the boxes from the server");
				if (CmdOper.isFirstLogin)
					Utility.showToast_FirstLogin(FolderMails.this);
				else
					Utility.showMsg_ConnectFail(FolderMails.this);
				return;
			}
			setBoxes(data);
			openBox(sBoxFullName);
		}
	}

	/**
	 * The box list of an account was saved anew: shows it, keeping the open box.
	 */
	private class ReceiverUpdTree extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getLongExtra(BroadcastComm.EXTRA_MAIL_ID, 0) != cache.lMailId)
				return;
			// a new CacheListBoxes, since one keeps the first data it read
			BoxesData data = new CacheListBoxes(FolderMails.this, cache.lMailId).getBoxesData();
			if (null == data)
				return;
			String sBox = cache.box.BOXES;
			setBoxes(data);
			openBox(sBox);
		}
	}

	/**
	 * Adds the count changes of the user's mail actions (per box full name) to the boxes.
	 */
	private class ReceiverUpdBoxNumOffset extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			@SuppressWarnings("unchecked")
			HashMap<String, FolderNumData> hmOffset = (HashMap<String, FolderNumData>) intent
					.getSerializableExtra(BroadcastComm.EXTRA_BOX_NUM_OFFSET);
			if (null == boxesData || null == hmOffset)
				return;
			for (Box box : boxesData._alBoxes)
			{
				FolderNumData offset = hmOffset.get(box.BOXES);
				if (null == offset)
					continue;
				box.NUM_TOTAL = Math.max(0, box.NUM_TOTAL + offset.NUM_TOTAL);
				box.NUM_UNREAD = Math.max(0, box.NUM_UNREAD + offset.NUM_UNREAD);
			}
			saveBoxes();
			updTree();
		}
	}
}
