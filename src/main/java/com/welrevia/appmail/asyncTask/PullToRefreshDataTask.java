/*
 * Runs a pull-to-refresh mail load, with the work done by a fragment through OnPullToRefreshTask.
 * The fragment must implement that interface or the constructor cast fails. The CacheData given to
 * execute is kept, so the post-execute callback gets both the result and that cache. Cancellation
 * is forwarded to the fragment instead of a result.
 */
package com.welrevia.appmail.asyncTask;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import com.welrevia.appmail.CacheData;

public class PullToRefreshDataTask extends AsyncTask<CacheData,Void, PullToRefreshData> {

	CacheData cache;
	OnPullToRefreshTask mOnPullToRefreshTask;
	/**
	 * Passed through to the fragment, so it can handle the first load differently from later
	 * refreshes.
	 */
	private boolean bFirstLoad = true;
	
	public enum LoadType {
		LocalList,
		VirtualBox_star,
		VirtualBox_unread,
		NormalBox,
		noChange
	}
	
	public interface OnPullToRefreshTask {
		 PullToRefreshData pullToRefreshDoInBackground(CacheData cache, boolean bFirstLoad);
		 void onPullToRefreshProgressUpd();
		 void onPullToRefreshPostExec(PullToRefreshData result,CacheData cacheRet);
		 void onPullToRefreshCancelled();
	}
	
	public PullToRefreshDataTask(Fragment fragment, boolean bFirstLoad) {
		mOnPullToRefreshTask = (OnPullToRefreshTask) fragment;
		this.bFirstLoad = bFirstLoad;
	}
	
    @Override
    protected PullToRefreshData doInBackground(CacheData... cache) {
    	PullToRefreshData PTRData = new PullToRefreshData();
    	PTRData.loadType = LoadType.noChange;
		// A task cancelled before it starts returns an empty result with loadType noChange and
		// never calls the fragment.
		if (isCancelled()) return PTRData;
		
		// Stored in a field because onPostExecute runs later on the UI thread and must pass this
		// same cache back.
		this.cache = cache[0];
		return mOnPullToRefreshTask.pullToRefreshDoInBackground(this.cache, bFirstLoad);
    }

    @Override
    protected void onProgressUpdate(Void... values) {
    	mOnPullToRefreshTask.onPullToRefreshProgressUpd();
    }
    
    @Override
    protected void onPostExecute(PullToRefreshData result) {
    	// A cancelled task delivers no result; onCancelled notifies the fragment instead.
    	if (isCancelled() ) return;
    	
    	mOnPullToRefreshTask.onPullToRefreshPostExec(result,this.cache);
        super.onPostExecute(result);
    }
    
    @Override
	protected void onCancelled() {
    	mOnPullToRefreshTask.onPullToRefreshCancelled();
	}
}
