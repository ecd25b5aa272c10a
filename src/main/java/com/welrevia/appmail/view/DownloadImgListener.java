/*
 * Callbacks for image download progress, reported per tag and once when all images are done.
 */
package com.welrevia.appmail.view;

public abstract class DownloadImgListener {
	public abstract void onFinishDownload(String tag);
	public abstract void onFinishReplaceURL(String tag);
	public abstract void onFinishDownloadAllImg();
}
