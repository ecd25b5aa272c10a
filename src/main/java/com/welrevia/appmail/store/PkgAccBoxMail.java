/*
 * Locates one message's files under a box directory and writes them: the message as Gson JSON, an
 * image-bearing variant, and image files fetched over HTTP. Each write first checks the account
 * directory against a size limit and then creates the message directory. A successful message
 * write also records the sent date through BaseApp. setUid must run, through the four-argument
 * constructor or setData, before the paths or saves are used.
 */
package com.welrevia.appmail.store;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.welrevia.appmail.utl.BaseApp;
import com.welrevia.appmail.utl.CmdOper;
import com.welrevia.appmail.utl.Config;
import com.welrevia.appmail.utl.Utility;
import com.belrodor.api.shared.Mail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.Date;

public class PkgAccBoxMail extends PkgAccBox {

	public static final String ATTACHMENT_DIR = "attachment";

	private static final String TAG = "PkgAccBoxMail"; 

	private long lUid;

	private String sMailDir;
	private String sMailFile;
	private String sMailFileHaveImg;
	private String sMailDir_Attachment;

	private Context mContext;

	/**
	 * Leaves folder and uid unset, so setData must be called before any path getter or save.
	 */
	public PkgAccBoxMail(Context context, long lMailId) {
		super(context, lMailId);
		mContext = context;
	}

	
	public PkgAccBoxMail(Context context, long lMailId, String sFolder, long lUid) {
		super(context, lMailId, sFolder);
		
		setUid(lUid);
 
		mContext = context;
	}


	public void setData(String sFolder, long uid) {
		setFolder(sFolder);
		setUid(uid);
	}


	private void setUid(long lUid) {
		// Example: box directory .../7/3/ and uid 42 give directory .../7/3/42/, message file
		// .../42/42 and image variant .../42/42_img.
		sMailDir = getBoxDir() + lUid + "/";
		sMailFile = sMailDir + lUid;
		sMailFileHaveImg = sMailDir + lUid + "_img";

		sMailDir_Attachment = sMailDir + "/" + ATTACHMENT_DIR + "/"; 
		this.lUid = lUid;
	}

	public String getMailDir() {
		return sMailDir;
	}

	public String getMailDir_Att() {
		return sMailDir_Attachment;
	}

	public String getMailFile() {
		return sMailFile;
	}

	public String getMailFileHaveImg() {
		return sMailFileHaveImg;
	}

	public String getLocalFile() {
		return Utility.getFileData(new File(sMailFile));
	}

	public String getLocalFileHaveImg() {
		return Utility.getFileData(new File(sMailFileHaveImg));
	}

	public void updDir_LastModifiedTime() {
		new File(sMailDir).setLastModified(new Date().getTime());
	}

	public boolean save(Mail mail, long lSentDate) {
		return save(sMailFile, mail, lSentDate);
	}


	public boolean saveHaveImg(Mail mail, long lSentDate) {
		return save(sMailFileHaveImg, mail, lSentDate);
	}


	/**
	 * sFileName is a full path chosen by the caller, but only the message directory is created, so
	 * the file's parent must be that directory or one that already exists.
	 */
	public boolean saveImg(String sFileName, String sSrc) {
		return save(sFileName, sSrc);
	}

	private static boolean saveMailToDir(File sFile, Mail mail) {

		boolean bRS = false;

		OutputStreamWriter fileWriterStream = null;
		FileOutputStream fileOutStream = null;
		try {
			// FileOutputStream truncates any earlier file, and the writer encodes with the
			// platform default charset.
			fileOutStream = new FileOutputStream(sFile);
			fileWriterStream = new OutputStreamWriter(fileOutStream);
			Gson gson = new Gson();
			String json = gson.toJson(mail);
			fileWriterStream.write(json);

			// Set only after the whole JSON string has been handed to the writer; any IOException
			// leaves it false.
			bRS = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			Utility.close(fileWriterStream, fileOutStream);
		}

		return bRS;
	}


