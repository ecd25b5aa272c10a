/*
 * Runs the mail commands queued in SQLite for the currently configured account, one intent at a
 * time on the IntentService worker thread. Each intent carries a mail id: the public doCmd checks
 * network and login, then the private doCmd walks the command cursor and executes each row through
 * CmdOper. Each row is deleted after it runs. Successful commands patch the cached mail lists and
 * record which folders need a UI broadcast or a full reload. Those two per-account folder maps
 * persist across intents and are acted on in onDestroy. Draft and send results are reported as
 * notifications.
 */
package com.welrevia.appmail.service;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.welrevia.appmail.CacheListMails;
import com.welrevia.appmail.MailItem;
import com.welrevia.appmail.R;
import com.welrevia.appmail.db.SQLiteAccount;
import com.welrevia.appmail.db._cmdTypeName;
import com.welrevia.appmail.store.PkgAcc;
import com.welrevia.appmail.utl.BaseApp;
import com.welrevia.appmail.utl.CmdOper;
import com.welrevia.appmail.utl.Config;
import com.welrevia.appmail.utl.NotifyComm;
import com.welrevia.appmail.utl.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/*
執行存在 SQLite 中的 cmd
 */
public class CmdService extends IntentService {
    private static final String TAG = "CmdService";
    /**
     * Set once in onCreate and shared by doCmd, the notification helpers and the background task
     * started from onDestroy.
     */
    private NotificationManager mNM;
    /**
     * Keyed by mail id, filled by processListMails with folders whose list must be fetched again
     * from the server; onDestroy passes them to the list-loading service for the current account
     * only.
     */
    private HashMap<Long, HashSet<String>> hmNeedReloadFolder = new HashMap<Long, HashSet<String>>();  // 需要重新 load 郵件清單
    /**
     * Keyed by mail id, filled with folders whose cached list was edited in place, so onDestroy
     * only needs to broadcast one UI refresh per folder instead of reloading.
     */
    private HashMap<Long, HashSet<String>> hmUpdCacheMailFolder = new HashMap<Long, HashSet<String>>();  // 需要重新 load 郵件清單(因更新 Cache 後要通知 UI 更新 mailadapter)
    /**
     * 1000*60*60*24*8 = 691,200,000 ms, eight days; it still fits in int arithmetic before
     * widening to long, so no overflow occurs.
     */
    public static final long MAIL_KEEP_TIME = 1000 * 60 * 60 * 24 * 8;  // mail keep time
    /**
     * Set when a send succeeds; makes the onDestroy task wait 60 seconds and then cancel the
     * send-success notification.
     */
    private boolean bShowSendMailOk = false;  // 是否有送信成功提示？remove it after 1 minite

    public CmdService() {
        super(TAG);
    }

    public CmdService(String name) {
        super(name);
    }

    /**
     * Clients that bind receive mBinder, whose getService hands back this service instance for
     * direct calls.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * getService is package-private, so only classes in this package can reach the service
     * instance through the binder.
     */
    public class CmdServiceBinder extends Binder {
        CmdService getService(){
            //回傳Service物件給client
            return CmdService.this;
        }
    }

