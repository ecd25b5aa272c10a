/*
 * Runs a mail search from a search intent, shows the results in a ListMailsFragment and serves as
 * that fragment's host callbacks. onCreate records the query as a recent suggestion, prepares a
 * CacheData holding the search word and box lists, then places the fragment in content_frame. The
 * fragment later calls pullToRefreshDoInBackground to fetch matching mails from the server, and
 * onListFragItemClick to open one in AppMail with the cache attached. Box-specific callbacks are
 * empty or return neutral values.
 */
package com.welrevia.appmail.activity;

import android.app.ActionBar;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.MenuItem;

import com.welrevia.appmail.Box;
import com.welrevia.appmail.BoxesData;
import com.welrevia.appmail.CacheData;
import com.welrevia.appmail.CacheListBoxes;
import com.welrevia.appmail.MailItem;
import com.welrevia.appmail.R;
import com.welrevia.appmail.asyncTask.PullToRefreshData;
import com.welrevia.appmail.asyncTask.PullToRefreshDataTask;
import com.welrevia.appmail.fragments.ListMailsFragment;
import com.welrevia.appmail.provider.SearchSuggestionProvider;
import com.welrevia.appmail.utl.CmdOper;
import com.welrevia.appmail.utl.Config;
import com.welrevia.appmail.utl.Utility;
import com.belrodor.api.shared.ClientSearchTerm;
import com.belrodor.api.shared.MailInfo;
import com.belrodor.api.shared.MailList;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * This activity displays search result in an action bar.
 */