	private static boolean saveImgToDir(File sFile, String sUrl) {

		boolean bRS = false;
		HttpURLConnection uc = null;
		InputStream inputStream = null;
		FileOutputStream fileOutStream = null;
		try {
			uc = CmdOper.createConnection(sUrl);
			// A null connection from CmdOper means no request was made, so this returns false
			// without creating the file; the finally block still runs.
			if (uc == null) {
				bRS = false;
				return bRS;
			}

			uc.setRequestProperty("connection", "close"); // No KeepAlive
			// Only a 200 response creates the file; any other status returns false and leaves no
			// file behind.
			if (uc.getResponseCode() == HttpURLConnection.HTTP_OK) {
				inputStream = uc.getInputStream();
				fileOutStream = new FileOutputStream(sFile);

				byte[] bytes = new byte[4096];
				int len = 0;

				// Copies the body in 4096-byte chunks until read returns -1 at the end of the
				// stream.
				while ((len = inputStream.read(bytes)) != -1) {
					fileOutStream.write(bytes, 0, len);
				}
				fileOutStream.flush();

				bRS = true;

			} else {
				bRS = false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			bRS = false;
		} finally {
			// Both streams are closed and the connection is disconnected on every path, including
			// the early return.
			Utility.close(null, fileOutStream, inputStream);
			if (uc != null) {
				uc.disconnect();
			}
		}

		return bRS;
	}// void saveImgToDir close

	/**
	 * Set by isOutOfMaxSize and never cleared, so once the limit has been hit it stays true for
	 * the life of this object.
	 */
	private boolean bNeedClearCache = false;

	public boolean isOutOfMaxSize() {
		boolean bRS = false;

		// Example: account directory 50 units, free space 200 and configured maximum 40 give a
		// limit of 40, and 40 <= 50 returns true. Reaching the limit exactly already counts as too
		// large.
		long lPkgDirSize = Utility.getFolderSize(new File(sAccountDir));
		Config config = new Config(context);
		long lConfigMaxAccountSize = config.getMaxAccountSize();
		long lAndroidAvailaleSize = Utility.getAvailaleSize();
		// the limit is the smaller of free space and the configured account size
		long lRS = Math.min(lAndroidAvailaleSize, lConfigMaxAccountSize);
		if (lRS <= lPkgDirSize) {
			bRS = true;
			bNeedClearCache = true;
		}

		return bRS;
	}// method isOutOfMaxSize close

	private boolean save(String sFileName, Mail mail, long lSentDate) {

		boolean bRS = false;

		// Over the limit, nothing is written and false is returned.
		if (isOutOfMaxSize()) {
			return bRS;
		}

		File dir = new File(sMailDir);
		boolean bDirExists = dir.exists();
		if (!bDirExists) {
			bRS = dir.mkdirs();
			if (!bRS) {
				return bRS;
			}
		}
		Log.d(TAG, "save0::sFilePath = " + sFileName);
		bRS = saveMailToDir(new File(sFileName), mail);
		// The sent date is recorded only after the file has been written, using the box info id
		// and uid set by setFolder and setUid.
		if (bRS) {
			updateMailSentDate(lMailId, getlBoxInfoId(), lUid, lSentDate);
		}

		return bRS;
	}

	private boolean save(String sFileName, String sSrc) {
		boolean bRS = false;

		if (isOutOfMaxSize()) {
			return bRS;
		}

		File dir = new File(sMailDir);
		boolean bDirExists = dir.exists();
		if (!bDirExists) {
			bRS = dir.mkdirs();
			if (!bRS) {
				return bRS;
			}
		}

		Log.d(TAG, "save1::sFilePath = " + sFileName);
		bRS = saveImgToDir(new File(sFileName), sSrc);

		return bRS;
	}

	
	public boolean isNeedClearCache() {
		return bNeedClearCache;
	}

	private void updateMailSentDate(long lMailId, long lBoxInfoId, long lUid, long lSentDate) {
		BaseApp.getInstance(mContext).saveCmdStore(lMailId, lBoxInfoId, lUid, lSentDate);
	}// void updateMailSentDate close


} // class close