    /**
     * Anonymous subclass whose onTransact only delegates to Binder, so transactions behave as for
     * a plain CmdServiceBinder.
     */
    private final CmdServiceBinder mBinder = new CmdServiceBinder() {  // onBind 回傳物件中間類別
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return super.onTransact(code, data, reply, flags);
        }
    };

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        super.onCreate();
        Log.d(TAG, "Start CmdService");
        // Must be set before any intent is handled because doCmd and both notification paths use
        // mNM without a null check.
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE); // 取得系統的通知欄服務
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        // A null intent is not passed to super, so it is never queued and onHandleIntent never
        // receives null from this path.
        if(null == intent){
            Log.w(TAG, "onStartCommand::null == intent");
            return START_STICKY_COMPATIBILITY;
        }
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    public void onDestroy () {
        Log.i(TAG, "onDestroy");

        // The work runs on a new thread because it sleeps up to a minute and starts services or
        // broadcasts after the service is torn down; it reads the two folder maps after all queued
        // intents have finished.
        Runnable runTask = new Runnable() {  // run task after onDestore in thread
            @Override
            public void run() {
                Log.i(TAG, "onDestroy::runTask");
                HashMap<Long, String> hmLoadList = new HashMap<Long, String>(); // put target and need load account key to list mails

                // After destroy, need reload list mails
                Config config = new Config(CmdService.this);
                String sEmail = config.getEmail();
                // Only entries for the account matching the currently configured email are acted
                // on; folders recorded for any other mail id are skipped.
                long lCurrentMailId = BaseApp.getInstance(CmdService.this).getMailId(sEmail);
                BaseApp.closeDb(); // SQLiteAccount::close

                if (hmNeedReloadFolder.size() > 0) {
                    for (Map.Entry<Long, HashSet<String>> entry : hmNeedReloadFolder.entrySet()) {
                        long lTargetMailId = entry.getKey();
                        if(lCurrentMailId != lTargetMailId){
                            continue;
                        }
                        HashSet<String> hsNeedReloadFolder = entry.getValue();
                        String sAccountKey = CmdOper.getLoginKey(config);
                        // Starts a server reload of every recorded folder with the configured load
                        // count, using a freshly obtained login key.
                        updMailList(hsNeedReloadFolder, lTargetMailId, sAccountKey, config.getLoadMailNum());
                        hmLoadList.put(lTargetMailId, sAccountKey);
                    }
                }

                // 需要重新 load 郵件清單(因更新 Cache 後要通知 UI 更新 mailadapter)
                if (hmUpdCacheMailFolder.size() > 0) {
                    for (Map.Entry<Long, HashSet<String>> entry : hmUpdCacheMailFolder.entrySet()) {
                        long lTargetMailId = entry.getKey();
                        if(lCurrentMailId != lTargetMailId){  // 只有當前帳號才送廣播
                            continue;
                        }
                        HashSet<String> hsNeedReloadFolder = entry.getValue();
                        for (String sTargetFolder : hsNeedReloadFolder) {
                            // One broadcast per folder whose cache was patched, so the open list
                            // for that folder can redraw from cache.
                            LoadListMailsService.sendBroadCastToUpdListMails(CmdService.this, lTargetMailId, sTargetFolder);
                        }
                        hmLoadList.put(lTargetMailId, null);
                    }
                }

                if(hmLoadList.size() > 0){
                    for (Map.Entry<Long, String> en : hmLoadList.entrySet()) {
                        if(lCurrentMailId != en.getKey()){
                            continue;
                        }
                        if(null != en.getValue()){
                            continue;
                        }
                        CmdOper.getLoginKey(config);
                    }
                }
                // The thread blocks 60 seconds and then clears the send-success notification, so
                // it disappears about a minute after the service ends.
                if (bShowSendMailOk){
                    SystemClock.sleep(60000); // 一分鐘後移除送信成功提示
                    mNM.cancel(NotifyComm.NOTIFY_SEND_MAIL_OK);  // 送信成功
                }
            }
        };
        Thread oRunTask = new Thread(runTask);
        oRunTask.start();

        super.onDestroy ();
    }

    /*
    執行命令(IntentService 一次只處理一個 intent，前一個結束才會開始下一個)
     */
    public synchronized void doCmd(long lTargetMailId) {
        Log.i(TAG, "S: START doCmd");
        boolean bNetworkConnected;
        Context oContext = this.getApplicationContext();
        Config oConf = new Config(oContext);
        String sEmail = oConf.getEmail();
        bNetworkConnected = Utility.isNetworkConnected(oContext);

        // With a connection, any earlier "unable to connect" notification is cancelled before
        // trying to log in; without one, that notification is shown and no command runs.
        if (bNetworkConnected) {
            mNM.cancel(NotifyComm.NOTIFY_UNABLE_CONNECT);  // remove network unable
            String sAccountKey = preCheckGetKey(lTargetMailId, oContext, sEmail, oConf, bNetworkConnected);
            if (null != sAccountKey) {
                doCmd(lTargetMailId, sAccountKey, oContext, sEmail);
            }
        } else {  // 沒網路
            NotifyComm.showNotifyNetworkUnable(oContext, mNM, sEmail, bNetworkConnected);
        }
        Log.i(TAG, "S: END doCmd");
    }
    /**
     * 取得登入金鑰所需資訊準備功作，若成功則回傳金鑰，若非則回傳 null
     */
    private String preCheckGetKey(long lTargetMailId, Context oContext, String sEmail, Config oConf, boolean bNetworkConnected){
        // Checks run in order: a zero mail id (the default when the intent lacks the extra), then
        // an empty connection setup. A null key from CmdOper.getLoginKey is returned to the caller
        // so doCmd runs nothing.
        if (0l == lTargetMailId) {
            Log.w(TAG, "lMailId = 0, SQLite cannot find this account");
            return null;
        }
        if (oConf.isConnectSetupEmpty()) {
            Log.w(TAG, "stopSelf::becaust logout");
            return null;
        }
        String sAccountKey = CmdOper.getLoginKey(oConf); // fail::null
        if (null == sAccountKey) {
            // A failed login is reported with the same network-unable notification as a missing
            // connection.
            NotifyComm.showNotifyNetworkUnable(oContext, mNM, sEmail, bNetworkConnected);
        }
        return sAccountKey;
    }
    private void doCmd(long lTargetMailId, String sAccountKey, Context oContext, String sEmail) {
        Cursor cur;
        boolean bRs, bShowNotify, bNeedDeleteImgFile, bNetworkConnected;
        long lUid;
        HashSet<String> hsNeedReloadFolder, hsUpdNeedReloadFolder;
        // The mail id is looked up again from the configured email; if the account changed since
        // the intent was queued, the commands are left in SQLite untouched.
        long lCurrentMailId = BaseApp.getInstance(this).getMailId(sEmail);
        BaseApp.closeDb(); // SQLiteAccount::close

        if (lCurrentMailId != lTargetMailId) {
            Log.w(TAG, "MailId NOT equals::lCurrentMailId = " + lCurrentMailId + "; lMailId = " + lTargetMailId);
            return;
        }

        // Counts database opens to be balanced by BaseApp.closeDb: two fixed opens plus one per
        // deleteCmdInfo call, e.g. one unknown type and two executed rows give 2 + 1 + 2 = 5.
        int iCloseCursor = 2; // 要 close 的 db 次數，getAllType 與 getCmdInfo 各開一次
        HashMap<Long, String> hmCmdType;
        hmCmdType = BaseApp.getInstance(oContext).getAllType(); // SQLiteAccount::getAllType
        // Existing sets are reused, so folders recorded by earlier intents for the same account
        // accumulate rather than being replaced when stored back at the end.
        HashSet<String> hsTarget = this.hmUpdCacheMailFolder.get(lTargetMailId);
        if (null == hsTarget) {
            hsUpdNeedReloadFolder = new HashSet<String>();  // put target need reload folder
        } else {
            hsUpdNeedReloadFolder = hsTarget; // use exist targe data
        }
        hsTarget = this.hmNeedReloadFolder.get(lTargetMailId);
        if (null == hsTarget) {
            hsNeedReloadFolder = new HashSet<String>();  // put target need reload folder
        } else {
            hsNeedReloadFolder = hsTarget; // use exist targe data
        }
        cur = BaseApp.getInstance(oContext).getCmdInfo(lTargetMailId); // SQLiteAccount::getCmdInfo
        bNeedDeleteImgFile = false;
        try {
            // An empty or null cursor skips the loop entirely, and moveToFirst positions on the
            // first row before the do-while reads it.
            if (null != cur && cur.getCount() > 0 && cur.moveToFirst()) {  // need call the moveToFrist to get first data
                String sOrgFolder, sCmdType, sToFolder;
                long lTypeId, lCmdInfoId, lMailDate, lOriUid;
                CmdOper oCmdOper = new CmdOper(oContext, sAccountKey);
                do {
                    lCmdInfoId = cur.getLong(cur.getColumnIndex("id"));
                    sOrgFolder = SQLiteAccount.getNoEscapeChar(cur.getString(cur.getColumnIndex("folder")));
                    sToFolder = SQLiteAccount.getNoEscapeChar(cur.getString(cur.getColumnIndex("to_folder")));
                    lUid = cur.getLong(cur.getColumnIndex("uid"));
                    lOriUid = lUid;
                    lTypeId = cur.getLong(cur.getColumnIndex("type_id"));
                    lMailDate = Utility.getMailItemDate(cur.getString(cur.getColumnIndex("sent_date")));
                    sCmdType = hmCmdType.get(lTypeId);
                    // A type id missing from the type table cannot be executed, so the row is
                    // deleted to keep it from being retried on every run.
                    if (null == sCmdType) {
                        Log.w(TAG, "[Cmd Not Found] lCmdInfoId = " + lCmdInfoId + "; sFolder = " + sOrgFolder + "; sToFolder = " + sToFolder + "; lUid = " + lUid + "; lTypeId = " + lTypeId);
                        BaseApp.getInstance(oContext).deleteCmdInfo(lCmdInfoId); // SQLiteAccount::deleteCmdInfo
                        iCloseCursor++;
                    } else {
                        oCmdOper.set(sCmdType);
                        // Connectivity is rechecked before every row so a drop partway through the
                        // batch stops execution instead of failing each remaining command.
                        bNetworkConnected = Utility.isNetworkConnected(oContext);
                        if (bNetworkConnected) {
                            bRs = oCmdOper.doExec(lTargetMailId, lCmdInfoId, sOrgFolder, lOriUid, sToFolder, lMailDate);
                            Log.d(TAG, "doExec::lCmdInfoId = " + lCmdInfoId + "; sType = " + sCmdType + "; bRs = " + bRs);
                            // The row is deleted right after doExec whatever bRs is, so a failed
                            // command is not retried from this queue.
                            BaseApp.getInstance(oContext).deleteCmdInfo(lCmdInfoId); // SQLiteAccount::deleteCmdInfo
                            iCloseCursor++;
                            // Only draft saves and sends produce result notifications; image
                            // fetches set a flag so old cached mail folders are pruned once after
                            // the loop.
                            bShowNotify = sCmdType.equals(_cmdTypeName.SAVE_DRAFT) || sCmdType.equals(_cmdTypeName.SEND_MAIL);
                            if (sCmdType.equals(_cmdTypeName.GET_MAIL_BLOCK_IMG) || sCmdType.equals(_cmdTypeName.GET_MAIL_IMG)) {
                                bNeedDeleteImgFile = true;
                            }
                            if (bShowNotify) {  // show or update notify
                                Log.d(TAG, "cmdOper.deleteIStoreFiles()");
                                // Runs for draft and send commands after execution whether it
                                // succeeded or not.
                                oCmdOper.deleteIStoreFiles(); // delete iStore files
                            }
                            if (bRs) {  // success
                                // Only a successful send gets a success notification, opening the
                                // Sent box when tapped; a successful draft save shows none.
                                if (bShowNotify && sCmdType.equals(_cmdTypeName.SEND_MAIL)) {
                                    bShowSendMailOk = true;
                                    String sFullBoxName = "INBOX.Sent";  // 送信成功後進入 Sent 目錄
                                    showCmdRsNotify(
                                            oCmdOper.getDraftOrSendMsg(),
                                            R.drawable.states_ok,
                                            sEmail,
                                            NotifyComm.NOTIFY_SEND_MAIL_OK, // 送信成功
                                            sFullBoxName
                                    );
                                }
                                // 執行成功才更新郵件 list
                                Log.d(TAG, "deleteCmdInfo::lCmdInfoId = " + lCmdInfoId);

                                String sCmdType__ = sCmdType;
                                // DELETE_AUTO is mapped to the concrete DELETE or TRASH outcome
                                // CmdOper chose, so the cache update matches what happened on the
                                // server.
                                if (sCmdType.equals(_cmdTypeName.DELETE_AUTO)) {
                                    sCmdType__ = oCmdOper.isDeleteForever() ? _cmdTypeName.DELETE : _cmdTypeName.TRASH;
                                }

                                Log.d(TAG, "SS::processListMails");
                                processListMails(hsNeedReloadFolder, hsUpdNeedReloadFolder, lCurrentMailId, oCmdOper, sCmdType__, sOrgFolder, lOriUid, sToFolder);
                                Log.d(TAG, "EE::processListMails");
                            } else {
                                Log.w(TAG, "cmd exec fail! wait next lWaitMs; deleteCmdInfo::lCmdInfoId = " + lCmdInfoId);
                                if (bShowNotify) {  // write fail(targetFolder maybe Draft folder)
                                    // A failed send notifies under the send-fail id and opens
                                    // INBOX; a failed draft save uses the draft-fail id and opens
                                    // the draft folder.
                                    showCmdRsNotify(
                                            oCmdOper.getDraftOrSendMsg(),
                                            R.drawable.states_error,
                                            sEmail,
                                            sCmdType.equals(_cmdTypeName.SEND_MAIL) ? NotifyComm.NOTIFY_SEND_MAIL_FAIL : NotifyComm.NOTIFY_SAVE_DRAFT_FAIL, // 1200 送信錯誤
                                            sCmdType.equals(_cmdTypeName.SEND_MAIL) ? "INBOX" : oCmdOper.getDraftFolderName()
                                    );
                                }
                            }
                        } else {  // 沒網路
                            NotifyComm.showNotifyNetworkUnable(oContext, mNM, sEmail, bNetworkConnected);
                            Log.w(TAG, "NO Internet");
                            // Leaves the loop at the first row found offline; that row and all
                            // later ones stay in SQLite for a later run.
                            break;
                        }
                    }
                } while (cur.moveToNext());
            } else {  // cmd get fail stop task
                Log.d(TAG, "cmd exec complete! Stop this task");
            }
        } catch (Exception ex) {
            Log.w(TAG, "Exception::", ex);
        } finally {
            if (null != cur) {
                cur.close();
            }
        }
        if (bNeedDeleteImgFile) { // 刪除太舊的圖片(假如有抓圖才做)
            deleteOldMail(oContext, lTargetMailId);
        }

        // Passes the accumulated open count so every database open made during this run is
        // balanced.
        BaseApp.closeDb(iCloseCursor);

        // Only non-empty sets are stored, so onDestroy never sees an entry with nothing to reload
        // or broadcast.
        if (hsNeedReloadFolder.size() > 0) {
            this.hmNeedReloadFolder.put(lTargetMailId, hsNeedReloadFolder); // onDestroy 時處理
        }
        if (hsUpdNeedReloadFolder.size() > 0) {
            this.hmUpdCacheMailFolder.put(lTargetMailId, hsUpdNeedReloadFolder); // onDestroy 時處理
        }
    }
    /**
     * Turns one successful command into cache edits and reload requests. For example, moving UID
     * 42 from INBOX to X removes 42 from the INBOX cache (INBOX queued for broadcast), queues X
     * for reload, and also queues .Unread and .Star for reload when 42 is cached there.
     */
    private void processListMails(HashSet<String> hsNeedReloadFolder, HashSet<String> hsUpdNeedReloadFolder, long lCurrentMailId, CmdOper oCmdOper, String sCmdType__, String sOrgFolder, long lOriUid, String sToFolder) {
        Log.i(TAG, "processListMails::sCmdType = " + sCmdType__ + "; sOrgFolder = " + sOrgFolder + "; lUid = " + lOriUid + "; sToFolder = " + sToFolder);
        if (sCmdType__.equals(_cmdTypeName.READ)) {
            updCacheMail(hsUpdNeedReloadFolder, lCurrentMailId, sCmdType__, sOrgFolder, lOriUid);
            updCacheMail(hsUpdNeedReloadFolder, lCurrentMailId, sCmdType__, ".Unread", lOriUid);
            // star folder 也要更新 Cache
            updCacheMail(hsUpdNeedReloadFolder, lCurrentMailId, sCmdType__, ".Star", lOriUid);
        } else if (sCmdType__.equals(_cmdTypeName.UN_READ)) {
            updCacheMail(hsUpdNeedReloadFolder, lCurrentMailId, sCmdType__, sOrgFolder, lOriUid);
            // updCacheMail returns false when UID is not in the .Unread cache, so that folder must
            // be reloaded to pick up the newly unread mail.
            if (!updCacheMail(hsUpdNeedReloadFolder, lCurrentMailId, sCmdType__, ".Unread", lOriUid)) {
                // 更新 UI 未讀狀態
                hsNeedReloadFolder.add(".Unread"); // cache 中沒有時，需重新跑更新 list mails 服務
            }
            // star folder 也要更新 Cache
            updCacheMail(hsUpdNeedReloadFolder, lCurrentMailId, sCmdType__, ".Star", lOriUid);
        } else if (sCmdType__.equals(_cmdTypeName.STAR)) {
            updCacheMail(hsUpdNeedReloadFolder, lCurrentMailId, sCmdType__, sOrgFolder, lOriUid);
            updCacheMail(hsUpdNeedReloadFolder, lCurrentMailId, sCmdType__, ".Unread", lOriUid);

            // The mail is not added to the .Star cache here, so that folder is reloaded from the
            // server instead.
            hsNeedReloadFolder.add(".Star"); // 更新 UI star 狀態
        } else if (sCmdType__.equals(_cmdTypeName.UN_STAR)) {
            updCacheMail(hsUpdNeedReloadFolder, lCurrentMailId, sCmdType__, sOrgFolder, lOriUid);
            updCacheMail(hsUpdNeedReloadFolder, lCurrentMailId, sCmdType__, ".Unread", lOriUid);
            // 若原本有存在 Star folder 則刪除
            delCacheMail(hsUpdNeedReloadFolder, lCurrentMailId, ".Star", lOriUid);

        } else if (sCmdType__.equals(_cmdTypeName.MOVE)) {
            delCacheMail(hsUpdNeedReloadFolder, lCurrentMailId, sOrgFolder, lOriUid);

            hsNeedReloadFolder.add(sToFolder);
            if (isCacheMailExist(lCurrentMailId, ".Unread", lOriUid)) {
                hsNeedReloadFolder.add(".Unread");
            }
            if (isCacheMailExist(lCurrentMailId, ".Star", lOriUid)) {
                hsNeedReloadFolder.add(".Star");
            }

        } else if (sCmdType__.equals(_cmdTypeName.TRASH)) {
            delCacheMail(hsUpdNeedReloadFolder, lCurrentMailId, sOrgFolder, lOriUid);

            // The trash box is reloaded to show the moved mail, while the unread view loses it
            // directly from cache.
            hsNeedReloadFolder.add("INBOX.Trash");
            delCacheMail(hsUpdNeedReloadFolder, lCurrentMailId, ".Unread", lOriUid);
            if (isCacheMailExist(lCurrentMailId, ".Star", lOriUid)) {
                hsNeedReloadFolder.add(".Star");
            }
        } else if (sCmdType__.equals(_cmdTypeName.DELETE)) {
            delCacheMail(hsUpdNeedReloadFolder, lCurrentMailId, sOrgFolder, lOriUid);
            delCacheMail(hsUpdNeedReloadFolder, lCurrentMailId, ".Unread", lOriUid);
            delCacheMail(hsUpdNeedReloadFolder, lCurrentMailId, ".Star", lOriUid);
        } else if (sCmdType__.equals(_cmdTypeName.SAVE_DRAFT)) {
            Log.d(TAG, "SAVE_DRAFT::needReloadFolder = " + oCmdOper.getDraftFolderName());
            hsNeedReloadFolder.add(oCmdOper.getDraftFolderName());
        } else if (sCmdType__.equals(_cmdTypeName.SEND_MAIL)) {
            Log.d(TAG, "SEND_MAIL::delCacheMail::folder = " + oCmdOper.getDraftFolderName() + "; lUid = " + lOriUid);
            // After a successful send the draft copy with the same UID is dropped from the draft
            // folder cache, and the Sent box is reloaded.
            delCacheMail(hsUpdNeedReloadFolder, lCurrentMailId, oCmdOper.getDraftFolderName(), lOriUid);
            hsNeedReloadFolder.add("INBOX.Sent");
        }
    }
    /**
     * 是否存在快取檔案
     */
    private boolean isCacheMailExist(long lCurrentMailId, String sFolder, long lTargetUid){
        boolean bRs = false;
        // Returns false both when the folder has no cached list and when no cached item carries
        // the UID; the cache itself is not changed.
        CacheListMails oCacheListMails = new CacheListMails(this, lCurrentMailId, sFolder);
        ArrayList<MailItem> aryData = oCacheListMails.getMailInfo();
        if(aryData == null){
            return false;
        }
        for (MailItem item: aryData) {
            if(lTargetUid == item.UID){
                bRs = true;
                break;
            }
        }
        return bRs;
    }
    /**
     * 將快取資料中要刪除的郵件移除
     */
    private void delCacheMail(HashSet<String> hsUpdNeedReloadFolder, long lCurrentMailId, String sFolder, long lTargetUid) {
        // Removes only the first cached item with the UID and saves the shortened list; a folder
        // with no cache or no match is neither saved nor queued for broadcast.
        CacheListMails oCacheListMails = new CacheListMails(this, lCurrentMailId, sFolder);
        ArrayList<MailItem> aryData = oCacheListMails.getMailInfo();
        if(aryData == null){
            return ;
        }
        for (int i = 0; i < aryData.size(); i++) {
            MailItem item = aryData.get(i);
            if(lTargetUid != item.UID){
                continue;
            }
            aryData.remove(i);
            oCacheListMails.save(aryData, aryData.size());
            hsUpdNeedReloadFolder.add(sFolder);  // 送廣播給 UI 更新列表地方
            break;
        }
    }
    /**
     * Returns true only when an item with the UID was found, changed through updCache and saved;
     * the caller uses false to fall back to a full folder reload.
     */
    private boolean updCacheMail(HashSet<String> hsUpdNeedReloadFolder, long lCurrentMailId, String sCmdType__, String sFolder, long lTargetUid) {
        boolean bRs = false;
        CacheListMails oCacheListMails = new CacheListMails(this, lCurrentMailId, sFolder);
        ArrayList<MailItem> aryData = oCacheListMails.getMailInfo();
        if(aryData == null){
            return false;
        }
        for (int i = 0; i < aryData.size(); i++) {
            MailItem item = aryData.get(i);
            if(lTargetUid != item.UID){
                continue;
            }
            item = updCache(sCmdType__, item);
            aryData.set(i, item);
            oCacheListMails.save(aryData, aryData.size());
            hsUpdNeedReloadFolder.add(sFolder);  // 送廣播給 UI 更新列表地方
            bRs = true;
            break;
        }
        return bRs;
    }
    /**
     * Only the read, unread, star and unstar types change the item; any other type returns it
     * unchanged.
     */
    private MailItem updCache(String sCmdType__, MailItem item) {
        if (sCmdType__.equals(_cmdTypeName.READ)) {
            item.setRead();
        } else if (sCmdType__.equals(_cmdTypeName.UN_READ)) {
            item.setUnread();
        } else if (sCmdType__.equals(_cmdTypeName.STAR)) {
            item.setStar();
        } else if (sCmdType__.equals(_cmdTypeName.UN_STAR)) {
            item.setUnStar();
        }
        return item;
    }
    /**
     * The set is copied into a list for the service call; an empty set starts no service.
     */
    private void updMailList(HashSet<String> hsFolder, long lTargetMailId, String sAccountKey, int iLoadNum) {
        ArrayList<String> ary = new ArrayList<String>();
        for (String sTargetFolder : hsFolder) {
            ary.add(sTargetFolder);
        }
        if (ary.size() > 0) {
            Utility.startService_LoadListMails(this, sAccountKey, lTargetMailId, iLoadNum, ary);
        }
    }
    // 刪除帳號下各 BOX 中太舊的郵件資料夾
    private static void deleteOldMail(Context oContext, long lMailId) {
        // Walks each numerically named directory under the account directory and prunes old mail
        // directories inside it through deleteBoxMails.
        PkgAcc oPkgAcc = new PkgAcc(oContext, lMailId);
        String sAccountDir = oPkgAcc.getAccountDir();
        int iMailDirId;
        File fOuterDir = new File(sAccountDir);
        if (!fOuterDir.isDirectory()) {
            return;
        }
        for (File fOuterDirLs : fOuterDir.listFiles()) {
            if (!fOuterDirLs.isDirectory()) {  // dir
                continue;
            }
            // Names that do not parse, and the name "0", both yield 0 and are skipped; the path is
            // rebuilt from the parsed number, not from the original name.
            iMailDirId = dirNameToInt(fOuterDirLs.getName());
            if(0 == iMailDirId){
                continue;
            }
            deleteBoxMails(sAccountDir + iMailDirId + "/");
        }
    }
    /**
     * Returns 0 when parsing fails, and callers treat 0 as "not a mail directory".
     */
    private static int dirNameToInt(String sDirName){
        int iDirNameId = 0;
        try {
            iDirNameId = Integer.parseInt(sDirName);
        } catch (NumberFormatException ex) {

        }
        return iDirNameId;
    }
    private static void deleteBoxMails(String sFolderBase) {
        String sMailDir;
        long lNowTime, lLastModifiedTime;
        int iMailDirId;
        Date d = new Date();
        // One timestamp is taken for the whole folder, so every mail directory in it is aged
        // against the same moment.
        lNowTime = d.getTime();
        File fOuterDir = new File(sFolderBase); // like INBOX
        if (!fOuterDir.isDirectory()) {
            return;
        }
        File oMailDir;
        for (File fOuterDirLs : fOuterDir.listFiles()) {
            if (!fOuterDirLs.isDirectory()) {  // 郵件資料夾
                continue;
            }
            iMailDirId = dirNameToInt(fOuterDirLs.getName());  // like 518216
            if(0 == iMailDirId){
                continue;
            }
            sMailDir = sFolderBase + iMailDirId + "/";
            oMailDir = new File(sMailDir);
            lLastModifiedTime = oMailDir.lastModified();
            // A directory last modified nine days ago is 777,600,000 ms old, above the 691,200,000
            // ms limit, so it is removed with everything in it; one modified seven days ago is
            // kept.
            if (lNowTime - lLastModifiedTime > CmdService.MAIL_KEEP_TIME) {
                // delete mail
                Log.d(TAG, "delete old mail dir::sMailDir = " + sMailDir);
                Utility.deleteAll(oMailDir);
            }
        }
    }

    /**
     * Show a notification while this service is running.
     */
    private void showCmdNotify(String sTitle, String sContentText, int iSmallIcon, String sSummaryText, String sFullBoxName, int iNotifyId) {
        // The same channel id is used for every notification, and the same notification id
        // replaces an earlier notification with that id.
        String channelId = getString(R.string.default_notification_channel_id);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(iSmallIcon)
                .setTicker(sContentText)  // The value, or message, is something to be displayed.
                .setContentTitle(sTitle)
                .setContentText(sContentText)
                .setAutoCancel(true)
                .setContentIntent(Utility.getNotifyClickIntent(this, sFullBoxName));  // 使用者點 notify 進去的地方
        // The expanded big-text style is added only with a non-empty summary; showCmdRsNotify
        // always passes an empty summary, so its notifications use the plain layout.
        if (!sSummaryText.equals("")) {
            // Sets the big view "big text" style and supplies the text that will be displayed in the detail area.
            mBuilder.setStyle(new NotificationCompat.BigTextStyle()  // Even though setBigContentTitle() and setSummaryText() are optional, it's good practice to include them
                    .bigText(sContentText)  // Overrides ContentText in the big form of the template.
                    .setSummaryText(sSummaryText)  // Set the first line of text after the detail section in the big form of the template.
                    .setBigContentTitle(sTitle)  // Overrides ContentTitle in the big form of the template.
            );
        }

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists only updates its name and description, so
            // the channel ends up named after the latest title.
            NotificationChannel channel = new NotificationChannel(channelId, sTitle, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(sContentText);
            mNM.createNotificationChannel(channel);

            mBuilder.setChannelId(channelId);
        }

        // mId allows you to update the notification later on.
        this.mNM.notify(iNotifyId, mBuilder.build());
    }
    /**
     * The second argument is shown as the notification text and the fourth is used as the
     * notification id, while the account email becomes the title.
     */
    private void showCmdRsNotify(String sCmdType, int iIconId, String sEmail, int iMailItemIndex, String sFullBoxName) {
        showCmdNotify(sEmail, sCmdType, iIconId, "", sFullBoxName, iMailItemIndex);
    }

    /**
     * The title is taken from Utility.getFullBoxName for the box, and the error icon is fixed.
     */
    private void showCmdFailNotify(String sFullBoxName, String sContentText, String sSummaryText, int iNotifyId) {
        showCmdNotify(Utility.getFullBoxName(this, sFullBoxName), sContentText, R.drawable.states_error, sSummaryText, sFullBoxName, iNotifyId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "onHandleIntent");
        // A missing mail id extra defaults to 0, which preCheckGetKey rejects without running any
        // command.
        long lMailId = intent.getExtras().getLong(NotifyComm.EXTRAS_lMailId, 0l);
        doCmd(lMailId);
    }
}
