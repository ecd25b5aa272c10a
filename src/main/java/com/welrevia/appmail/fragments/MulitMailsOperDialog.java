/*
 * Applies one bulk action to the mails selected in a mail list, shown as a dialog whose host
 * supplies the cache, the adapter rows and the selection through OnMulitMailsOperDialog. Type 2
 * shows the four mark entries. Any other type lists the cache's boxes: picking the current box
 * closes the dialog, picking the star or unread entry marks instead of moving, and any other box
 * moves. mark and move change the adapter rows, queue one command per changed mail through CmdSave
 * and record the box count changes in a FolderNum. done then publishes those counts, ends the
 * selection and downloads the affected boxes.
 */
package com.welrevia.appmail.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.welrevia.appmail.CacheData;
import com.welrevia.appmail.CmdSave;
import com.welrevia.appmail.FolderNum;
import com.welrevia.appmail.ListBoxes;
import com.welrevia.appmail.MailItem;
import com.welrevia.appmail.R;
import com.welrevia.appmail.db._cmdTypeName;
import com.welrevia.appmail.utl.Utility;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Dialog on the mails selected in a mail list. Type 1 moves them to a box the user chooses (the
 * star and unread entries mark them instead); type 2 marks them read, unread, starred or
 * unstarred. The commands are queued for CmdService and the box counts sent to the folder tree.
 */
public class MulitMailsOperDialog extends BaseMailOperDialog
{
    public interface OnMulitMailsOperDialog
    {
        CacheData getCache();

        void finishActMode();

        MailItem getAdapterItem(int position);

        void setAdapterItem(int position, MailItem newitem);

        int getAdapterCount();

        void removeAdapterItem(int position);

        void updAdapter();

        TreeMap<Integer, Long> getSelectedItems();

        void clearSelectedItems();

        void downloadMail(ArrayList<String> boxFullNames);

        long getBoxTotalNum();

        FragmentActivity getAct();
    }

    /** Mark entries of type 2, in list order, and their commands. */
    private static final int MARK_READ = 0;
    private static final int MARK_UNREAD = 1;
    private static final int MARK_STAR = 2;
    /**
     * Indexed by the mark value, so the order must match the mark list: 0 Read, 1 UnRead, 2 Star,
     * 3 UnStar; 3 has no constant and is reached through the default branch of mark.
     */
    private static final String[] MARK_CMDS = { "Read", "UnRead", "Star", "UnStar" };

    private OnMulitMailsOperDialog mOnMulitMailsOperDialog;

    public static MulitMailsOperDialog newInstance(int type)
    {
        MulitMailsOperDialog dialog = new MulitMailsOperDialog();
        dialog.setArguments(getBundle(type));
        return dialog;
    }

    /**
     * Must be called before the dialog is created, since onCreateDialog and every action read the
     * host through this field.
     */
    public void setView(OnMulitMailsOperDialog onMulitMailsOperDialog)
    {
        mOnMulitMailsOperDialog = onMulitMailsOperDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final CacheData cache = mOnMulitMailsOperDialog.getCache();

        if (2 == getArguments().getInt(ALERT_NUM))
        {
            String[] asMarks = { getString(R.string.mark_as_read), getString(R.string.mark_as_unread),
                    getString(R.string.mark_as_star), getString(R.string.mark_as_unstar) };
            return builder.setTitle(R.string.title_mark_as)
                    .setItems(asMarks, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            FolderNum folderNum = new FolderNum();
                            // The clicked index is used directly as the mark value, so the entry
                            // order above must follow MARK_CMDS.
                            mark(which, folderNum);
                            done(folderNum, null);
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, null).create();
        }

        int nSize = cache._alBoxes.size();
        final String[] asAlBoxes = new String[nSize];
        // Stays -1 when the current box is not among the listed boxes; then no entry is checked
        // and no choice takes the close-only branch.
        nOrgFolderPos = -1;
        for (int i = 0; i < nSize; ++i)
        {
            String sBox = cache._alBoxes.get(i).BOXES;
            if (sBox.equals(cache.box.BOXES))
                nOrgFolderPos = i;
            asAlBoxes[i] = Utility.getFullBoxName(getActivity(), sBox);
        }

        return builder.setTitle(R.string.title_move_to)
                .setSingleChoiceItems(asAlBoxes, nOrgFolderPos, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        nSelectedFolderPos = which;
                        FolderNum folderNum = new FolderNum();
                        // Picking the box the list already shows changes nothing and only closes
                        // the dialog.
                        if (which == nOrgFolderPos)
                        {
                            dismiss();
                        }
                        else if (which == cache._vBox.boxStarIndex)
                        {
                            // The star entry stars the mails, and the unread entry below marks
                            // them unread, instead of moving them; done then gets no target box.
                            mark(MARK_STAR, folderNum);
                            done(folderNum, null);
                        }
                        else if (which == cache._vBox.boxUnreadIndex)
                        {
                            mark(MARK_UNREAD, folderNum);
                            done(folderNum, null);
                        }
                        else
                        {
                            // Any other entry is a real move; the target is also passed to done so
                            // that box is downloaded too.
                            String sToBox = cache._alBoxes.get(which).BOXES;
                            move(sToBox, folderNum);
                            done(folderNum, sToBox);
                        }
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null).create();
    }

