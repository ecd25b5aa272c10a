/*
 * Keeps one BoxesData in memory for an account id and persists it through PkgIStoreAccListBoxes.
 * getBoxesData loads from the store only while nothing is cached, so later calls return the same
 * object. Both save methods first replace the cached object, then write it either on the calling
 * thread or on Utility's executor.
 */
package com.welrevia.appmail;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.welrevia.appmail.store.PkgIStoreAccListBoxes;
import com.welrevia.appmail.utl.Utility;

//把BoxesData存在約定好的位置

public class CacheListBoxes {
	
    private static final String TAG = "CacheFolderList";
    
    private BoxesData boxesData;
    PkgIStoreAccListBoxes pkgListBoxes;
  
    public	CacheListBoxes(Context context, long lMailId){
    	pkgListBoxes=new PkgIStoreAccListBoxes(context, lMailId);
    	//並沒有存入
    }
    public BoxesData getBoxesData(){
    	//boxesData==null,當App已被回收重新開啟
    	if(boxesData==null){ //若第一次則會進來 App離開後又進來也會
        	boxesData = pkgListBoxes.getBoxesData();
      }   	
    	return boxesData;
    }    
    public void saveAsyncTask(BoxesData boxesData){
    	Log.d(TAG, "save(boxesData)");
    	this.boxesData=boxesData;
    	new SaveBoxes().executeOnExecutor(Utility.getExecutor());//thread pool
    } 
    public void saveDirect(BoxesData boxesData){
		Log.d(TAG, "foldersList save to file!");
		this.boxesData=boxesData;
    	pkgListBoxes.saveBoxesData(this.boxesData);
    }	
    class SaveBoxes extends AsyncTask<Void, Void, Void>{
		@Override
		protected Void doInBackground(Void... params) {
			// Writes whatever is cached when the task runs, so a later saveAsyncTask call made
			// before then changes what gets written.
			saveDirect(boxesData);
			return null;
		}		
    }
}
