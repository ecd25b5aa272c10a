/*
 * Fetches bulletin publish info on a background thread and hands the response, unchanged, to the
 * caller's callback on the UI thread.
 */
package com.welrevia.appmail.asyncTask;

import android.os.AsyncTask;

import com.welrevia.appmail.utl.CmdOper;
import com.welrevia.appmail.utl.Config;
import com.belrodor.api.shared.servlet.GetBulletinPublishInfoResponseObject;

public class LoadBulletinInfoTask extends AsyncTask<Void, Void, GetBulletinPublishInfoResponseObject> {

    private Config config;
    private Callback callback;

    public interface Callback {
        void onPostExecute(GetBulletinPublishInfoResponseObject response);
    }

    public LoadBulletinInfoTask(Config config,
                                     Callback callback) {
        this.callback = callback;
        this.config = config;
    }

    private String getKey(){
        return CmdOper.getLoginKey(config);
    }

    @Override
    protected GetBulletinPublishInfoResponseObject doInBackground(Void... params) {
        // A fresh login key is read from the stored config first, because the bulletin request
        // needs it.
        return CmdOper.getBulletinPublishInfo(getKey());
    }


    @Override
    protected void onPostExecute(GetBulletinPublishInfoResponseObject result) {
        // The callback runs before the base class hook and gets the raw response, which may be
        // whatever the request returned.
        callback.onPostExecute(result);
        super.onPostExecute(result);
    }

}
