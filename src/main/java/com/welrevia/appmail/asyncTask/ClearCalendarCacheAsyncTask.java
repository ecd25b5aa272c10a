/*
 * Clears an account's cached calendars, groups and group sync records on a background thread, then
 * notifies the caller. If a mail id of zero was passed, it is resolved from the account's email
 * before the background step starts.
 */
package com.welrevia.appmail.asyncTask;

import android.os.AsyncTask;

import com.welrevia.appmail.CalendarGroup;
import com.welrevia.appmail.db.SQLiteAccount;
import com.welrevia.appmail.utl.BaseApp;
import com.welrevia.appmail.utl.CmdOper;
import com.welrevia.appmail.utl.Config;

import java.util.Map;

public class ClearCalendarCacheAsyncTask extends AsyncTask<Void, Map<Long, CalendarGroup>, Void> {

    private String TAG = ClearCalendarCacheAsyncTask.class.getSimpleName();
    private Callback callback;
    private Config config;
    private long lMailId;
    private String key;

    public interface Callback {
        void onPostexecute();
    }

    public ClearCalendarCacheAsyncTask(Config cfg, long mailId, Callback callback) {
        this.key = cfg.get(Config.Type.KEY, "");
        this.config = cfg;
        this.lMailId = mailId;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        // A mail id of zero is treated as not supplied, so the id is looked up by the configured
        // email. The finally block closes the database even if that lookup throws.
        if (lMailId == 0) {
            try {
                SQLiteAccount db = BaseApp.getInstance(config.context);
                lMailId = db.getMailId(config.getEmail());
            } finally {
                BaseApp.closeDb();
            }
        }
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        /* refresh the login key, then drop the account's cached calendars and groups */
        if (key != null) {
            key = CmdOper.getLoginKey(config);
            SQLiteAccount db = BaseApp.getInstance(config.context);
            db.deleteUserAllCalendars(lMailId);
            db.deleteUserAllGroups(lMailId);
            db.deleteUserAllGroupsLastSync(lMailId);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // The callback must be non-null. It runs on the main thread after all three deletions have
        // finished.
        callback.onPostexecute();
        super.onPostExecute(aVoid);
    }
}
