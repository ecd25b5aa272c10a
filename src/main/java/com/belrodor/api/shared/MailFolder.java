/*
 * Immutable snapshot of one folder and its message counts. The parent link by full name lets a
 * flat list of folders be arranged as a tree. The counts are fixed at construction, so seeing a
 * change needs a new object.
 */
package com.belrodor.api.shared;

/**
 * A mail folder; parentFullName is "" for a top folder. Names use "." as delimiter.
 */
public class MailFolder {

	private String fullName;
	private String parentFullName;
	private int total;
	private int unread;

	public MailFolder(String fullName, String parentFullName, int total, int unread) {
		this.fullName = fullName;
		this.parentFullName = parentFullName;
		this.total = total;
		this.unread = unread;
	}

	public String getFullName() {
		return fullName;
	}

	public String getParentFullName() {
		return parentFullName;
	}

	public int getTotal() {
		return total;
	}

	public int getUnread() {
		return unread;
	}

}
