package com.welrevia.appmail;

import java.io.Serializable;

/**
 * One remembered login (the password is not kept).
 */
public class RecentLoginInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	int id;
	private String host;
	private int port;
	private String email;
	private boolean https;
	private boolean remember;
	private boolean bulletin;

	public RecentLoginInfo(int id, String host, int port, String email, boolean https, boolean remember,
			boolean bulletinAnyTime) {
		this.id = id;
		this.host = host;
		this.port = port;
		this.email = email;
		this.https = https;
		this.remember = remember;
		this.bulletin = bulletinAnyTime;
	}

	public int getId() {
		return id;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getEmail() {
		return email;
	}

	public String getPassword() {
		return "";
	}

	public boolean isHttps() {
		return https;
	}

	public boolean isRemember() {
		return remember;
	}

	public boolean isBulletin() {
		return bulletin;
	}
}
