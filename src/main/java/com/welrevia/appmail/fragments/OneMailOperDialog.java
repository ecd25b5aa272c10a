/*
 * Builds one of two alert dialogs for the current mail from the int that newInstance stores under
 * ALERT_NUM. Value 4 gives an OK/Cancel confirmation whose message is the mail's subject. Any
 * other value gives a single-choice list of boxes. The dialog gets everything it needs from the
 * host through OnOneMailOperListener: the box list, the subject and the actions. onAttach takes
 * that listener from the context, so the host must implement it before the dialog is shown.
 */
package com.welrevia.appmail.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.welrevia.appmail.ListBoxes;
import com.welrevia.appmail.R;
import com.welrevia.appmail.utl.Utility;

/**
 * Dialog on the mail shown in AppMail. Flag 3 moves the mail to a box the user chooses (the star
 * and unread entries mark it instead); flag 4 confirms a permanent delete in trash.
 */
public class OneMailOperDialog extends BaseMailOperDialog
{
    /**
     * The boxes offered for a move, in the order of the cache's box list, and the index of the
     * mail's folder (-1 when not found).
     */
    public static class FolderData
    {
        public int nSelectId = -1;
        public String[] asAlBoxes;
    }

    public interface OnOneMailOperListener
    {
        FolderData getAllBoxes();

        boolean onClick_moveToFolder_one(int nPos, String[] asAlBoxes);

        String getSubject();

        void onClick_deleteMailAuto_one();

        void onActFinish();
    }

    private OnOneMailOperListener mListener;

    public static OneMailOperDialog newInstance(int nFlag)
    {
        OneMailOperDialog dialog = new OneMailOperDialog();
        dialog.setArguments(getBundle(nFlag));
        return dialog;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The cast throws ClassCastException when the host does not implement
        // OnOneMailOperListener, and onCreateDialog uses mListener without a check.
        mListener = (OnOneMailOperListener) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Only 4 is tested, so every other value, not just 3, falls through to the move list.
        if (4 == getArguments().getInt(ALERT_NUM))
        {
            return builder.setTitle(R.string.title_delete_forever)
                    .setMessage(mListener.getSubject())
                    .setNegativeButton(R.string.btn_cancel, null)
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            mListener.onClick_deleteMailAuto_one();
                        }
                    }).create();
        }

        final FolderData folderData = mListener.getAllBoxes();
        // Kept in nOrgFolderPos so the click handler can tell a tap on the mail's current box;
        // with -1 no item starts checked.
        nOrgFolderPos = folderData.nSelectId;
        final String sStar = Utility.getFullBoxName(getActivity(), ListBoxes.boxStarPath);
        final String sUnread = Utility.getFullBoxName(getActivity(), ListBoxes.boxUnreadPath);

        return builder.setTitle(R.string.title_move_to)
                .setSingleChoiceItems(folderData.asAlBoxes, nOrgFolderPos,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Stored before dismiss, so the value is set even when the tap
                                // changes nothing.
                                nSelectedFolderPos = which;
                                dismiss();
                                if (which == nOrgFolderPos)
                                    return;
                                // Starring or marking unread keeps the mail in the list, so only
                                // a real move closes it.
                                String sBox = folderData.asAlBoxes[which];
                                boolean bMark = sBox.equals(sStar) || sBox.equals(sUnread);
                                // Example: boxes [INBOX, star, Work] with the mail in INBOX
                                // (position 0). Tapping 1 calls the listener but never finishes
                                // the activity, because bMark is true. Tapping 2 finishes it only
                                // when the listener returns true.
                                if (mListener.onClick_moveToFolder_one(which, folderData.asAlBoxes)
                                        && !bMark)
                                    mListener.onActFinish();
                            }
                        })
                .setNegativeButton(R.string.btn_cancel, null).create();
    }
}
