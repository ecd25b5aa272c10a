/*
 * A ProgressDialog that remembers whether it was cancelled, so the code running alongside it can
 * poll isCanceled().
 */
package com.welrevia.appmail.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

public class DownloadFileProgressDialog extends ProgressDialog {
    private static final String TAG = "DownloadFileProgressDialog";
    private boolean bCancel = false;

    public DownloadFileProgressDialog(Context context) {
        super(context);
    }

    public DownloadFileProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void cancel() {
        Log.i(TAG, "cancel()");
        // The flag is set before super.cancel runs the cancel listeners, and it is never cleared.
        bCancel = true;

        super.cancel();
    }

    public boolean isCanceled() {
        return bCancel;
    }
}
