/*
 * Static helpers for an Android mail client. They format dates, sizes and addresses for display,
 * and map dotted server folder paths such as INBOX.Sent.x to localized names. They also read,
 * write, size and delete files, rewrite mail HTML for quoting and offline images, build a bulletin
 * dialog, and start or schedule background services. The class holds no mutable state. One-shot
 * schedulers all go through getAlarmManager and getServicePendingIntent, and notification taps go
 * through getActivityPendingIntent. Several date methods share the pattern "yyyy/MM/dd HH:mm:ss",
 * so strings made by one can be parsed by another.
 */
package com.welrevia.appmail.utl;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.internal.StringMap;
import com.welrevia.appmail.CacheData;
import com.welrevia.appmail.ChipsItem;
import com.welrevia.appmail.Event;
import com.welrevia.appmail.FolderNumData;
import com.welrevia.appmail.MailItem;
import com.welrevia.appmail.R;
import com.welrevia.appmail.activity.BulletinBoard;
import com.welrevia.appmail.activity.LoginMail;
import com.welrevia.appmail.service.CmdService;
import com.welrevia.appmail.service.DeleteMailsService;
import com.welrevia.appmail.service.DeleteNotInListMailsCacheService;
import com.welrevia.appmail.service.FCMListenerService;
import com.welrevia.appmail.service.LoadListMailsService;
import com.welrevia.appmail.service.NotifyingService;
import com.welrevia.appmail.service.UpdWidgetService;
import com.welrevia.appmail.store.PkgAccBoxMail;
import com.welrevia.appmail.view.DownloadImgListener;
import com.belrodor.api.shared.EmailAddress;
import com.belrodor.api.shared.bulletin.Bulletin;
import com.belrodor.api.shared.uti.SharedUtility;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLSocket;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Utility {
    private static final String TAG = "Utility";

    public static final String MAIL_PAT = "^[_a-z0-9-]+([.][_a-z0-9-]+)*@[a-z0-9-]+([.][a-z0-9-]+)*$";

    /**
     * Throws instead of truncating: 42L returns 42, while 3000000000L is outside the int range and
     * raises IllegalArgumentException.
     */
    public static int safeLongToInt(long l) {
        if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE)
            throw new IllegalArgumentException
                    (l + " cannot be cast to int without changing its value.");
        return (int) l;
    }

    /**
     * Formats as "yyyy/MM/dd HH:mm", then checks the leading year against the device calendar's
     * current year; when they match, substring(5) drops the four year digits and the slash, so a
     * time this year yields "MM/dd HH:mm" and an older one keeps its year.
     */
    public static String getSimpleDate(Timestamp time_stamp) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        Date sDate = new Date(time_stamp.getTime());
        String date = formatter.format(sDate);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        String cDate = String.valueOf(calendar.get(Calendar.YEAR));
        if (date.startsWith(cDate)) {
            date = date.substring(5);
        }
        return date;
    }

    /**
     * Uses the same "yyyy/MM/dd HH:mm:ss" pattern that getDate and getMailItemDate parse, so its
     * output can be fed back to them.
     */
    public static String getNowDateTime() {
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(
                "yyyy/MM/dd HH:mm:ss");
        java.util.Date date = new java.util.Date();
        return sdf.format(date);
    }

    /**
     * The argument is parsed as a "yyyy/MM/dd HH:mm:ss" date string and shortened through
     * getSimpleDate; if parsing fails the stack trace is printed and the input is returned
     * unchanged, so callers always get a displayable string.
     */
    public static String getDate(String url) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        try {
            Date sDate = formatter.parse(url);
            Timestamp time_stamp = new Timestamp(sDate.getTime());
            url = Utility.getSimpleDate(time_stamp);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return url;
    }

    public static String getBoxName(Context mContext, String sFullBoxName) {
        return getBox(mContext, sFullBoxName, false);
    }

    public static String getFullBoxName(Context mContext, String sFullBoxName) {
        return getBox(mContext, sFullBoxName, true);
    }

    /**
     * Resolves a dotted folder path to a display name. Virtual folders (".Star", ".Unread",
     * "sent_sent") map straight to fixed strings, and any single-segment path maps to the Inbox
     * string whatever its text. When the second segment is Drafts, Sent or Trash, its localized
     * string resource is used. Otherwise bFull drops the first six characters (the length of an
     * "INBOX." prefix), and the short form takes the last segment: "INBOX.Work.Tax" gives
     * "Work.Tax" or "Tax".
     */
    private static String getBox(Context mContext, String sFullBoxName, boolean bFull) {
        // A null path is logged and shown as an empty name rather than throwing.
        if (null == sFullBoxName) {
            android.util.Log.w(TAG, "sFullBoxName = null");
            return "";
        }

        if (sFullBoxName.equals(".Star")) {
            return mContext.getString(R.string.star);
        } else if (sFullBoxName.equals(".Unread")) {
            return mContext.getString(R.string.Unread);
        } else if (sFullBoxName.equals("sent_sent")) {
            return mContext.getString(R.string.sent_sent);
        }

        // Split on literal dots, since split takes a regex and a bare "." would match every
        // character.
        String[] aBoxs = sFullBoxName.split("\\.");
        if (1 == aBoxs.length)//Inbox
            return mContext.getString(R.string.INBOX);

        String sSpeBox = aBoxs[1];
        // Only these three names are localized; other top-level folders keep their server
        // spelling.
        boolean bSpeFolder = sSpeBox.equals("Drafts") ||
                sSpeBox.equals("Sent") ||
                sSpeBox.equals("Trash");
        if (bSpeFolder) {
            if (2 == aBoxs.length) {
                // Precondition: string resources named exactly Drafts, Sent and Trash must exist.
                // getIdentifier returns 0 otherwise, and getString(0) throws
                // Resources.NotFoundException.
                return mContext.getString(mContext.getResources().getIdentifier(sSpeBox, "string", mContext.getPackageName()));
            } else if (bFull) {
                // Full form of a subfolder of a localized folder: "INBOX.Sent.Old" becomes the
                // localized Sent string followed by ".Old". The short form of the same path falls
                // through below and yields "Old".
                String sFinalName = mContext.getString(
                        mContext.getResources().
                                getIdentifier(sSpeBox, "string", mContext.getPackageName()));
                for (int i = 2; i < aBoxs.length; i++) {
                    sFinalName += "." + aBoxs[i];
                }
                return sFinalName;
            }
        }
        return bFull ? sFullBoxName.substring(6) : aBoxs[aBoxs.length - 1];
    }

    /**
     * Uses 1024-based thresholds with DecimalFormat "##0.00", so KB and MB values always show two
     * decimals and there is no unit above MB. For example, 500 gives "500 B", 1536 gives "1.50 KB"
     * and 3145728 gives "3.00 MB". The decimal separator follows the default locale.
     */
    public static String humanSize(long l) {
        DecimalFormat df = new DecimalFormat("##0.00");
        if ((float) (((double) l) / 1024) < 1)
            return l + " B";
        else if ((float) (((double) l) / 1024) / 1024 < 1)
            return df.format((float) (((double) l) / 1024)) + " KB";
        else
            return df.format((float) (((double) l) / 1024) / 1024) + " MB";
    }

    /**
     * Picks the message from the current connectivity: with a network the failure is reported as a
     * setup problem, without one as a connection problem. isNetworkConnected may also cancel
     * connection notifications as a side effect.
     */
    public static void showMsg_ConnectFail(Context mContext) {
        if (Utility.isNetworkConnected(mContext)) {
            Utility.showBaseMsg(mContext, R.string.msg_connect_setup_fail, false);
        } else {
            Utility.showBaseMsg(mContext, R.string.msg_connect_fail, false);
        }
    }

    /**
     * Shows a dialog with a single OK button placed in the negative slot that just cancels it.
     * bCancelable controls dismissal by back press or an outside touch. An AlertDialog needs an
     * Activity context and the UI thread.
     */
    public static void showBaseMsg(Context mContext, int iResMsg, boolean bCancelable) {
        new AlertDialog.Builder(mContext)
                .setMessage(iResMsg)
                .setNegativeButton(R.string.btn_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                            }
                        })
                .setCancelable(bCancelable)
                .show();
    }

    /**
     * Despite its name, this only installs StrictMode policies. The thread policy applies to the
     * calling thread alone and logs disk and network access there. The VM policy applies
     * process-wide and, because of penaltyDeath, kills the process when a leaked SQLite or
     * Closeable object is detected.
     */
    public static void setNetwork() {
        StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder()
                .detectDiskReads()
                .detectDiskWrites()
                .detectNetwork()
                .penaltyLog()
                .build();
        StrictMode.setThreadPolicy(threadPolicy);

        StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder()
                .detectLeakedSqlLiteObjects()
                .detectLeakedClosableObjects()
                .penaltyLog()
                .penaltyDeath()
                .build();

        StrictMode.setVmPolicy(vmPolicy);
    }

    /**
     * setFocusable must come before requestFocus, because a view that is not focusable refuses the
     * request and the call returns false.
     */
    public static void setFocus(View view) {
        view.setFocusable(true);
        view.requestFocus();
        view.setFocusableInTouchMode(true);
    }

    /**
     * Mirrors setFocus: clearing focus while the view is still focusable lets the framework move
     * focus elsewhere before the flags are dropped.
     */
    public static void unSetFocus(View view) {
        view.setFocusable(false);
        view.clearFocus();
        view.setFocusableInTouchMode(false);
    }

    /**
     * Converts simple HTML to plain text, and the order of replacements matters. Block tags become
     * newlines and runs of newlines collapse before <br/> is handled, so
     * "<div>a</div><div>b</div>" becomes "\na\nb\n", while consecutive <br/> tags still give blank
     * lines. Style blocks go before the generic tag strip so CSS text is not left behind. Entities
     * are decoded last so a decoded "<" is not stripped as a tag. Only the exact form "<br/>"
     * turns into a newline; "<br>" is simply removed.
     */
    public static String getReplaceHtmlTag(String sMsg) {
        sMsg = sMsg
                .replaceAll("<div>", "\n")
                .replaceAll("</div>", "\n")
                .replaceAll("<td>", "\n")
                .replaceAll("[\n]+", "\n")
                .replaceAll("<br\\/>", "\n")
                .replaceAll("<style[^<]+</style>", "")
                .replaceAll("<[^>]+>", "")
                .replaceAll("&nbsp;", " ")
                .replaceAll("&lt;", "<")
                .replaceAll("&gt;", ">");
        return sMsg;
    }

    public static void overridePendingTransition(Activity activity) {
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Returns "" when the address is empty. sMail must not be null, because equals is called on
     * it.
     */
    public static String getFormatNameMail(String sName, String sMail) {
        return !sMail.equals("") ? getFormatMail(sName, sMail) : "";
    }

    /**
     * Falls back to the bare name for a null or empty address, unlike getFormatNameMail, which
     * returns "".
     */
    public static String getShowNameMail(String sName, String sMail) {
        return (null == sMail) || sMail.equals("") ? sName : getFormatMail(sName, sMail);
    }

    public static String getFormatMail(String sName, String sMail) {
        return sName + " <" + sMail + ">";
    }

    /**
     * Builds up to two lines, each prefixed with "\n", from format resources that take the count
     * as their argument. substring(1) then drops the first newline. With 3 moved and 0 failed,
     * only the moved line is shown; with both counts zero, no toast appears.
     */
    public static void showRsMsg(Context context, int nMoved, int nMovedFailed, int iResMoved, int iResMoveFailed) {
        String sMsg = "";
        if (nMoved > 0) {
            sMsg = "\n" + context.getString(iResMoved, nMoved);
        }

        if (nMovedFailed > 0) {
            sMsg += "\n" + context.getString(iResMoveFailed, nMovedFailed);
        }
        android.util.Log.d(TAG, "nMoved = " + nMoved + "; nMovedFailed = " + nMovedFailed);

        if (sMsg.equals(""))
            return;
        Toast.makeText(context, sMsg.substring(1), Toast.LENGTH_LONG).show();
    }

    /**
     * Deletes depth-first so each directory is empty before its own delete. A path that does not
     * exist counts as success. The first child that fails to delete stops the walk and returns
     * false, leaving the rest in place. When listFiles returns null, the method returns true
     * without deleting the directory.
     */
    public static boolean deleteAll(File file) {
        if (!file.isDirectory()) {
            if (file.exists()) {
                return file.delete();
            }
            return true;
        }

        if (!file.exists()) {
            return true;
        }

        File[] aChildDirFiles = file.listFiles();
        if (aChildDirFiles == null) {
            return true;
        }

        for (File childDirFile : aChildDirFiles) {
            android.util.Log.d(TAG, "childDirFile.getPath() = " + childDirFile.getPath());
            if (!deleteAll(childDirFile)) {
                return false;
            }
        }
        return file.delete();
    }
    /**
     * Creates a missing file together with its parent directories and returns createNewFile's
     * result, or updates the timestamp of an existing file. Failures are thrown as IOException, so
     * false comes back only when createNewFile finds the file already present.
     */
    public static boolean touch(File file) throws IOException {
        if (!file.exists()) {
            final File parent = file.getParentFile();
            if ((parent != null) && (!parent.exists())) {
                if (!parent.mkdirs()) {
                    throw new IOException("Cannot create parent directories for file: " + file);
                }
            }
            return file.createNewFile();
        }

        boolean success = file.setLastModified(System.currentTimeMillis());
        if (!success) {
            throw new IOException("Unable to set the last modification time for " + file);
        }
        return success;
    }

    /**
     * getBlockSize is widened to long before the multiplication, so the byte count of free
     * external storage does not overflow int on large volumes.
     */
    public static long getAvailaleSize() {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    /**
     * Sums regular-file lengths recursively. A plain file passed in reports 0, because listFiles
     * returns null for a non-directory, so callers must pass a directory.
     */
    public static long getFolderSize(File file) {
        if (!file.exists()) {
            return 0;
        }

        long size = 0;
        File[] aFiles = file.listFiles();
        if (aFiles == null)
            return 0;

        for (File f : aFiles) {
            size += f.isFile() ? f.length() : getFolderSize(f);
        }
        return size;
    }

    /**
     * Writes with the platform default charset, overwriting or appending according to bAppend. Any
     * write exception returns false. close() runs the writer before the stream so buffered
     * characters reach fos before it closes, and because close() swallows IOException the result
     * reflects only the write call.
     */
    public static boolean saveToFile(String sFileName, String sData, boolean bAppend) {
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        try {
            fos = new FileOutputStream(new File(sFileName), bAppend);
            osw = new OutputStreamWriter(fos);
            osw.write(sData);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            Utility.close(osw, fos);
        }
        return true;
    }

    /**
     * Returns null when the file is missing or reading fails, so callers must tell null apart from
     * "" (an existing empty file).
     */
    public static String getFileData(File file) {
        if (!file.exists()) {
            return null;
        }
        FileInputStream fis = null;
        String sData = null;
        try {
            fis = new FileInputStream(file);
            sData = getFileData(fis);
            fis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Utility.close(fis);
        }
        return sData;
    }

    /**
     * Reads line by line and appends "\n" after every line, including the last. Line endings are
     * therefore normalized: "a\r\nb" becomes "a\nb\n". Closing the BufferedReader also closes the
     * stream passed in.
     */
    public static String getFileData(FileInputStream fis) throws IOException {
        InputStreamReader inputreader = new InputStreamReader(fis);
        StringBuffer sb_data = new StringBuffer();
        BufferedReader buffreader = new BufferedReader(inputreader);
        String sData;
        while ((sData = buffreader.readLine()) != null) {
            sb_data.append(sData).append("\n");
        }
        buffreader.close();
        return sb_data.toString();
    }

    /**
     * Tapping opens LoginMail with the folder in the extras. The uptime-based action set in
     * getActivityPendingIntent keeps notifications for different folders from sharing one
     * PendingIntent.
     */
    public static PendingIntent getNotifyClickIntent(Context context, String Notifying_Folder) {
        Intent intent = new Intent(context, LoginMail.class);
        Bundle extras = new Bundle();
        extras.putString(CacheData.NOTIFYING_FOLDER, Notifying_Folder);
        intent.putExtras(extras);
        return getActivityPendingIntent(context, intent);
    }

    /**
     * Opens BulletinBoard for the given mail id, also through a uniquely keyed PendingIntent.
     */
    public static PendingIntent getNotifyClickIntent(Context context, long lMailId) {
        Intent intent = new Intent(context, BulletinBoard.class);
        intent.putExtra("lMailId", lMailId);
        return getActivityPendingIntent(context, intent);
    }

    /**
     * Matches on the fully qualified class name. The loop keeps going after a hit, but only
     * whether any entry matched affects the result.
     */
    public static boolean isServiceRunning(Context mContext, String className) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

        // Loop through the running services
        for (ActivityManager.RunningServiceInfo service : services) {
            if (className.equals(service.service.getClassName())) {
                // The service is running
                isRunning = true;
            }
        }
        return isRunning;
    }

    /**
     * Checking the prefix with a trailing dot counts subfolders such as "INBOX.Drafts.x" while
     * excluding siblings like "INBOX.Drafts2".
     */
    public static boolean isDraftDirs(String folderFullName) {
        return folderFullName.equals("INBOX.Drafts") || isSubDraftDirs(folderFullName);
    }

    public static boolean isSubDraftDirs(String folderFullName) {
        return folderFullName.startsWith("INBOX.Drafts.");
    }

    public static boolean isSentDirs(String folderFullName) {
        return folderFullName.equals("INBOX.Sent") || folderFullName.startsWith("INBOX.Sent.");
    }

    /**
     * isTrashDirs covers the Trash folder and its subfolders; isTrashDir matches only the
     * top-level "INBOX.Trash".
     */
    public static boolean isTrashDirs(String folderFullName) {
        return isTrashDir(folderFullName) || folderFullName.startsWith("INBOX.Trash.");
    }

    public static boolean isTrashDir(String folderFullName) {
        return folderFullName.equals("INBOX.Trash");
    }

    /**
     * ".Star" and ".Unread" are the virtual folder names that getBox also maps to localized
     * strings.
     */
    public static boolean isStarDir(String folderFullName) {
        return folderFullName.equals(".Star");
    }

    public static boolean isUnreadDir(String folderFullName) {
        return folderFullName.equals(".Unread");
    }

    /**
     * The set is iterated as Object because at runtime it can hold StringMap entries as well as
     * EmailAddress objects. Those entries are rebuilt from their "name" and "address" keys. A null
     * set gives null, not an empty list. Every address must be non-null, since equals and split
     * are called on it.
     */
    public static List<ChipsItem> getContacts(HashSet<EmailAddress> hsMail) {
        if (hsMail == null)
            return null;
        List<ChipsItem> list = new ArrayList<ChipsItem>();
        String mail;
        for (Object contacts : hsMail) {
            EmailAddress mContact;
            if (contacts instanceof EmailAddress)
                mContact = (EmailAddress) contacts;
            else {
                StringMap contactMap = (StringMap) contacts;
                mContact = new EmailAddress((String) contactMap.get("name"), (String) contactMap.get("address"));
            }
            mail = mContact.getAddress();
            String name = mContact.getName();
            if (name == null || mail.equals(name)) {
                name = mail.split("@")[0];
            }
            list.add(new ChipsItem(name, mail));
        }
        return list;
    }

    /**
     * Joins "name <mail>" entries with sSplit and then cuts the leading separator. With ", ", two
     * contacts give "a <a@x>, b <b@y>". Order follows HashSet iteration, not insertion, and a null
     * or empty set gives "".
     */
    public static String getNameMail(HashSet<EmailAddress> hsMail, String sSplit) {
        if (hsMail == null)
            return "";

        String sAll2 = "";
        String name, mail;
        for (Object contacts : hsMail) {
            EmailAddress mContact;
            if (contacts instanceof EmailAddress)
                mContact = (EmailAddress) contacts;
            else {
                StringMap contactMap = (StringMap) contacts;
                mContact = new EmailAddress((String) contactMap.get("name"), (String) contactMap.get("address"));
            }
            mail = mContact.getAddress();
            name = mContact.getName();
            if (name == null || mail.equals(name)) {
                name = mail.split("@")[0];
            }
            sAll2 += sSplit + Utility.getFormatMail(name, mail);
        }
        if (sAll2.equals(""))
            return "";
        else
            return sAll2.substring(sSplit.length(), sAll2.length());
    }

    /**
     * Same name fallback and joining as getNameMail, but names only and with a fixed ", "
     * separator. Unlike the two methods above, the loop casts each element to EmailAddress, so a
     * StringMap entry would throw ClassCastException here.
     */
    public static String getName(HashSet<EmailAddress> hsMail) {
        if (hsMail == null)
            return "";

        String sAll2 = "";
        String name, mail;
        for (EmailAddress mContact : hsMail) {
            mail = mContact.getAddress();
            name = mContact.getName();
            if (name == null || mail.equals(name)) {
                name = mail.split("@")[0];
            }
            sAll2 += ", " + name;
        }
        if (sAll2.equals(""))
            return "";
        else
            return sAll2.substring(2, sAll2.length());
    }

    /**
     * Closes in argument order, skips nulls and ignores IOException so one failing close does not
     * stop the rest.
     */
    public static void close(Closeable... closes) {
        for (Closeable cls : closes) {
            if (cls == null)
                continue;
            try {
                cls.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Starts CmdService immediately, with the mail id under NotifyComm.EXTRAS_lMailId.
     */
    public static void startCmdService(Context context, long lMailId) {
        Intent service = new Intent(context, CmdService.class);
        service.putExtra(NotifyComm.EXTRAS_lMailId, lMailId);
        context.startService(service);
    }

    private static final int ASYNC_TASK_NUM = 10;

    /**
     * Every call creates a new pool of ASYNC_TASK_NUM threads. The caller owns it, and nothing
     * here shuts it down.
     */
    public static Executor getExecutor() {
        return Executors.newFixedThreadPool(ASYNC_TASK_NUM);
    }

    public static final String CALENDAR_INFO_KEY = "calendar_info";
    public static final String NO_LOAD_CALENDAR_KEY = "no_load_calendar";
    public static final String SAVED_EVENT_KEY = "saved_event";

    /**
     * Fixed numeric codes 0 to 3 that must stay in step with getSendTypeByInt. A null sendType
     * throws NullPointerException at the switch.
     */
    public static int getSendTypeAsInt(Bulletin.SendType sendType) {
        int ret = 0;// SENDALL
        switch (sendType) {
            case SENDALL:
                ret = 0;
                break;
            case SENDBYDEP:
                ret = 1;
                break;
            case SENDBYDOMAIN:
                ret = 2;
                break;
            case SENDBYGROUP:
                ret = 3;
                break;
        }
        return ret;
    }

    /**
     * Inverse of getSendTypeAsInt. Any int outside 0 to 3 falls back to SENDALL rather than
     * failing.
     */
    public static Bulletin.SendType getSendTypeByInt(int sendType) {
        Bulletin.SendType ret = Bulletin.SendType.SENDALL;
        switch (sendType) {
            case 0:
                ret = Bulletin.SendType.SENDALL;
                break;
            case 1:
                ret = Bulletin.SendType.SENDBYDEP;
                break;
            case 2:
                ret = Bulletin.SendType.SENDBYDOMAIN;
                break;
            case 3:
                ret = Bulletin.SendType.SENDBYGROUP;
                break;
        }
        return ret;
    }

    /**
     * Broadcasts the per-folder count map under EXTRA_BOX_NUM_OFFSET. HashMap is sent through the
     * Serializable extra, so FolderNumData values must serialize for delivery to succeed.
     */
    public static void updListBoxesOffset(HashMap<String, FolderNumData> mBoxNumData, Context context) {
        Intent sendIntent = new Intent(BroadcastComm.BROADCAST_ACTION_FolderMails_UPD_BOX_NUM_OFFSET);
        sendIntent.putExtra(BroadcastComm.EXTRA_BOX_NUM_OFFSET, mBoxNumData);
        context.sendBroadcast(sendIntent);
    }

    public static void updListBoxesTree(Context context, long lMailId) {
        Intent sendIntent = new Intent(BroadcastComm.BROADCAST_ACTION_FolderMails_UPD_TREE);
        sendIntent.putExtra(BroadcastComm.EXTRA_MAIL_ID, lMailId);
        context.sendBroadcast(sendIntent);
    }

    public static boolean dealImg(PkgAccBoxMail mPkgAccBoxMail, String sMailContent,
                                  DownloadImgListener downloadImgListener) {
        // getMailDir must end with a path separator, since "img_" is appended directly both here
        // and in the saveImg path.
        String sNewImgUrlPrefix = "file:///" + mPkgAccBoxMail.getMailDir() + "img_";
        Document doc = Jsoup.parse(sMailContent);
        Elements elements = doc.getElementsByTag("img");
        if (elements == null || elements.size() <= 0)
            return false;

        // Originals are stored before the src is overwritten, because the rewritten document no
        // longer holds them.
        SparseArray<String> mSparseArray_OldImgUrl = new SparseArray<String>(elements.size());
        for (int i = 0; i < elements.size(); i++) {
            Element element = elements.get(i);
            mSparseArray_OldImgUrl.put(i, element.attr("src"));
            // data:image sources are already embedded in the HTML, so they keep their src and are
            // skipped in the download loop.
            if ((element.attr("src") == null) || !element.attr("src").startsWith("data:image")) {
                element.attr("src", sNewImgUrlPrefix + i);
            }
        }

        downloadImgListener.onFinishReplaceURL(doc.toString());

        boolean bDownloadAllImg = true;
        for (int i = 0; i < mSparseArray_OldImgUrl.size(); i++) {
            if ((mSparseArray_OldImgUrl.valueAt(i) != null) && mSparseArray_OldImgUrl.valueAt(i).startsWith("data:image")) {
                continue;
            }

            // The SparseArray key is the image's position, so the file name here matches the src
            // written above.
            if (mPkgAccBoxMail.saveImg(mPkgAccBoxMail.getMailDir() + "img_" + mSparseArray_OldImgUrl.keyAt(i), mSparseArray_OldImgUrl.valueAt(i))) {
                downloadImgListener.onFinishDownload(mSparseArray_OldImgUrl.valueAt(i));
            } else
                bDownloadAllImg = false;
        }

        if (bDownloadAllImg) {
            downloadImgListener.onFinishDownloadAllImg();
        }
        return true;
    }

    /**
     * Anything under 1024 bytes is reported as "1 KB"; larger values use KB or MB. The regex
     * truncates rather than rounds to two decimals, then drops a ".0" or ".00" tail. For example,
     * 1024 gives "1 KB", 1536 gives "1.5 KB" and 2500000 (2.3841…) gives "2.38 MB".
     */
    public static String getSuitableSize(long lSize) {
        String _extension = " KB";
        double _size;
        if (lSize < 1024) _size = 1;
        else if (lSize < 1048576) {
            _size = ((double) lSize) / 1024d;
        } else {
            _size = ((double) lSize) / 1048576d;
            _extension = " MB";
        }
        String sec_val = String.valueOf(_size);
        sec_val = sec_val.replaceAll("(\\.\\d{1,2})\\d*$", "$1");
        sec_val = sec_val.replaceAll("\\.0+$", "");
        return sec_val + _extension;
    }

    /**
     * Equals the opening of the markup that quotaContentTitle emits, so text can be split where
     * the quoted part starts.
     */
    public static final String SPLIT_MAILPAT_EDIT_WITH_QUOTE = "<blockquote";

    /**
     * Builds an Apache HttpClient whose pooled connection manager can be shared across threads,
     * registering http on port 80 and https on port 443. Any exception during setup falls back to
     * a plain DefaultHttpClient with default settings.
     */
    public static HttpClient getHttpClient() {
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);
            // The KeyStore passed to the superclass is loaded empty; both socket methods are
            // overridden to create sockets from CmdOper.getSSLSocketFactory() instead.
            SSLSocketFactory sf = new SSLSocketFactory(trustStore) {
                @Override
                public Socket createSocket(Socket socket, String host, int port,
                                           boolean autoClose) throws IOException, UnknownHostException {
                    Socket sslSocket = CmdOper.getSSLSocketFactory().createSocket(socket, host, port, autoClose);
                    // Layered sockets are checked against the requested host with the verifier set
                    // below; a mismatch throws from verify, so the socket is never returned.
                    if (sslSocket instanceof SSLSocket) {
                        getHostnameVerifier().verify(host, (SSLSocket) sslSocket);
                    }
                    return sslSocket;
                }

                @Override
                public Socket createSocket() throws IOException {
                    return CmdOper.getSSLSocketFactory().createSocket();
                }
            };
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            BasicHttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, registry);

            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {

            return new DefaultHttpClient();
        }
    }


    /**
     * The extension is lowercased before lookup. When the URL has no extension or the type is
     * unknown, "application/octet-stream" is returned, so the result is never null.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap
                    .getSingleton()
                    .getMimeTypeFromExtension(extension.toLowerCase());
        }
        if (type == null)
            type = "application/octet-stream";
        return type;
    }

    public static String getMimeType(File file) {
        return getMimeType(Uri.fromFile(file).toString());
    }

    /**
     * Quoted header from quotaContentTitle followed by the body from
     * SharedUtility.quotaContentBody.
     */
    public static StringBuilder quotaContent(Context context, String sending, MailItem forwardMail) {
        return quotaContentTitle(context, sending, forwardMail).append(SharedUtility.quotaContentBody(sending));
    }

    /**
     * Opens a blockquote with a left border, then an inner div holding the header lines:
     * original-mail label, From, To, Cc, Date and Subject. The To and Cc lines appear only when
     * non-empty, so both fields must be non-null.
     */
    public static StringBuilder quotaContentTitle(Context context, String sending, MailItem forwardMail) {
        StringBuilder msgBuf = new StringBuilder();
        msgBuf.append("<blockquote style='margin:0 0 0 .8ex;border-left:1px #ccc solid;padding-left:1ex'>");
        msgBuf.append("<div>&nbsp;</div><div>" + context.getResources().getString(R.string.orgMail));
        msgBuf.append("<div><b>" + context.getResources().getString(R.string.from) + " </b>"
                + forwardMail.FROM_NAME + "&lt;" + forwardMail.FROM_MAIL + "&gt;</div>");

        // To and Cc go through replaceMailFormat so their angle brackets show as text and their
        // newlines become line breaks.
        if (!forwardMail.TO.equals("")) {
            msgBuf.append("<div><b>" + context.getResources().getString(R.string.to) + " </b>"
                    + Utility.replaceMailFormat(forwardMail.TO) + "</div>");
        }

        if (!forwardMail.CC.equals("")) {
            msgBuf.append("<div><b>" + context.getResources().getString(R.string.cc) + " </b>"
                    + Utility.replaceMailFormat(forwardMail.CC) + "</div>");
        }

        msgBuf.append("<div><b>" + context.getResources().getString(R.string.date) + " </b>" + forwardMail.DATE + "</div>");
        msgBuf.append("<div><b>" + context.getResources().getString(R.string.Subject) + " </b>" + forwardMail.SUBJECT + "</div>");
        msgBuf.append("<div><br/></div>");

        // This closes only the inner div; the blockquote stays open, so whatever is appended after
        // this builder lands inside the quote.
        msgBuf.append("</div>");
        return msgBuf;
    }

    public static final String TAG_blockquote = "blockquote";
    public static final String TAG_BR = "<br/>";

    /**
     * Brackets are escaped before <br/> is inserted, so the break tag itself is not escaped: "A
     * <a@x>\nB <b@y>" becomes "A &lt;a@x&gt;<br/>B &lt;b@y&gt;".
     */
    private static String replaceMailFormat(String sMails) {
        return sMails.replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br/>");
    }

    /**
     * Inflates the bulletin layout and fills the title, publisher header and message from
     * FCMListenerService bundle keys. The footer shows the current device time in a 12-hour format
     * with AM/PM and time zone, not a time taken from the bundle. The caller must show the
     * returned dialog.
     */
    public static Dialog createBulletinDialog(Context context,
                                              Bundle mBundle,
                                              View.OnClickListener mOnClickListenerClose,
                                              View.OnClickListener mOnClickListenerGoBulletin) {
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd a hh:mm zz");
        String sPublishDate = dateFormat.format(new Date());
        String title = mBundle.getString(FCMListenerService.TITLE);

        View mBulletinDialogView = LayoutInflater.from(context).inflate(R.layout.activity_bulletin_notice, null);
        Button btnDialogCloseBulletin = (Button) mBulletinDialogView.findViewById(R.id.bulletin_dialog_close);
        Button btnDialogGoBulletin = (Button) mBulletinDialogView.findViewById(R.id.bulletin_dialog_goBulletin);

        ((TextView) mBulletinDialogView.findViewById(R.id.bulletin_dialog_title)).setText(title);
        ((TextView) mBulletinDialogView.findViewById(R.id.bulletin_dialog_header)).setText(mBundle.getString(FCMListenerService.PUBLISHER) + " :");
        ((TextView) mBulletinDialogView.findViewById(R.id.bulletin_dialog_message)).setText(mBundle.getString(FCMListenerService.CONTENT));
        ((TextView) mBulletinDialogView.findViewById(R.id.bulletin_dialog_footer)).setText(sPublishDate);

        btnDialogCloseBulletin.setOnClickListener(mOnClickListenerClose);
        // "logout" defaults to true when absent. In that case the go button and separator are
        // hidden and the close button gets the selector background; the go listener is attached
        // only when the flag is false.
        final boolean bOnlyLogout = mBundle.getBoolean("logout", true);
        if (bOnlyLogout) {
            mBulletinDialogView.findViewById(R.id.bulletin_dialog_bulletin_separated).setVisibility(View.GONE);
            mBulletinDialogView.findViewById(R.id.bulletin_dialog_goBulletin).setVisibility(View.GONE);
            btnDialogCloseBulletin.setBackground(context.getResources().getDrawable(R.drawable.bulletin_notice_dialog_button_selector));
        } else
            btnDialogGoBulletin.setOnClickListener(mOnClickListenerGoBulletin);

        Dialog dialog = new Dialog(context, R.style.dialog);

        // Back press cannot dismiss the dialog, so the close or go listener must dismiss it.
        dialog.setCancelable(false);
        dialog.setContentView(mBulletinDialogView);
        return dialog;
    }


    /**
     * Starts LoadListMailsService right away with mail id, key, load count and the folders to
     * change, unlike the schedulers below that go through AlarmManager.
     */
    public static void startService_LoadListMails(Context mContext, String key, long lMailId, int LOAD_MAIL_NUM, ArrayList<String> needChangeBoxes) {
        Intent loadListMailsService = new Intent(mContext, LoadListMailsService.class);
        loadListMailsService.putExtra(NotifyComm.EXTRAS_lMailId, lMailId);
        loadListMailsService.putExtra(LoadListMailsService.EXTRAS_NEED_CHANGE_BOXES, needChangeBoxes);
        loadListMailsService.putExtra(LoadListMailsService.EXTRAS_KEY, key);
        loadListMailsService.putExtra(LoadListMailsService.EXTRAS_LOAD_MAIL_NUM, LOAD_MAIL_NUM);
        mContext.startService(loadListMailsService);
    }

    /**
     * Re-arms the repeating new-mail check from the interval in Config. An interval of 0 or less
     * leaves only the cancel in effect, which disables polling. The first run fires at the current
     * time, and AlarmManager.RTC does not wake a sleeping device.
     */
    public static void startService_NotifyingService(Context mContext) {
        long checkNewMailMilliSec = new Config(mContext).getCheckNewMailMilliSec();

        AlarmManager alarmMgr = getAlarmManager(mContext);
        PendingIntent alarmIntent;
        // On Android O and later, background service starts are restricted, so the alarm uses a
        // foreground-service PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final Intent intent = new Intent(mContext, NotifyingService.class);
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            alarmIntent = PendingIntent.getForegroundService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            alarmIntent = PendingIntent.getService(mContext, 0, new Intent(mContext, NotifyingService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // The PendingIntent here has no unique action, so it matches the one from any earlier call
        // and this cancel removes the previous repeating alarm before a new one is set.
        alarmMgr.cancel(alarmIntent);

        if (checkNewMailMilliSec > 0) {
            alarmMgr.setRepeating(AlarmManager.RTC, getNowTime(), checkNewMailMilliSec, alarmIntent);
        }
    }

    /**
     * Returns null on any parse failure (logged), so callers must null-check.
     */
    public static <T> T fromJson(String json, Class<T> classObj) {
        try {
            Gson gson = new Gson();
            return gson.fromJson(json, classObj);
        } catch (Exception e) {
            android.util.Log.w(TAG, "Exception", e);
        }
        return null;
    }

    /**
     * One-shot alarm that fires at the current time, so the widget update runs almost at once
     * inside UpdWidgetService.
     */
    public static void updWidget(Context mContext) {
        getAlarmManager(mContext).set(AlarmManager.RTC, getNowTime(), getServicePendingIntent(mContext, new Intent(mContext, UpdWidgetService.class)));
    }

    /**
     * Schedules DeleteMailsService to run immediately through a one-shot alarm.
     */
    public static void processOutOfMaxSize(Context mContext) {
        Intent intent = new Intent(mContext, DeleteMailsService.class);
        final AlarmManager manager = getAlarmManager(mContext);
        manager.set(AlarmManager.RTC, getNowTime(), getServicePendingIntent(mContext, intent));
    }

    /**
     * Passes the mail id and folder full name to DeleteNotInListMailsCacheService, which is
     * started through a one-shot alarm.
     */
    public static void startDeleteNotInListMailsCacheService(Context mContext, long lMailId, String boxFullName) {
        Intent intent = new Intent(mContext, DeleteNotInListMailsCacheService.class);
        intent.putExtra(BroadcastComm.EXTRA_MAIL_ID, lMailId);
        intent.putExtra(BroadcastComm.EXTRA_BOX_FULLNAME, boxFullName);
        getAlarmManager(mContext).set(AlarmManager.RTC, getNowTime(), getServicePendingIntent(mContext, intent));
    }

    private static AlarmManager getAlarmManager(Context mContext) {
        return ((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * With request code 0 and FLAG_UPDATE_CURRENT, two intents for the same service would
     * otherwise resolve to one PendingIntent. Its extras would be overwritten, and a later
     * AlarmManager.set would replace the earlier pending alarm. The caller's intent gets its
     * action changed here.
     */
    private static PendingIntent getServicePendingIntent(Context mContext, Intent intent) {
        // A unique action keeps each pending intent distinct
        intent.setAction(String.valueOf(SystemClock.uptimeMillis()));
        return PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    /**
     * Same keying as getServicePendingIntent, applied to activity launches from notifications.
     */
    private static PendingIntent getActivityPendingIntent(Context mContext, Intent intent) {
        // A unique action keeps each pending intent distinct
        intent.setAction(String.valueOf(SystemClock.uptimeMillis()));
        return PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Wall-clock milliseconds, the same value as System.currentTimeMillis(), used as the RTC
     * trigger time.
     */
    public static long getNowTime() {
        Calendar mNowCalendar = Calendar.getInstance();
        return mNowCalendar.getTime().getTime();
    }


    public static boolean isJellybeanOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Besides answering the question, a working connection cancels the
     * NOTIFY_RELOAD_WEBMAIL_PREF_MSG and NOTIFY_UNABLE_CONNECT notifications, so a plain check
     * also clears them.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        boolean isNeworkOk = activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.isAvailable();
        if (isNeworkOk) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NotifyComm.NOTIFY_RELOAD_WEBMAIL_PREF_MSG);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NotifyComm.NOTIFY_UNABLE_CONNECT);
        }
        return isNeworkOk;
    }

    /**
     * Looks only at the active network: a connected Wi-Fi that is not the active network reports
     * false.
     */
    public static boolean isConnectedWifi(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return activeNetworkInfo != null && activeNetworkInfo.isConnected()
                && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The fallback is captured before parsing, so an unparsable string yields the current time
     * instead of failing. A null string is not caught, because parse throws NullPointerException.
     */
    public static long getMailItemDate(String string_date) {
        long now = System.currentTimeMillis();
        java.text.DateFormat dt = new java.text.SimpleDateFormat(
                "yyyy/MM/dd HH:mm:ss");
        try {
            now = dt.parse(string_date).getTime();
        } catch (ParseException e) {
            android.util.Log.i(TAG, e.getMessage());
        }
        return now;
    }

    /**
     * Current time in the pattern getMailItemDate parses, giving a default that round-trips.
     */
    public static String getDefaultMailItemDate() {
        long now = System.currentTimeMillis();
        java.text.DateFormat dt = new java.text.SimpleDateFormat(
                "yyyy/MM/dd HH:mm:ss");
        return dt.format(now);
    }


    /**
     * The input is treated as kilobytes: values under 1024 are labelled KB unchanged, then divided
     * into MB or GB. As in getSuitableSize, the value is truncated to two decimals and a zero tail
     * is dropped: 500.5 gives "500.5 KB", 2048 gives "2 MB" and 1536000 gives "1.46 GB".
     */
    public static String getDisplayStringForDiskUsage(double bytes) {
        String sufix;
        if (bytes < 1024) {
            sufix = "KB";
        } else if (bytes < 1024 * 1024) {
            bytes /= 1024d;
            sufix = "MB";
        } else {
            bytes /= 1024 * 1024;
            sufix = "GB";
        }

        String sec_val = String.valueOf(bytes);
        sec_val = sec_val.replaceAll("(\\.\\d{1,2})\\d*$", "$1");
        sec_val = sec_val.replaceAll("\\.0+$", "");
        return sec_val + " " + sufix;
    }

    /**
     * Resolves actionBarSize from the activity's theme in pixels; 0 when the theme does not define
     * it.
     */
    public static int getActionBarHeight(Activity activity) {
        // Calculate ActionBar height
        return (int) activity.getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.actionBarSize}).getDimension(0, 0);
    }

    /**
     * Height of the default display in pixels as reported by Display.getSize.
     */
    public static int getScreenHeight(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }

    /**
     * Converts both sides to dp and takes the smaller one, so rotation does not change the answer.
     * A 1080x1920 screen at density 3 is 360 dp (phone); a 1600x2560 screen at density 2 is 800 dp
     * (tablet).
     */
    public static boolean isTablet(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Compute screen size
        float screenWidth = metrics.widthPixels / metrics.density;
        float screenHeight = metrics.heightPixels / metrics.density;
        float screenSize = Math.min(screenWidth, screenHeight);

        // Since any value over 720 is also over 600, this returns true exactly when the smaller
        // side exceeds 600 dp.
        if (screenSize > 720 || screenSize > 600) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sorts in place by ascending startMillis. Explicit comparisons avoid the overflow that
     * casting a long difference to int could cause, and Collections.sort is stable, so equal start
     * times keep their order.
     */
    public static void sortEvent(List<Event> sList_Event) {
        Collections.sort(sList_Event, new Comparator<Event>() {
            @Override
            public int compare(final Event o1, final Event o2) {
                long oStartMillis1 = o1.startMillis;
                long oStartMillis2 = o2.startMillis;
                if (oStartMillis1 < oStartMillis2) {
                    return -1;
                } else if (oStartMillis1 > oStartMillis2) {
                    return 1;
                }
                return 0;
            }

        });
    }

    public static void showToast_FirstLogin(Context mContext) {
        Toast.makeText(mContext, R.string.msg_connect_firsttime_login, Toast.LENGTH_LONG).show();
    }

    /**
     * Request code checked when the permission result for askForWritePermission comes back.
     */
    public static final int REQUEST_CODE_ASK_PERMISSIONS = 123;
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final int ADD_CONTACTS_REQUEST_CODE = 80;
    public static final int ATTACH_REQUEST_CODE = 153;
    public static final int BULLETIN_REQUEST_CODE = 51;
    public static final String CONTACT_SPLIT_CHAR = "\n";
    public static final String BULLETIN_KEY = "bulletin";
    public static final String BULLETIN_PERMISSION_KEY = "bulletin_per";
    public static final String BULLETIN_FOR_APPENDMAIL_KEY = "bulletin_append";
    public static final String BULLETIN_INFO_KEY = "bulletin_info";
    public static final String BULLETIN_DEL_KEY = "bulletin_del";

    public static final int WAIT_SERVICE_START_MS = 200;
    public static final int WAIT_SERVICE_RE_TRY = 20;

    /**
     * Returns true only on Android M or later when the write permission was not found granted,
     * after firing the request. The answer then arrives through the activity's permission result
     * with REQUEST_CODE_ASK_PERMISSIONS. false means an older platform, where permissions are
     * granted at install, or that the permission is already held.
     */
    public static boolean askForWritePermission(Activity mActivity) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            boolean hasPermission = false;
            try {
                // Reflection keeps these calls free of a compile-time dependency on API 23
                // methods. Any reflection failure leaves hasPermission false, so the request is
                // attempted.
                Method methodPermission = Activity.class
                        .getMethod("checkSelfPermission", String.class);
                Object result = methodPermission.invoke(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // invoke returns the boxed int result, converted back through its string form for
                // the comparison.
                hasPermission = Integer.parseInt(result.toString()) == PackageManager.PERMISSION_GRANTED;
            } catch (Exception ignored) {
            }

            if (!hasPermission) {
                try {
                    Method methodPermission = Activity.class
                            .getMethod("requestPermissions", String[].class, int.class);
                    methodPermission.invoke(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Utility.REQUEST_CODE_ASK_PERMISSIONS);
                } catch (Exception ignored) {
                }
                // Reached even if the reflective request threw, so true means "not granted" rather
                // than "request shown".
                return true;
            }
        }
        return false;
    }
}