    /**
     * Marks each selected mail that is not in that state yet.
     */
    private void mark(int nMark, FolderNum folderNum)
    {
        CacheData cache = mOnMulitMailsOperDialog.getCache();
        CmdSave cmdSave = new CmdSave(mOnMulitMailsOperDialog.getAct(), cache.lMailId);
        String sBox = cache.box.BOXES;

        // Goes through the selection in ascending position order; each key is an adapter position,
        // and each value is passed on to the queued command for that mail.
        for (Map.Entry<Integer, Long> entry : mOnMulitMailsOperDialog.getSelectedItems().entrySet())
        {
            int nPos = entry.getKey();
            MailItem mailItem = mOnMulitMailsOperDialog.getAdapterItem(nPos);
            switch (nMark)
            {
                case MARK_READ:
                    // A mail already in the target state is skipped, so it queues no command and
                    // changes no count.
                    if (mailItem.isRead())
                        continue;
                    mailItem.setRead();
                    folderNum.setRead(sBox, mailItem.FOLDER);
                    break;
                case MARK_UNREAD:
                    if (!mailItem.isRead())
                        continue;
                    mailItem.setUnread();
                    // Unlike the other marks, unread is recorded in FolderNum as a move into
                    // ListBoxes.boxUnreadPath.
                    folderNum.move(sBox, mailItem.FOLDER, ListBoxes.boxUnreadPath, true);
                    break;
                case MARK_STAR:
                    if (mailItem.isStar())
                        continue;
                    mailItem.setStar();
                    folderNum.setStar(sBox);
                    break;
                default:
                    if (!mailItem.isStar())
                        continue;
                    mailItem.setUnStar();
                    folderNum.setUnStar(sBox);
                    break;
            }
            cmdSave.saveCmdInfoData(MARK_CMDS[nMark], mailItem.FOLDER, entry.getValue(),
                    mailItem.DATE_RAW);
            // The changed item is written back to its row; the list itself is redrawn later in
            // done through updAdapter.
            mOnMulitMailsOperDialog.setAdapterItem(nPos, mailItem);
        }
    }

    /**
     * Moves the selected mails, from the last position down so that removing a row leaves the
     * positions still to do unchanged. Mails already in sToBox are counted as failed.
     */
    private void move(String sToBox, FolderNum folderNum)
    {
        CacheData cache = mOnMulitMailsOperDialog.getCache();
        CmdSave cmdSave = new CmdSave(mOnMulitMailsOperDialog.getAct(), cache.lMailId);
        int nMoved = 0;
        int nFailed = 0;

        // Example: with positions 2 and 5 selected, 5 is removed first and 2 is still at 2; in
        // ascending order, removing 2 would shift the other mail to 4.
        for (Map.Entry<Integer, Long> entry : mOnMulitMailsOperDialog.getSelectedItems()
                .descendingMap().entrySet())
        {
            int nPos = entry.getKey();
            MailItem mailItem = mOnMulitMailsOperDialog.getAdapterItem(nPos);
            // A mail whose own folder is already the target queues no command and stays in the
            // list.
            if (sToBox.equals(mailItem.FOLDER))
            {
                nFailed++;
                continue;
            }
            cmdSave.saveCmdInfoData(_cmdTypeName.MOVE, mailItem.FOLDER, entry.getValue(), sToBox,
                    mailItem.DATE_RAW);
            // The count change takes the shown box, the mail's own folder, the target and the
            // mail's read state.
            folderNum.move(cache.box.BOXES, mailItem.FOLDER, sToBox, mailItem.isRead());
            mOnMulitMailsOperDialog.removeAdapterItem(nPos);
            nMoved++;
        }

        Utility.showRsMsg(mOnMulitMailsOperDialog.getAct(), nMoved, nFailed,
                R.string.msg_moved_multi_notice, R.string.msg_moved_multi_fail);
    }

    /**
     * Sends the count changes to the folder tree, ends the selection and pre-downloads the
     * changed boxes.
     */
    private void done(FolderNum folderNum, String sToBox)
    {
        ArrayList<String> alBoxes = new ArrayList<String>();
        // The shown box is always downloaded again; the target box only after a move, since marks
        // pass null.
        alBoxes.add(mOnMulitMailsOperDialog.getCache().box.BOXES);
        if (null != sToBox)
            alBoxes.add(sToBox);

        // Counts are published before the adapter refresh and before the selection ends; the
        // dialog closes last.
        Utility.updListBoxesOffset(folderNum.getResult(), mOnMulitMailsOperDialog.getAct());
        mOnMulitMailsOperDialog.updAdapter();
        mOnMulitMailsOperDialog.clearSelectedItems();
        mOnMulitMailsOperDialog.finishActMode();
        mOnMulitMailsOperDialog.downloadMail(alBoxes);
        dismiss();
    }
}
