/*
 * Holds the criteria of one mail search in mutable fields, each read and written through a getter
 * and setter pair that checks nothing. Booleans start false, days starts at 0 and every string
 * starts null until set, so null text and any int reach whatever code reads this object.
 */
package com.belrodor.api.shared;

public class ClientSearchTerm {
	private String searchValue;
	private boolean includeSummary;
	/**
	 * The field is named isSent but its accessors are isSent and setSent, so bean-style tools see
	 * a property called sent rather than isSent.
	 */
	private boolean isSent;
	private String sender;
	private String recipients;
	private String subject;
	private String summary;
	private boolean flag;
	private boolean attachment;
	private boolean unRead;
	/**
	 * Stored as given with no range check, so zero or negative values pass straight through
	 * getDays.
	 */
	private int days;
	/**
	 * The field is called all but is exposed as the property searchAll through isSearchAll and
	 * setSearchAll.
	 */
	private boolean all;
	private boolean excludeTrash;

	public String getSearchValue() {
		return searchValue;
	}

	public void setSearchValue(String searchValue) {
		this.searchValue = searchValue;
	}

	public boolean isIncludeSummary() {
		return includeSummary;
	}

	public void setIncludeSummary(boolean includeSummary) {
		this.includeSummary = includeSummary;
	}

	public boolean isSent() {
		return isSent;
	}

	public void setSent(boolean isSent) {
		this.isSent = isSent;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getRecipients() {
		return recipients;
	}

	public void setRecipients(String recipients) {
		this.recipients = recipients;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public boolean isFlag() {
		return flag;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	public boolean isAttachment() {
		return attachment;
	}

	public void setAttachment(boolean attachment) {
		this.attachment = attachment;
	}

	public boolean isUnRead() {
		return unRead;
	}

	public void setUnRead(boolean unRead) {
		this.unRead = unRead;
	}

	public int getDays() {
		return days;
	}

	public void setDays(int days) {
		this.days = days;
	}

	public boolean isSearchAll() {
		return all;
	}

	public void setSearchAll(boolean all) {
		this.all = all;
	}
        
        public boolean isExcludeTrash() {
            return excludeTrash;
        }
        
        public void setExcludeTrash(boolean excludeTrash) {
            this.excludeTrash = excludeTrash;
        }
}
