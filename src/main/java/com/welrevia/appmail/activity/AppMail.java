/*
 * An activity that shows the mails of one box as swipeable pages and records read, star, move and
 * delete actions on them. onCreate takes the CacheData from the saved state or the launching
 * intent, then LoadPageFragmentTask builds the pager adapter and page-change listener and attaches
 * them. When a page past the loaded list is needed, addNewMailItem appends a placeholder and
 * starts LoadListMailForPageTask. That task fills cache._alMailInfo in chunks from a background
 * thread and reloads the pages kept in queue. Changes are recorded through CmdSave and sent to the
 * list screen as broadcasts; unread resets and folder counts are flushed in onPause, and the
 * download broadcast is sent in onStop.
 */
package com.welrevia.appmail.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.welrevia.appmail.AppMailDelMailOne;
import com.welrevia.appmail.Box;
import com.welrevia.appmail.CacheData;
import com.welrevia.appmail.CmdSave;
import com.welrevia.appmail.FolderNum;
import com.welrevia.appmail.InfoMoveMail;
import com.welrevia.appmail.MailItem;
import com.welrevia.appmail.OnPageFrag;
import com.welrevia.appmail.R;
import com.welrevia.appmail.adapter.ListMailsAdapter;
import com.welrevia.appmail.db._cmdTypeName;
import com.welrevia.appmail.asyncTask.DownloadFile;
import com.welrevia.appmail.dialog.DownloadFileProgressDialog;
import com.welrevia.appmail.fragments.ListMailsFragment;
import com.welrevia.appmail.fragments.OneMailOperDialog;
import com.welrevia.appmail.fragments.ScreenSlidePageFragment;
import com.welrevia.appmail.store.PkgAccBoxMail;
import com.welrevia.appmail.utl.CmdOper;
import com.welrevia.appmail.utl.Config;
import com.welrevia.appmail.utl.Utility;
import com.belrodor.api.shared.MailInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class AppMail extends FragmentActivity implements
        OneMailOperDialog.OnOneMailOperListener, OnPageFrag {

    /**
     * The number of pages (mails) in the current box.
     */
    private static int NUM_PAGES = 0;
    public static final String BROADCAST_MAILS_OBJ = "com.welrevia.appmail.AppMail.BROADCAST_MAILS_OBJ";

    public static final String BROADCAST_DOWNLOAD_MAIL = "com.welrevia.appmail.AppMail.BROADCAST_DOWNLOAD_MAIL";

    public static final String BROADCAST_DELETE_MAIL_ONE = "com.welrevia.appmail.AppMail.BROADCAST_DELETE_MAIL_ONE";

    public static final String BROADCAST_MOVE_MAIL_ONE = "com.welrevia.appmail.AppMail.BROADCAST_MOVE_MAIL_ONE";

    public static final String BROADCAST_ADD_LIST_MAILS = "com.welrevia.appmail.AppMail.BROADCAST_ADD_LIST_MAILS";

    public static final String EXTRA_CACHE_DATA = "com.welrevia.appmail.AppMail.CACHE_DATA";

    public static final String EXTRA_DELETE_MAIL_ONE = "com.welrevia.appmail.AppMail.EXTRA_DELETE_MAIL_ONE";

    public static final String EXTRA_INFO_MOVE_MAIL = "com.welrevia.appmail.AppMail.EXTRA_INFO_MOVE_MAIL";

    public static final String EXTRA_ALMAIL_MAILITEM = "com.welrevia.appmail.AppMail.EXTRA_ALMAIL_MAILITEM";

    public static final String EXTRA_ADD_MAILITEM = "EXTRA_ADD_MAILITEM";

    public static final String ARG_PAGE = "page";

    /**
     * Milliseconds LoadListMailForPageTask sleeps between network checks while offline.
     */
    private static final int CHECK_NEW_LIST_INTERVAL = 2000;

    private static final String TAG = "AppMail";

    /**
     * The pager widget, which handles animation and allows swiping horizontally
     * to access previous and next mails.
     */
    public ViewPager mPager;

    /**
     * Position of the box in the mail list screen, sent with each BROADCAST_MAILS_OBJ so the
     * receiver can match it.
     */
    public int nListBoxPos;

    /**
     * Star state of the page on screen; onCreateOptionsMenu uses it to pick the star icon and
     * title.
     */
    private boolean bStar;
    /**
     * Index of the page on screen, kept by onPageSelected and saved under ARG_PAGE.
     */
    private int nCurrentPage = 0;
    public CacheData cache;
    /**
     * Stays -1 until the activity finishes through a delete or onActFinish; onPause then uses it
     * to shift the positions it reports for later pages down by one.
     */
    private int currentPage = -1;
    /**
     * Positions of pages that were unread when they became a neighbour of the page on screen;
     * onPause records an UN_READ command for each one left here.
     */
    private HashSet<Integer> ssNeedUpdToUnRead = new HashSet<>();

    /**
     * Set when a page is first marked read; onStop then sends one download broadcast, not one per
     * page.
     */
    private boolean bNeedCheckDownloadMail = false;
    private boolean bNeedClearCache = false;
    /**
     * Keyed by the id the page fragment gives when it registers, so a second registration with the
     * same id replaces the first.
     */
    private SparseArray<ScreenSlidePageFragment.ScreenSlidePageFragmentListener> pageSelectChangedListeners = new SparseArray<>();

    /**
     * Collects the folder count changes from read, star, move and delete; onPause passes the
     * collected result to Utility.updListBoxesOffset and clears it.
     */
    private FolderNum folderNum = new FolderNum();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");

        // ActionBar
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_app_mail);

        mPager = (ViewPager) findViewById(R.id.pager);

        this.nListBoxPos = getIntent()
                .getIntExtra(
                        ListMailsFragment.ARG_LIST_BOX_POS,
                        ListMailsFragment.DEFAULT_LIST_BOX_POS);

        // After a restart the cache and page come from the saved bundle, and bStar is read from
        // that mail because it is a plain field and is not saved. On a first start the page is the
        // position of the mail that was opened from the list.
        if (savedInstanceState != null) {
            this.cache = (CacheData) savedInstanceState
                    .getSerializable(CacheData.EXTRA_CACHE_DATA);
            this.nCurrentPage = savedInstanceState
                    .getInt(ARG_PAGE);
            ArrayList<MailItem> _alMailInfo = this.cache._alMailInfo;
            MailItem mailItem = _alMailInfo.get(nCurrentPage);
            bStar = mailItem.isStar();
        } else {
            Intent intent = getIntent();
            this.cache = (CacheData) intent
                    .getSerializableExtra(CacheData.EXTRA_CACHE_DATA);
            this.nCurrentPage = cache.mailItem.nPos;
        }

        Log.d(TAG, "onCreate::nCurrentPage = " + nCurrentPage);

        setTitle(Utility.getBoxName(this, cache.mailItem.FOLDER));
        // The adapter and listener are built off the UI thread and attached in the task's
        // onPostExecute, so the pager has no pages until that task finishes.
        new LoadPageFragmentTask().executeOnExecutor(Utility.getExecutor());

    }

    /**
     * The listener marks the selected mail read and prepares its two neighbours. For example,
     * selecting position 4 in a 10-mail box marks 4 read, drops 4 from ssNeedUpdToUnRead, and adds
     * 3 and 5 to that set if they are unread. If 5 is not loaded yet, a placeholder is appended
     * and a load starts. Each mail it touches is stored in cache.mailItem and broadcast, so
     * cache.mailItem ends up holding the last neighbour, not the selected mail.
     */
    private ViewPager.OnPageChangeListener getPageChangeListener() {
        return new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int aNewPos) {

                nCurrentPage = aNewPos;

                ArrayList<MailItem> _alMailInfo = cache._alMailInfo;
                MailItem mailInfo = _alMailInfo.get(aNewPos);
                mailInfo.nPos = aNewPos;

                // In search results and in boxes whose name starts with "." the pages can come
                // from different folders, so the title shows each mail's own folder instead.
                if (cache.isSearch()
                        || cache.box.BOXES.startsWith(".")) {
                    String sTitle = (mailInfo.FOLDER == null) ? ""
                            : Utility.getFullBoxName(AppMail.this,
                            mailInfo.FOLDER);
                    setTitle(sTitle);
                }

                if (ssNeedUpdToUnRead.contains(aNewPos)) {
                    ssNeedUpdToUnRead.remove(aNewPos);
                }

                // Only a mail that was still unread records a READ command, changes the folder
                // counts and is broadcast; reselecting a read page does none of this.
                if (!mailInfo.isRead()) {
                    mailInfo.setRead();

                    folderNum.setRead(cache.box.BOXES, mailInfo.FOLDER);
                    bNeedCheckDownloadMail = true;

                    cache.mailItem = mailInfo;
                    Log.d(TAG, "onPageSelected::updListMail::read::mailInfo.nPos = " + mailInfo.nPos);
                    updateServerToRead(mailInfo);
                    updListMail(cache.mailItem);
                }

                bStar = mailInfo.isStar();

                // The next neighbour exists only below NUM_PAGES - 1; on the last mail of the box
                // this step is skipped.
                if (aNewPos < NUM_PAGES - 1) {
                    int nTmp = aNewPos + 1;
                    boolean bNew = false;

                    MailItem mailItem;
                    // Next mail not loaded yet: add a placeholder and start loading
                    if (nTmp >= _alMailInfo.size()) {
                        bNew = true;
                        mailItem = addNewMailItem();
                    } else {
                        mailItem = _alMailInfo.get(nTmp);
                        mailItem.nPos = nTmp;
                    }

                    // A new placeholder is not broadcast or queued for an unread reset, because it
                    // has no data until the load task replaces it.
                    if (!bNew && !mailItem.isRead()) {
                        ssNeedUpdToUnRead.add(nTmp);
                    }

                    cache.mailItem = mailItem;
                    if (!bNew)
                        updListMail(cache.mailItem);
                }

                if (aNewPos > 0) {
                    int nTmp = aNewPos - 1;

                    MailItem mailItem = _alMailInfo.get(nTmp);
                    mailItem.nPos = nTmp;

                    if (!mailItem.isRead()) {
                        ssNeedUpdToUnRead.add(nTmp);
                    }

                    cache.mailItem = mailItem;
                    updListMail(cache.mailItem);
                }

                invalidateOptionsMenu();
            }
        };
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        // cancel(false) only sets the cancelled flag, so the background loop stops at its next
        // isCancelled check; a chunk fetch that is already running still completes.
        if (loadListMailForPageTask != null)
            loadListMailForPageTask.cancel(false);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "onStop");
        // Sent once per visible period when at least one mail was newly read, and only if
        // updDownloadMail is not in search mode.
        if (bNeedCheckDownloadMail) {
            Log.d(TAG, "updDownloadMail");
            updDownloadMail();
            bNeedCheckDownloadMail = false;
        }

        // Set by a page fragment through setNeedClearCache, so the size check runs only after a
        // page asks for it.
        if(bNeedClearCache)
            Utility.processOutOfMaxSize(this);

        super.onStop();
    }

    /**
     * Records a READ command with the mail's folder, UID and raw date under this account's mail
     * id; nothing here changes the local list.
     */
    private void updateServerToRead(MailItem mailInfo) {
        CmdSave cmdSave = new CmdSave(this, cache.lMailId);
        cmdSave.saveCmdInfoData(_cmdTypeName.READ,
                mailInfo.FOLDER, mailInfo.UID, mailInfo.DATE_RAW);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, "onSaveInstanceState");
        // Pairs with the restore branch in onCreate, which reads the same two keys.
        outState.putInt(ARG_PAGE, nCurrentPage);
        outState.putSerializable(CacheData.EXTRA_CACHE_DATA, cache);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        Log.i(TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();

        // Each position still in the set gets an UN_READ command and a list broadcast. When the
        // activity finished after a delete at page 5, currentPage is 5, so a queued neighbour at 6
        // is broadcast with nPos 5 to match the list after removal. The set is then cleared so a
        // later pause does not repeat the commands.
        CmdSave cmdSave = new CmdSave(this, cache.lMailId);
        for (int nPos : ssNeedUpdToUnRead) {
            Log.d(TAG, "onPause::updListMail::unread::nPos = " + nPos);
            MailItem mailItem = cache._alMailInfo.get(nPos);
            cmdSave.saveCmdInfoData(_cmdTypeName.UN_READ,
                    mailItem.FOLDER, mailItem.UID, mailItem.DATE_RAW);
            cache.mailItem = mailItem;

            if (currentPage >= 0 && currentPage < nPos) {
                cache.mailItem.nPos = nPos - 1;
            }

            updListMail(cache.mailItem);
        }
        ssNeedUpdToUnRead.clear();

        if(this.folderNum.getResult().size() > 0) {
            //Do alter list boxes
            Utility.updListBoxesOffset(this.folderNum.getResult(), this);
            this.folderNum.clearResult();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.i(TAG, "onCreateOptionsMenu");
        // Search results get their own menu, and trash folders get theirs; only the normal menu
        // has a star item, so findItem is called only in that case.
        boolean bSearch = cache.isSearch();
        boolean isTrashDirs = false;
        if (!bSearch) {
            isTrashDirs = Utility.isTrashDirs(cache.box.BOXES);
        }
        int menuRes;
        if (bSearch) {
            menuRes = R.menu.activity_app_mail_search;
        } else if (isTrashDirs) {
            menuRes = R.menu.activity_app_mail_trash;
        } else {
            menuRes = R.menu.activity_app_mail;
        }
        getMenuInflater().inflate(menuRes, menu);
        if (!isTrashDirs && !bSearch) {
            MenuItem menuStar = menu.findItem(R.id.menu_ivStar);
            menuStar.setCheckable(false).setIcon(
                    bStar ? R.drawable.star : R.drawable.unstar)
                    .setChecked(bStar).setTitle(
                    bStar ? R.string.menu_star_cancel : R.string.menu_star_add);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void openOptionsMenu() {
        Log.i(TAG, "openOptionsMenu");
        super.openOptionsMenu();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Log.i(TAG, "onPrepareOptionsMenu");
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(TAG, "onOptionsItemSelected");
        int nItemId = item.getItemId();
        // Every item except Home works on the mail at the pager's current position. A null FOLDER
        // marks a page whose data has not arrived, so the tap is consumed with a toast and no
        // command is recorded.
        if (android.R.id.home != nItemId) {
            int nCurrentPageTemp;
            nCurrentPageTemp = mPager.getCurrentItem();
            Log.d(TAG, "mPager.getCurrentItem() = "
                    + mPager.getCurrentItem()
                    + "; cache._alMailInfo.size() = "
                    + cache._alMailInfo.size());
            cache.mailItem = cache._alMailInfo.get(nCurrentPageTemp);

            if (cache.mailItem.FOLDER == null) {
                Toast.makeText(getApplicationContext(),
                        R.string.msg_wait_for_loading_mail, Toast.LENGTH_SHORT)
                        .show();
                return true;
            }
        }

        switch (nItemId) {
            case android.R.id.home:
                finish();
                return true;

            case R.id.menu_delete_auto:
                // Inside trash folders the delete goes through the confirm dialog; elsewhere it
                // runs at once.
                if (Utility.isTrashDirs(cache.mailItem.FOLDER)) {
                    showAlertFrag(4);
                } else {
                    onClick_deleteMailAuto_one();
                }
                break;
            case R.id.menu_reply:
                doWriteMail(CacheData.TypeFlag.REPLY);
                break;
            case R.id.menu_reply_all:
                doWriteMail(CacheData.TypeFlag.REPLY_ALL);
                break;
            case R.id.menu_forward:
                doWriteMail(CacheData.TypeFlag.FORWARD);
                break;
            case R.id.menu_label:
                showAlertFrag(3);
                break;
            case R.id.menu_ivStar:
                // Toggles the star. It records a STAR or UN_STAR command, updates the mail and
                // folder counts, flips bStar, and changes the menu item in place, so the menu does
                // not need rebuilding.
                CmdSave cmdSave = new CmdSave(this, cache.lMailId);
                if (bStar) {
                    cmdSave.saveCmdInfoData(_cmdTypeName.UN_STAR,
                            cache.mailItem.FOLDER, cache.mailItem.UID, cache.mailItem.DATE_RAW);
                    cache.mailItem.setUnStar();
                    this.folderNum.setUnStar(cache.box.BOXES);
                    bStar = false;
                    item.setIcon(R.drawable.unstar);
                    item.setTitle(R.string.menu_star_add);
                } else {
                    cmdSave.saveCmdInfoData(_cmdTypeName.STAR,
                            cache.mailItem.FOLDER, cache.mailItem.UID, cache.mailItem.DATE_RAW);
                    cache.mailItem.setStar();
                    this.folderNum.setStar(cache.box.BOXES);
                    bStar = true;
                    item.setIcon(R.drawable.star);
                    item.setTitle(R.string.menu_star_cancel);
                }

                updListMail(cache.mailItem);
                item.setChecked(bStar);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Passes the whole cache with the current mail in cache.mailItem; the flag tells WriteMail
     * whether to reply, reply to all or forward.
     */
    private void doWriteMail(int nFlag) {
        ArrayList<MailItem> _alMailInfo = cache._alMailInfo;
        cache.mailItem = _alMailInfo.get(mPager.getCurrentItem());
        Intent intent = new Intent(this, WriteMail.class);
        intent.putExtra(CacheData.EXTRA_FLAG, nFlag);
        intent.putExtra(CacheData.EXTRA_CACHE_DATA, cache);
        startActivity(intent);
    }

    private void showAlertFrag(int nFlag) {
        OneMailOperDialog.newInstance(nFlag).show(getSupportFragmentManager(), "dialog");
    }


    /**
     * Sends one mail to the list screen tagged with nListBoxPos; this is the only link between
     * changes made here and the list.
     */
    private void updListMail(MailItem mailItem) {
        Intent intent = new Intent(
                BROADCAST_MAILS_OBJ);
        intent.putExtra(
                ListMailsFragment.ARG_LIST_BOX_POS,
                nListBoxPos);
        intent.putExtra(EXTRA_CACHE_DATA,
                mailItem);
        sendBroadcast(intent);
    }

    private void updDownloadMail() {
        if (cache.isSearch()) {
            return;
        }

        Intent intent = new Intent(BROADCAST_DOWNLOAD_MAIL);
        sendBroadcast(intent);
    }

    /**
     * Used when the user picks the star pseudo-box as a move target: no MOVE command is recorded,
     * only STAR, and no folder change is broadcast.
     */
    private boolean updStar(CmdSave cmdSave) {
        cmdSave.saveCmdInfoData(_cmdTypeName.STAR, cache.mailItem.FOLDER,
                cache.mailItem.UID, cache.mailItem.DATE_RAW);
        cache.mailItem.setStar();
        updListMail(cache.mailItem);
        Toast.makeText(AppMail.this, getString(R.string.msg_mark_star),
                Toast.LENGTH_LONG).show();
        return true;
    }

    /**
     * Used for the unread pseudo-box target: it records UN_READ and resets the mail's read state
     * without moving it.
     */
    private boolean updUnRead(CmdSave cmdSave) {
        cmdSave.saveCmdInfoData(_cmdTypeName.UN_READ, cache.mailItem.FOLDER,
                cache.mailItem.UID, cache.mailItem.DATE_RAW);
        cache.mailItem.setUnread();
        updListMail(cache.mailItem);
        Toast.makeText(AppMail.this, getString(R.string.msg_mark_unread),
                Toast.LENGTH_LONG).show();
        return true;
    }

    /**
     * asAlBoxes[nPos] is only the display name used in the toast; the command itself gets to_box,
     * the raw box name.
     */
    private boolean moveMail(CmdSave cmdSave, int nPos, String[] asAlBoxes,
                             String to_box, String DATE_RAW) {
        cmdSave.saveCmdInfoData(_cmdTypeName.MOVE, cache.mailItem.FOLDER,
                cache.mailItem.UID, to_box, DATE_RAW);
        updMovListMail(to_box, cache);
        Toast.makeText(this,
                getString(R.string.msg_moved_one_notice, asAlBoxes[nPos]),
                Toast.LENGTH_LONG).show();
        return true;
    }

    /**
     * In search results no move broadcast is sent, because the list screen is not showing a single
     * box's positions.
     */
    private void updMovListMail(String sToBox, CacheData cache) {
        if (cache.isSearch()) {
            return;
        }

        InfoMoveMail infoMoveMail = new InfoMoveMail();
        infoMoveMail.nPos = cache.mailItem.nPos;
        infoMoveMail.UID = cache.mailItem.UID;
        infoMoveMail.sToBox = sToBox;
        Intent intent = new Intent(BROADCAST_MOVE_MAIL_ONE);
        intent.putExtra(EXTRA_INFO_MOVE_MAIL, infoMoveMail);
        sendBroadcast(intent);
    }

    /**
     * Sends the mail's position and UID so the list screen can remove that entry; search results
     * are skipped, as with moves.
     */
    private void updDelListMail(CacheData cache) {
        if (cache.isSearch()) {
            return;
        }

        AppMailDelMailOne DelMail = new AppMailDelMailOne();
        DelMail.nPos = cache.mailItem.nPos;
        DelMail.UID = cache.mailItem.UID;
        Log.d(AppMail.class.getSimpleName(),
                "DelMail.nPos = " + DelMail.nPos + "; DelMail.UID = "
                        + DelMail.UID);

        Intent intent = new Intent(BROADCAST_DELETE_MAIL_ONE);
        intent.putExtra(EXTRA_DELETE_MAIL_ONE, DelMail);
        sendBroadcast(intent);
    }

    @Override
    public OneMailOperDialog.FolderData getAllBoxes() {
        OneMailOperDialog.FolderData folderData = new OneMailOperDialog.FolderData();
        int nSize = cache._alBoxes.size();
        String[] asAlBoxes = new String[nSize];
        Box box;
        boolean bCurrent = true;

        for (int i = 0; i < nSize; ++i) {
            box = cache._alBoxes.get(i);
            if (bCurrent && box.BOXES.equals(cache.mailItem.FOLDER)) {
                folderData.nSelectId = i;
                bCurrent = false;
            }
            asAlBoxes[i] = Utility.getFullBoxName(this, box.BOXES);
        }

        folderData.asAlBoxes = asAlBoxes;

        return folderData;
    }

    @Override
    public boolean onClick_moveToFolder_one(int nPos, String[] asAlBoxes) {
        boolean bRet;
        CmdSave cmdSave = new CmdSave(this, cache.lMailId);
        if (cache._vBox.boxStarIndex == nPos) {
            this.folderNum.move(this.cache.box.BOXES, cache.mailItem.FOLDER, ".Star", cache.mailItem.isRead());
            bRet = updStar(cmdSave);
        } else if (cache._vBox.boxUnreadIndex == nPos) {
            this.folderNum.move(this.cache.box.BOXES, cache.mailItem.FOLDER, ".Unread", cache.mailItem.isRead());
            bRet = updUnRead(cmdSave);
        } else {
            Box box = cache._alBoxes.get(nPos);

            this.folderNum.move(this.cache.box.BOXES, cache.mailItem.FOLDER, box.BOXES, cache.mailItem.isRead());
            bRet = moveMail(cmdSave, nPos, asAlBoxes, box.BOXES,
                    cache.mailItem.DATE_RAW);
        }

        return bRet;
    }


    @Override
    public String getSubject() {
        return cache.mailItem.SUBJECT;
    }

    @Override
    public void onClick_deleteMailAuto_one() {
        CmdSave cmdsave = new CmdSave(this, cache.lMailId);
        if (Utility.isTrashDirs(cache.mailItem.FOLDER)) {
            cmdsave.saveCmdInfoData(_cmdTypeName.DELETE, cache.mailItem.FOLDER,
                    cache.mailItem.UID, cache.mailItem.DATE_RAW);
        } else {
            cmdsave.saveCmdInfoData(_cmdTypeName.DELETE_AUTO,
                    cache.mailItem.FOLDER, cache.mailItem.UID, cache.mailItem.DATE_RAW);
        }

        Log.d(TAG, "ListBoxes.boxStarPath = .Star; box.BOXE = " + cache.box.BOXES);
        updDelListMail(cache);

        this.folderNum.del(this.cache.box.BOXES, cache.mailItem.FOLDER, cache.mailItem.isRead());

        // Saving the page before finish lets the following onPause shift the positions of later
        // neighbours by one.
        currentPage = nCurrentPage;
        finish();
        Toast.makeText(this, R.string.msg_delete_auto_one_notice,
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActFinish() {
        currentPage = nCurrentPage;
        finish();
    }

    @Override
    public MailItem getMailItem(int nPos) {
        ArrayList<MailItem> _alMailInfo = cache._alMailInfo;
        if (nPos >= _alMailInfo.size()) {
            return addNewMailItem();
        } else {
            return _alMailInfo.get(nPos);
        }
    }

    /**
     * The placeholder is marked read so that selecting it does not record a READ command or change
     * folder counts. Its index raises nMaxLoadPage, which bounds how far the load task schedules
     * chunks, and it becomes the task's start position if no task is running. The load count is
     * read from Config once, on the first use.
     */
    private MailItem addNewMailItem() {
        MailItem mailItem = new MailItem();
        mailItem.setRead();
        int nMailInfoLen;
        // The load task writes this list from its own thread.
        synchronized (cache._alMailInfo) {
            nMailInfoLen = cache._alMailInfo.size();
            cache._alMailInfo.add(mailItem);
        }
        Log.d(TAG, "after add:: nMailInfoLen = " + nMailInfoLen
                + "; cache._alMailInfo.size() = " + cache._alMailInfo.size());
        if (nMaxLoadPage < nMailInfoLen)
            nMaxLoadPage = nMailInfoLen;

        if (!bLoadListMailForPageTaskRunning) {
            bLoadListMailForPageTaskRunning = true;
            if (nDefaultLoadMailNum == 0) {
                Config config = new Config(this);
                nDefaultLoadMailNum = config.getLoadMailNum();
            }

            loadListMailForPageTask = new LoadListMailForPageTask()
                    .executeOnExecutor(Utility.getExecutor(), nMailInfoLen);

        }

        return mailItem;
    }

    /**
     * Loads mails in chunks of nDefaultLoadMailNum, starting at the requested position. It then
     * loads each later chunk start up to nMaxLoadPage. While offline it polls every
     * CHECK_NEW_LIST_INTERVAL ms, and it retries a failed chunk after one second. It ends
     * when no positions are left to load, or when the activity is destroyed.
     */
    public class LoadListMailForPageTask extends
            AsyncTask<Integer, Void, Void> {

        /**
         * Page fragments already reloaded by this task; each fragment in queue is reloaded at most
         * once per run.
         */
        private Queue<OnListMailLoad> tmpLoadedQueue = new LinkedList<OnListMailLoad>();

        @Override
        protected Void doInBackground(Integer... aNewPos) {
            Log.i(TAG, "LoadListMailForPageTask::doInBackground::aNewPos.length = "
                    + aNewPos.length);

            int nNewPos = aNewPos[0];

            Integer nPos = 0;
            List<Integer> alNewPos = null;

            while (!isCancelled()) {
                if (Utility.isNetworkConnected(AppMail.this)) {

                    if (alNewPos == null) {
                        alNewPos = new ArrayList<Integer>();
                        if (!alreadyLoadPos.contains(nNewPos)
                                && nNewPos != NUM_PAGES) {
                            alNewPos.add(nNewPos);
                        }

                        addNewPos(nNewPos, alNewPos, alreadyLoadPos);
                    } else {
                        addNewPos(nPos, alNewPos, alreadyLoadPos);
                    }

                    if (alNewPos.size() == 0) {
                        return null;
                    }

                    // Loads from the end of the queue, so the most recently added chunk start is
                    // fetched first.
                    nPos = alNewPos.get(alNewPos.size() - 1);

                    Log.w(TAG, "[" + nPos
                            + "] LoadListMailForPageTask::doInBackground::nNewPos = "
                            + nNewPos + "; nDefaultLoadMailNum = " + nDefaultLoadMailNum);
                    List<MailInfo> mailInfos = ListMailsFragment.listFragFillData(
                            nPos, AppMail.this.getKey(), nDefaultLoadMailNum,
                            AppMail.this.cache);

                    // A null result leaves nPos in the queue and sleeps one second, so the same
                    // chunk is tried again on the next pass.
                    if (mailInfos == null) {
                        // Load failed: queue the following positions and retry
                        addNewPos(nPos, alNewPos, alreadyLoadPos);
                        SystemClock.sleep(1000);
                        continue;
                    }

                    // nPos is an Integer, so this is remove(Object): it removes the loaded
                    // position by value, not the element at that index.
                    alNewPos.remove(nPos);
                    alreadyLoadPos.add(nPos);
                    for (MailInfo mailInfo : mailInfos) {
                        MailItem mailItem = ListMailsAdapter.MailInfoToMailItem(
                                mailInfo, nPos);
                        broadCastUpdListMail(mailItem);

                        // Guarded by the same lock as addNewMailItem on the UI thread. Positions
                        // that already hold a placeholder are replaced, and positions past the end
                        // are appended.
                        synchronized (cache._alMailInfo) {
                            if (nPos >= cache._alMailInfo.size()) {
                                cache._alMailInfo.add(mailItem);
                            } else {
                                cache._alMailInfo.set(nPos, mailItem);
                            }
                        }

                        nPos++;
                    }

                    // Runs updListMails on the UI thread once a chunk has been stored, so visible
                    // pages can show the new data.
                    publishProgress();
                } else {
                    SystemClock.sleep(CHECK_NEW_LIST_INTERVAL);
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            updListMails();
            super.onProgressUpdate(values);
        }

        /**
         * nPosTemp is a local copy, so the caller's position is not changed. Starting from the
         * position after one chunk, it adds each chunk start below nMaxLoadPage that is not loaded
         * yet and is not NUM_PAGES. For example, 40 with a chunk of 20 and a maximum of 100 adds
         * 60 and 80, and stops at 100.
         */
        private void addNewPos(Integer nPosTemp, List<Integer> alNewPos,
                               List<Integer> alreadyLoadPos) {
            nPosTemp += nDefaultLoadMailNum;

            while (nPosTemp < nMaxLoadPage) {
                if (!alreadyLoadPos.contains(nPosTemp)
                        && nPosTemp != NUM_PAGES) {
                    alNewPos.add(nPosTemp);
                }

                nPosTemp += nDefaultLoadMailNum;
            }
        }

        private void broadCastUpdListMail(MailItem mailInfo) {
            Intent intent = new Intent(
                    BROADCAST_ADD_LIST_MAILS);
            intent.putExtra(
                    EXTRA_ADD_MAILITEM, mailInfo);
            sendBroadcast(intent);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            bLoadListMailForPageTaskRunning = false;
        }

        /**
         * Runs on the UI thread; it refreshes bStar and the title from the loaded data, then asks
         * each kept page fragment that has not yet reloaded in this run to reload.
         */
        private void updListMails() {

            MailItem mailInfo = cache._alMailInfo.get(nCurrentPage);
            bStar = mailInfo.isStar();
            setTitle(Utility.getBoxName(AppMail.this, cache.mailItem.FOLDER));

            for (OnListMailLoad onListMailLoad : queue) {
                if (tmpLoadedQueue.contains(onListMailLoad)) {
                    continue;
                }

                tmpLoadedQueue.add(onListMailLoad);
                onListMailLoad.reloadPage();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // A final reload covers fragments created after the last progress update. The flag is
            // cleared last, so a placeholder added after this can start a new task.
            updListMails();
            bLoadListMailForPageTaskRunning = false;
        }
    }

    /**
     * Read and written only from the UI thread, in addNewMailItem, onCancelled and onPostExecute,
     * so at most one load task is started at a time.
     */
    boolean bLoadListMailForPageTaskRunning = false;
    private AsyncTask<Integer, Void, Void> loadListMailForPageTask;
    /**
     * Highest placeholder index requested so far; addNewPos schedules chunk starts only below it.
     */
    int nMaxLoadPage = 0;

    public interface OnListMailLoad {
        void reloadPage();
    }

    /**
     * Holds at most the three page fragments most recently created by the adapter, which are the
     * ones the load task asks to reload.
     */
    private Queue<OnListMailLoad> queue = new LinkedList<OnListMailLoad>();

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        int nTotalPages = 0;
        Activity activity;

        public ScreenSlidePagerAdapter(FragmentManager fm, Activity activity,
                                       int nTotalPages) {
            super(fm);
            this.activity = activity;
            this.nTotalPages = nTotalPages;
            Log.d(TAG, "ScreenSlidePagerAdapter");
        }

        @Override
        public Fragment getItem(int position) {
            Log.d(TAG, "getItem: position = " + position);
            ScreenSlidePageFragment pageFragment = ScreenSlidePageFragment.create(
                    position, activity);
            try {

                if (queue.size() == 3) {
                    queue.remove();
                }
                queue.add(pageFragment);
            } catch (Exception e) {
                Log.w(TAG, "onAttachFragment", e);
            }
            return pageFragment;
        }

        @Override
        public int getCount() {
            return nTotalPages;
        }
    }

    private int nDefaultLoadMailNum = 0;

    /**
     * Chunk start positions already fetched, shared across runs of the load task so a chunk is not
     * fetched twice.
     */
    private List<Integer> alreadyLoadPos = new ArrayList<Integer>();

    private String sKey = null;
    private long lKeyKeepTimestamp = 0;

    private class LoadPageFragmentTask extends AsyncTask<Void, Void, Void> {

        ScreenSlidePagerAdapter screenAdapter;
        ViewPager.OnPageChangeListener pageChangeListener;

        @Override
        protected Void doInBackground(Void... aParams) {
            Log.i(TAG, "LoadPageFragmentTask::doInBackground");

            Utility.setNetwork();
            NUM_PAGES = (int) cache.box.NUM_TOTAL;
            if (this.screenAdapter == null) {
                FragmentManager supportFragmentManager = getSupportFragmentManager();
                this.screenAdapter = new ScreenSlidePagerAdapter(
                        supportFragmentManager, AppMail.this, NUM_PAGES);
            }

            ScreenSlidePageFragment.setShowFooterBar(true);

            pageChangeListener = getPageChangeListener();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            try {
                // If the adapter cannot be set, the task returns without attaching the listener,
                // so later swipes do not mark mails read.
                mPager.setAdapter(this.screenAdapter);

            } catch (IllegalStateException e) {
                Log.w(TAG, "IllegalStateException", e);
                super.onPostExecute(result);
                return;
            }


            mPager.setOnPageChangeListener(pageChangeListener);

            // setCurrentItem does not report a page that is already current, so for position 0 the
            // listener is called directly, and the first mail is still marked read and its
            // neighbour prepared.
            mPager.setCurrentItem(nCurrentPage);
            if (nCurrentPage == 0) {
                pageChangeListener
                        .onPageSelected(nCurrentPage);
            }

            super.onPostExecute(result);
        }
    }

    @Override
    public String getKey() {
        if (this.sKey == null) {
            synchronized (AppMail.class) {
                if (this.sKey == null) {
                    //has not login, do it.
                    this.updKey();
                }
            }
        } else {
            long nowTime = Utility.getNowTime();
            // Refresh the login key after ten minutes
            if ((nowTime - this.lKeyKeepTimestamp) >= 600000L) {
                this.updKey();
            }
        }

        return this.sKey;
    }

    /**
     * The timestamp is set right after the key is stored, so getKey measures the age from the last
     * successful call to CmdOper.getLoginKey.
     */
    private void updKey() {
        Config config = new Config(this);
        this.sKey = CmdOper.getLoginKey(config);
        this.lKeyKeepTimestamp = Utility.getNowTime();
    }

    /*
     * The method for be setted, so that used in ScreenSlidePageFragment.java.
     */

    @Override
    public Drawable getClickedBgDrawable() {
        return this.getResources().getDrawable(R.drawable.clickable_item_bg).mutate();	//By mutate to new Drawable, So it's can be used to set.(it's is deep copy new for each called.)
    }

    @Override
    public LayoutInflater getPageFragSystemService() {
        return (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void doDownloadFile(final int nPos, final String UID, final long lSize, String sKey, String sValue, boolean isFetched) {
        DownloadFileProgressDialog progressDialog = new DownloadFileProgressDialog(this);
        int nId = isFetched ? R.string.downloading : R.string.loading;
        progressDialog.setMessage(this.getString(nId));
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        final DownloadFile downloadFile = new DownloadFile(nPos, UID, lSize, progressDialog, this, this.cache.lMailId, isFetched);
        HashMap<String, String> aParams = new HashMap<String, String>();
        aParams.put(sKey, sValue);
        downloadFile.executeOnExecutor(Utility.getExecutor(), aParams);
    }

    @Override
    public int getCacheBoxNumTotal() {
        return Utility.safeLongToInt(this.cache.box.NUM_TOTAL);
    }

    @Override
    public void addPageSelectChangedListener(int id, ScreenSlidePageFragment.ScreenSlidePageFragmentListener listener) {
        this.pageSelectChangedListeners.put(id, listener);
    }

    @Override
    public void removePageSelectChangedListener(int id) {
        this.pageSelectChangedListeners.remove(id);
    }

    @Override
    public void onPageBarVisibleChanged(int visible) {
        if(this.pageSelectChangedListeners.size() > 0) {
            this.callOnVisibleChanged(visible);
        }
    }

    private void callOnVisibleChanged(int visible) {
        ScreenSlidePageFragment.ScreenSlidePageFragmentListener listener;
        for (int i = 0, length = this.pageSelectChangedListeners.size(); i < length; i++) {
            listener = this.pageSelectChangedListeners.valueAt(i);
            listener.onPageBarVisibleChangedEvent(visible);
        }
    }

    @Override
    public void setCurrentPage(int nPos) {
        mPager.setCurrentItem(nPos);
    }

    @Override
    public int getCurrentPage() {
        return mPager.getCurrentItem();
    }

    @Override
    public CharSequence getPage(int position) {
        return getString(R.string.page, position, cache.box.NUM_TOTAL);
    }

    @Override
    public void pageFragUpdList(MailItem mailInfo) {
        updListMail(mailInfo);
    }

    @Override
    public long getMailId() {
        return this.cache.lMailId;
    }

    @Override
    public PkgAccBoxMail getPkgAccBoxMail(String sCurFolder, long off) {
        PkgAccBoxMail pkgAccBoxMail = new PkgAccBoxMail(this, this.cache.lMailId, sCurFolder, off);
        return pkgAccBoxMail;
    }

    @Override
    public void updMailItem(MailItem mailItem) {
        this.cache.mailItem = mailItem;
        updListMail(this.cache.mailItem);
    }

    @Override
    public void setNeedClearCache(boolean isClean) {
        this.bNeedClearCache = isClean;
    }

}
