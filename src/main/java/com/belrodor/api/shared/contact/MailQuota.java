/*
 * Immutable used and limit pair; nothing here checks that used stays within limit.
 */
package com.belrodor.api.shared.contact;

/**
 * Mailbox use and limit, in bytes.
 */
public class MailQuota {

	private long used;
	private long limit;

	public MailQuota(long used, long limit) {
		this.used = used;
		this.limit = limit;
	}

	public long getUsed() {
		return used;
	}

	public long getLimit() {
		return limit;
	}

}
