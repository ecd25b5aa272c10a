/*
 * Runs a "load more" mail query for a fragment, which does the actual work through OnLoadMoreTask.
 * The fragment passed to the constructor must implement that interface, or the cast throws
 * ClassCastException.
 */
package com.welrevia.appmail.asyncTask;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import com.welrevia.appmail.CacheData;
import com.belrodor.api.shared.MailInfo;

import java.util.List;

public class LoadMoreDataTask extends AsyncTask<CacheData,Void, List<MailInfo>> {

	OnLoadMoreTask mOnLoadMoreTask;
	
	public interface OnLoadMoreTask {
		 List<MailInfo> loadMoreDoInBackground(CacheData cache);
		 void loadMoreOnPostExecute(List<MailInfo> result);
		 void loadMoreOnCancelled();
	}
	
	public LoadMoreDataTask(Fragment fragment) {
		mOnLoadMoreTask = (OnLoadMoreTask) fragment;
	}
	
    @Override
    protected List<MailInfo> doInBackground(CacheData... cache) {
    	// A task cancelled before it starts returns null and skips the query.
    	if (isCancelled())
    		return null;
    	
    	// Only the first CacheData argument is used, so execute must be given at least one.
    	List<MailInfo> items = mOnLoadMoreTask.loadMoreDoInBackground(cache[0]);
    	
    	return items;
    }

    @Override
    protected void onPostExecute(List<MailInfo> result) {
    	// Results of a cancelled task are dropped; the fragment hears about it only through
    	// onCancelled.
    	if (isCancelled())
    		return;
    	
    	mOnLoadMoreTask.loadMoreOnPostExecute(result);
        super.onPostExecute(result);
    }
    
    @Override
	protected void onCancelled() {
    	mOnLoadMoreTask.loadMoreOnCancelled();
	}
}
