/*
 * Copies either a mail attachment fetched over HTTP or the content behind a content Uri into a
 * local file on a background thread, while driving a progress dialog. The Uri constructor fixes
 * the destination in the public Downloads folder up front, so doInBackground takes the
 * content-resolver branch; the attachment constructor leaves file null, so doInBackground derives
 * the target from each URL-to-name entry. Data is written to a uniquely named temporary sibling
 * first, then copied to the final file under a class-wide lock, unless that file already exists or
 * the dialog was cancelled. onPostExecute then reports failure, hands the file to the WriteMail
 * screen, shows its path, or opens a viewer.
 */
package com.welrevia.appmail.asyncTask;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.welrevia.appmail.R;
import com.welrevia.appmail.activity.WriteMail;
import com.welrevia.appmail.dialog.DownloadFileProgressDialog;
import com.welrevia.appmail.store.PkgAccBoxMail;
import com.welrevia.appmail.utl.CmdOper;
import com.welrevia.appmail.utl.Config;
import com.welrevia.appmail.utl.Utility;
import com.belrodor.api.shared.Mail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DownloadFile extends AsyncTask<HashMap<String, String>, Integer, String> {

	private final String TAG = "DownloadFile";
	private DownloadFileProgressDialog mProgressDialog;
	private Context context;
	private File fStorePath;
	private File file;
	private int location;
	private String folder;
	private long uid;
	/**
	 * True saves into the public Downloads folder under a unique name; false saves into the mail's
	 * attachment store with a location prefix and opens the file afterwards.
	 */
	private boolean bOnlyDownload = true;
	/**
	 * Starts true, so runs that return early (cache hit, or a stored copy already present) are
	 * reported as successful.
	 */
	private boolean bDownloadSuccess = true;
	private long downloadSize;
	private String fileName;
	private File fDownloadPath;
	private Uri uri;

	private static final int TIMEOUT = 20 * 1000;
	/**
	 * Upper bound on the bytes moved by a single transferTo call in copyFile.
	 */
	private static final long BUFFER_SIZE =15 * 1024 * 1024;

	public DownloadFile(Uri uri, String fileName, Long p_downloadSize,
			DownloadFileProgressDialog progressDialog,
			Context context) {
		mProgressDialog = progressDialog;
		this.context = context;
		bOnlyDownload = true;
		this.fileName = fileName;
		downloadSize = p_downloadSize;
		this.uri = uri;
		fDownloadPath = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOWNLOADS);
		if (!fDownloadPath.exists()) {
			fDownloadPath.mkdirs();
		}

		// bOnlyDownload and fDownloadPath must already be set here, because createFile reads both;
		// it also overwrites fileName with the unique name it picks.
		file = createFile(fileName);
	}

	public DownloadFile(int location, String folder, long uid,
			DownloadFileProgressDialog progressDialog,
			Context context, long accountId, boolean p_bOnlyDownload) {
		mProgressDialog = progressDialog;
		this.context = context;
		this.location = location;
		this.folder = folder;
		this.uid = uid;
		bOnlyDownload = p_bOnlyDownload;
		// accountId is used only here, to locate the mail's attachment directory; file stays null,
		// which routes doInBackground to the HTTP branch.
		PkgAccBoxMail mailObj = new PkgAccBoxMail(context, accountId, folder, uid);
		fStorePath = new File(mailObj.getMailDir_Att());
		fDownloadPath = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOWNLOADS);
		if (!fStorePath.exists()) {
			fStorePath.mkdirs();
		}
	}

	@Override
	protected String doInBackground(HashMap<String, String>... mContent) {
		HttpURLConnection con = null;
		InputStream input = null;
		OutputStream output = null;
		String mUrl;

		try {

			File tmpFile = null;

			if (file == null) {
				Log.d(TAG, "mUrl.length = " + mContent.length);
				// Only the first map is read; each key is a URL and each value a file name, and
				// file is reassigned per entry, so the last entry handled is what onPostExecute
				// reports.
				Iterator<Map.Entry<String, String>> iter = mContent[0].entrySet().iterator();

				while (iter.hasNext()) {

					Map.Entry<String, String> entry = iter.next();
					mUrl = entry.getKey();

					String Fname = entry.getValue();

					file = createFile(Fname);

					if (!bOnlyDownload) {
						// In open mode an already stored attachment is reused as is; returning
						// leaves bDownloadSuccess true, so onPostExecute opens it.
						if (file.exists())
							return null;
					}

					if (bOnlyDownload) {
						// The name matches the store-mode layout of createFile, so an attachment
						// already fetched for viewing is copied into Downloads instead of being
						// fetched again.
						File cacheFile =
								new File(fStorePath, location + "_" + normalizeFileName(Fname));
						
						if (cacheFile.isFile() &&
								copyFile(cacheFile, file)) {
							Log.i(TAG, "Use cache file");
							return null;
						}
					}
					tmpFile = createTmpFile(file.getAbsolutePath());
					// set once an attempt has fetched the file
					bDownloadSuccess = false;

					// retry with a refreshed attachment URL when the server answers 403
					String tUrl = null;
					// At most four attempts; only a 403 leads to another pass, while any other
					// response code or an exception ends the loop. If the refreshed URL equals the
					// one that was just refused, the loop stops.
					for (int index = 0; index < 4; ++index) {
						try {
							long total = 0;
							if (tUrl != null && tUrl.equals(mUrl)) {
								break;
							}
							con = CmdOper.createConnection(mUrl.trim());
							if (con != null) {
								con.setRequestProperty("connection", "close");
								con.setConnectTimeout(TIMEOUT);
								con.setReadTimeout(TIMEOUT);
								int responseCode = con.getResponseCode();
								if (responseCode == HttpURLConnection.HTTP_OK) {
									int fileLength = con.getContentLength();
									input = con.getInputStream();
									Log.d(TAG, "fileLength = " + fileLength);
									output = new FileOutputStream(tmpFile);
									byte data[] = new byte[4096];
									int count;
									while ((count = input.read(data)) != -1) {
										total += count;
										// -1 means the server sent no length
										if (fileLength > 0)
											publishProgress((int) (total * 100 / fileLength));
										output.write(data, 0, count);
									}
									output.flush();
									bDownloadSuccess = true;
									// Locking on the class makes the existence check and the copy
									// one step with respect to every other DownloadFile task; an
									// existing destination skips the copy and leaves success true.
									synchronized (DownloadFile.class) {
										if (!
												file.isFile() && !mProgressDialog.isCanceled()) {
											bDownloadSuccess = copyFile(tmpFile, file);
										}
										tmpFile.delete();
									}
									break;
								} else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
									String loginKey = CmdOper.getLoginKey(
											new Config(context));
									Mail mail = CmdOper.getMail(loginKey, folder, uid, true);

									if (mail == null)
										break;

									tUrl = mUrl;
									// location is used as an index into the mail's attachment list
									// to get a fresh URL.
									mUrl = mail.getAttacheds().get(location).getUrl();
									continue;
								}
							}
							break;
						} catch (Exception ex) {
							Log.w(TAG, "exception ex = " + ex.toString());
							break;
						} finally {
							// Runs on every attempt, including the continue after a 403, so each
							// connection is closed before the next is opened.
							Utility.close(output, input);
							if (con != null) con.disconnect();
						}
					}
				}
			} else {

				tmpFile = createTmpFile(file.getAbsolutePath());

				input = context.getContentResolver().openInputStream(uri);
				try {
					output = new FileOutputStream(tmpFile);

					byte data[] = new byte[4096];
					int count;
					long total = 0;
					while ((count = input.read(data)) != -1) {
						total += count;
						if (downloadSize > 0)
							publishProgress((int) (total * 100 / downloadSize));
						output.write(data, 0, count);
					}
					output.flush();

					// When no size was supplied, the byte count read becomes the size later passed
					// to addAttach.
					if (downloadSize == 0)
						downloadSize = total;

					synchronized (DownloadFile.class) {
						if (!file.isFile() && !mProgressDialog.isCanceled()) {
							bDownloadSuccess = copyFile(tmpFile, file);
						}

						tmpFile.delete();
					}
				} catch (Exception ex) {
					bDownloadSuccess = false;
					Log.w(TAG, "exception ex = " + ex.toString());
				} finally {
					Utility.close(output, input);
				}
				Log.d(TAG, "finish ");

			}
		} catch (Exception ex) {
			Log.w(TAG, "doInBackground::exception ex = " + ex.toString());
		}
		return null;
	}

	/**
	 * Returns false on any I/O error, after deleting a partial destination file.
	 */
	private boolean copyFile(File srcFile, File desFile) {
		// Returns false on any I/O error, after deleting a partial destination file.
		FileChannel src = null;
		FileChannel dst = null;
		FileInputStream inputStream = null;
		FileOutputStream outStream = null;

		try {
			inputStream = new FileInputStream(srcFile);
			outStream = new FileOutputStream(desFile);
			src = inputStream.getChannel();
			dst = outStream.getChannel();
			long size = src.size();
			long transferred = 0;
			long count = BUFFER_SIZE;
			// transferTo may move fewer bytes than asked, so the position advances by what it
			// returns; a 40 MB file goes over in chunks of 15, 15 and 10 MB. An empty source skips
			// the loop and leaves an empty destination.
			while (transferred < size) {
				if (count > size - transferred)
					count = size - transferred;
				transferred += src.transferTo(transferred, count, dst);
			}
		} catch (Exception ex) {
			desFile.delete();
			return false;
		} finally {
			Utility.close(dst, outStream, src, inputStream);
		}
		return true;
	}

	private File createTmpFile(String path) {
		// Tries "name.tmp", then "name.tmp.1", "name.tmp.2" and so on, returning the first path
		// that does not exist; nothing is created or reserved.
		File tmpFile = new File(path + ".tmp");
		for (int index = 1; true; ++index) {
			if (!tmpFile.exists()) {
				break;
			}
			tmpFile = new File(path + ".tmp." + index);
		}
		return tmpFile;
	}

	private String normalizeFileName(String Fname) {
		// Replaces each of | \ / ? * < " : > with an underscore, so "a:b?.txt" becomes "a_b_.txt".
		return Fname.replaceAll("\\||\\\\|/|\\?|\\*|<|\"|:|>", "_");
	}

	private File createFile(String Fname) {
		Fname = normalizeFileName(Fname);
		String tmpFname = Fname;

		File fileTemp;
		if (bOnlyDownload) {
			fileTemp = new File(fDownloadPath, Fname);
		} else {
			fileTemp = new File(fStorePath, location + "_" + Fname);
		}

		// Only download mode avoids existing names; store mode returns the location-prefixed path
		// even if it exists.
		int dotIndex = Fname.lastIndexOf(".");
		if (bOnlyDownload) {
			// if name exist,add suffix at the end of filename
			int counter = 1;
			while (fileTemp.exists()) {
				// "report.pdf" taken becomes "report(1).pdf", then "report(2).pdf"; because the
				// dot must sit past index 0, ".bashrc" becomes ".bashrc(1)".
				if (dotIndex > 0) {
					tmpFname =
							Fname.substring(0, dotIndex) + "(" + counter
									+ ")"
									+ Fname.substring(dotIndex);
				} else {
					tmpFname = Fname + "(" + counter + ")";
				}

				fileTemp = new File(fDownloadPath, tmpFname);

				counter += 1;
			}
			// fileName is the display name later passed to WriteMail.addAttach.
			fileName = tmpFname;
			Log.i(TAG, "sFileName = " + tmpFname);
		}

		return fileTemp;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		mProgressDialog.dismiss();
		// file is still null when the attachment map was empty or an exception struck before
		// createFile ran.
		if (file == null) {
			Utility.showMsg_ConnectFail(context);
		} else {
			// A cancelled dialog suppresses every message and viewer; only a log line is written.
			if (!mProgressDialog.isCanceled()) {
				if (!bDownloadSuccess) {
					Toast.makeText(context, R.string.msg_download_file_fail, Toast.LENGTH_LONG).show();
				} else if (bOnlyDownload) {
					// Inside the compose screen the downloaded file is attached; from any other
					// context its path is shown in a dialog.
					if (fileName != null
							&& context != null
							&& context instanceof WriteMail) {

						if (bDownloadSuccess) {
							if (context instanceof WriteMail) {
								((WriteMail) context).addAttach(fileName, downloadSize,
										file);
							}
						} else {
							Toast
									.makeText(context, R.string.msg_download_file_fail,
											Toast.LENGTH_LONG)
									.show();
						}

					} else {
						new AlertDialog.Builder(context)
								.setTitle(R.string.msg_download_file_tile)
								.setMessage(file.getPath())
								.setNegativeButton(android.R.string.ok,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(final DialogInterface dialog,
													final int id) {
												dialog.cancel();
											}
										})
								.setCancelable(false)
								.show();
					}
				} else {
					viewFile(file);
				}
			} else {
				Log.d(TAG, "Canceled show viewFile");
			}
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mProgressDialog.show();
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		// progress[0] is a percentage from 0 to 100, and is published only when the total size is
		// known.
		mProgressDialog.setProgress(progress[0]);
	}

	// Method for View attached
	private void viewFile(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		String sFile = file.getName().toLowerCase();
		Uri uri = Uri.fromFile(file);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			uri = FileProvider.getUriForFile(context,
					"com.welrevia.appmail.provider.FileProvider", file);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		if (sFile.endsWith("mpg") || sFile.endsWith("mp4")) {
			intent.setDataAndType(uri, "video/*");
		} else if (sFile.endsWith("mp3")) {
			intent.setDataAndType(uri, "audio/*");
		} else if ((sFile.endsWith("bmp")) ||
				(sFile.endsWith("gif")) ||
				(sFile.endsWith("jpg")) ||
				(sFile.endsWith("png"))) {
			intent.setDataAndType(uri, "image/*");
		} else if ((sFile.endsWith("txt")) || (sFile.endsWith("html"))) {
			intent.setDataAndType(uri, "text/*");
		} else if (sFile.endsWith("apk")) {
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
		} else if (sFile.endsWith("pdf")) {
			intent.setDataAndType(uri, "application/pdf");
		} else if ((sFile.endsWith("doc")) || (sFile.endsWith("docx"))) {
			intent.setDataAndType(uri, "application/msword");
		} else if ((sFile.endsWith("xls")) || (sFile.endsWith("xlsx"))) {
			intent.setDataAndType(uri, "application/vnd.ms-excel");
		} else if ((sFile.endsWith("ppt")) || (sFile.endsWith("pptx"))) {
			intent.setDataAndType(uri, "application/vnd.ms-powerpoint");
		} else {
			// not support file type
			intent.setDataAndType(uri, "application/*");
		}
		try {
			context.startActivity(intent);
		} catch (Exception ex) {
			// If no app handles the specific type, the generic type is tried; if none handles
			// that either, the user is told.
			intent.setDataAndType(uri, "application/*");
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(context, R.string.msg_no_app_to_open_file, Toast.LENGTH_LONG).show();
			}
		}
	}
}
