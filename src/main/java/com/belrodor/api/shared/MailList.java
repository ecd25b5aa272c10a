/*
 * Pairs one page of MailInfo entries with the overall match count. Both are fixed at construction,
 * and data keeps the caller's list reference rather than a copy.
 */
package com.belrodor.api.shared;

import java.util.List;

/**
 * One page of a mail list; totalRows counts every match, not only this page.
 */
public class MailList {

	private List<MailInfo> data;
	private int totalRows;

	public MailList(List<MailInfo> data, int totalRows) {
		this.data = data;
		this.totalRows = totalRows;
	}

	public List<MailInfo> getData() {
		return data;
	}

	public int getTotalRows() {
		return totalRows;
	}

}
