/*
 * Base for mail operation dialog fragments: it holds the original and selected folder positions
 * and builds an argument Bundle carrying one int under the num key.
 */
package com.welrevia.appmail.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public abstract class BaseMailOperDialog extends DialogFragment
{
    public static final String ALERT_TAG = "dialog";
    protected static final String ALERT_NUM = "num";

    protected int nOrgFolderPos;
    protected int nSelectedFolderPos;

    protected static Bundle getBundle(int nPos)
    {
        Bundle bundle = new Bundle();
        bundle.putInt(BaseMailOperDialog.ALERT_NUM, nPos);
        return bundle;
    }
}