public class SearchListMailsResult extends FragmentActivity implements ListMailsFragment.OnListMailsFragment
{
	/// TAG for this Activity
	private static final String TAG = "SearchListMailsResult";
	/// ListMailsFragment Fragment
	ListMailsFragment LvFrag ;
	/// Cache資料Util
	private CacheData cache;
	/// Mail列表資訊
	List<MailInfo> mailsList;
	public TreeMap<Integer, Long> al = new TreeMap<>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_list_mails);

		// get the action bar
		ActionBar actionBar = getActionBar();
		// Enabling Up / Back navigation
		actionBar.setDisplayHomeAsUpEnabled(true);

		final Intent queryIntent = getIntent();
		final String queryAction = queryIntent.getAction();
		// Only a search intent loads results; any other action leaves the screen without a
		// fragment.
		if (Intent.ACTION_SEARCH.equals(queryAction))
		{
			final String query = queryIntent.getStringExtra(SearchManager.QUERY);
			doSearchQuery(queryIntent, query);

			// Show the search word in the title
			actionBar.setTitle(getString(android.R.string.search_go)+": "+query);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
		{
            case android.R.id.home:
				finish();
			return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		Log.i(TAG, "onSaveInstanceState");

		super.onSaveInstanceState(outState);
		if( LvFrag != null )
		{	// be ready for getting Fragment
			// Stores the fragment reference so onRestoreInstanceState can recover it under the
			// same key.
			getSupportFragmentManager().putFragment(outState,ListMailsFragment.FragMang_LvFrag_search, LvFrag);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		Log.i(TAG, "onRestoreInstanceState");

		super.onRestoreInstanceState(savedInstanceState);
		// onCreate's search has already replaced the saved fragment with its own
		if( LvFrag == null )
			LvFrag = (ListMailsFragment) getSupportFragmentManager().getFragment(savedInstanceState,ListMailsFragment.FragMang_LvFrag_search);
	}

	/**
	 * 執行搜尋：記錄搜尋建議並顯示搜尋結果列表
	 * @param queryIntent - 搜尋 Intent 物件
	 * @param searchWord - 搜尋字串
	 */
	private void doSearchQuery(Intent queryIntent, String searchWord)
	{
		// The query is read again from the intent extra onCreate passed in as searchWord, and this
		// copy is saved as a suggestion.
		String keyWords = queryIntent.getStringExtra(SearchManager.QUERY);

		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
				"com.welrevia.appmail.provider.SearchSuggestionProvider", SearchSuggestionProvider.DATABASE_MODE_QUERIES);
		suggestions.saveRecentQuery(keyWords, null);
		Bundle args = new Bundle();
		// Tells the fragment it shows search results rather than a mailbox position.
		args.putInt(ListMailsFragment.ARG_LIST_BOX_POS, ListMailsFragment.SEARCH_LIST_BOX_POS);
		// set CacheData and Box
		Config config = new Config( this );
		cache = new CacheData( config ,this);
		// An empty box name stands for the search, and isSameBox compares against it.
		cache.box.BOXES = "";
		cache.setSearchWord(searchWord);

		CacheListBoxes _cacheListBoxes = new CacheListBoxes(this, cache.lMailId);

		BoxesData data = _cacheListBoxes.getBoxesData();

		// Without box data the results cannot be shown, so the activity closes before any fragment
		// is attached.
		if( data == null )
		{
			finish();
			return;
		}
		cache._alBoxes = data._alBoxes;
		cache._vBox = data._vBox;

		// in-line new ListMailsFragment
		LvFrag = new ListMailsFragment();
		// in-line setArguments
		LvFrag.setArguments(args);

		FragmentManager fm = getSupportFragmentManager();
		fm
			.beginTransaction()
			.replace(R.id.content_frame, LvFrag)
			.commit();
	}

	public void onListFragDestroy()
	{
		// LvFrag is set here once a search has run; the fragment's contextual action mode is
		// closed if open.
		if(LvFrag.mode!=null)
		{
			LvFrag.mode.finish();
		}
	}

	public void listFragUpdListBoxes(ArrayList<Box> alBoxes)
	{
	}

	public long getUnreadTotalInTree()
	{
		// Always reports 0 unread for search results.
		long lUnreadTotal = 0;
		return lUnreadTotal;
	}

	public void cmpUnreadTotalNUM(int pos)
	{
	}

	@Override
	public void updUnreadTotalNum(int num , String BoxesString,String boxName)
	{
	}

	/**
	 * @param total - 總共有*位郵件
	 * @brief 設定 ActionBar 的郵件總數副標題
	 */
	private void setActionBar_TotalNum(long total)
	{
		getActionBar().setSubtitle(getString(R.string.total_mails, total));
	}

	@Override
	public CacheData getCache()
	{
		return cache;
	}

	@Override
	public String getBoxFullName()
	{
		return "";
	}

	@Override
	public PullToRefreshData pullToRefreshDoInBackground(boolean isClickRefresh)
	{
		Log.d( TAG, "use server listMails" );
		String key = getKey();
		Log.d( TAG, "pullToRefreshDoInBackground::cache.getSearchWord() = "+cache.getSearchWord());
		// A normal search covers all boxes but skips summaries and trash; an advanced search
		// includes both.
		ClientSearchTerm cst = new ClientSearchTerm();
		cst.setSearchValue(cache.getSearchWord());
		cst.setIncludeSummary(cache.isAdvancedSearch());
		cst.setSearchAll(true);
		cst.setExcludeTrash(cache.isAdvancedSearch() ? false : true);
		// Asks the server for matching mails, capped by the configured load count.
		MailList mailListTmp = CmdOper.getMailList(key, "", cst, 0,
				new Config(SearchListMailsResult.this).getLoadMailNum());
		PullToRefreshData ptrData = new PullToRefreshData();
		// A failed request or a missing data list returns a result whose fields were never filled
		// in.
		if(mailListTmp == null)
			return ptrData;
		mailsList = mailListTmp.getData();
		if(mailsList == null)
			return ptrData;
		// The box counters are rewritten for the search, taking the total from the server's row
		// count and setting unread to 0.
		this.cache.box.NUM_TOTAL = mailListTmp.getTotalRows();
		this.cache.box.NUM_UNREAD = 0;

		ptrData.loadType = PullToRefreshDataTask.LoadType.NormalBox;
		ptrData.fullMailList = mailListTmp;
		return ptrData;
	}

	@Override
	public FragmentActivity getActivity()
	{
		return this;
	}

	@Override
	public void doSaveListMails(ArrayList<MailItem> al)
	{
		// do nothing
	}

	@Override
	public boolean isSameBox(String encodedBoxFullName) {

		// Matches only the empty name set in doSearchQuery, which getBoxFullName also returns.
		return cache.box.BOXES.equals(encodedBoxFullName);
	}

	@Override
	public long getBoxTotalNum()
	{
		return cache.box.NUM_TOTAL;
	}

	@Override
	public void onListFragItemClick(MailItem mail, int iChecked, int iLoadedNum ,ArrayList<MailItem> alMails)
	{
		Intent intent = new Intent(this, AppMail.class);

		// AppMail gets the list position and the cache. The cache carries the tapped mail with
		// nPos one less than iChecked (iChecked 1 gives nPos 0), the loaded count and the current
		// mail list.
		intent.putExtra(ListMailsFragment.ARG_LIST_BOX_POS, LvFrag.nInListBoxPos);

		// update mail nPos.
		mail.nPos = iChecked-1;
		Log.d("SearchListMailsResult", "position = "+ iChecked + "; mail.nPos = "+mail.nPos +"; mail.UID = "+mail.UID);
		cache.mailItem = mail;
		cache.box.NUM_LOAD = iLoadedNum;
		cache._alMailInfo = alMails;
		intent.putExtra(
				CacheData.EXTRA_CACHE_DATA,
				cache);

		startActivity(intent);
	}

	@Override
	public long getMailId()
	{
		return cache.lMailId;
	}

	@Override
	public void onListFragCreateView(int nLoadMailNum)
	{
	}

	@Override
	public String getKey()
	{
		// Read from Config on every call, defaulting to an empty string.
		Config config = new Config(this);
		return config.get(Config.Type.KEY, "");
	}

	@Override
	public ArrayList<MailItem> getLocalMailInfo() {
		// this not need in search activity, so, do nothing
		return null;
	}

	@Override
	public CharSequence getUpdTimeStamp() {
		// Stamps the list with the current time, not a stored update time.
		Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());
		return getString(R.string.lastUpdTime,
				Utility.getSimpleDate(currentTimestamp));
	}

	@Override
	public Drawable getClickedDrawable() {
		return getResources().getDrawable(R.drawable.list_mails_item_bg_clicked);
	}
}
