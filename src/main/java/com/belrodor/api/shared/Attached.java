/*
 * Pairs an attachment's fetch URL with its file details; only the URL can be replaced after
 * construction, while the FileInfo stays fixed.
 */
package com.belrodor.api.shared;

/**
 * An attachment of a mail or draft: where to fetch it and what it is.
 */
public class Attached {

	private String url;
	private FileInfo info;

	public Attached(String url, FileInfo info) {
		this.url = url;
		this.info = info;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public FileInfo getInfo() {
		return info;
	}

}
