/*
 * Holds the listing details of one message, such as its addresses, flags, size, dates and ids, in
 * mutable fields. Its getters and setters store and return values directly and check nothing, so
 * any caller that fills it decides which fields are present and whether they agree with each
 * other.
 */
package com.belrodor.api.shared;

import java.util.HashSet;
import java.util.Set;

public class MailInfo {

	private EmailAddress sender;
	private HashSet<EmailAddress> to;
	private HashSet<EmailAddress> cc;
	private HashSet<EmailAddress> bcc;
	/**
	 * Starts at 0 until setUid is called.
	 */
	private long uid;
	/**
	 * The send date is kept as text beside the numeric time field, and nothing here keeps the two
	 * in step.
	 */
	private String sendDate;
	/**
	 * System and user flags are separate sets of the same MailFlag type, both null until set.
	 * Setting one never affects the other.
	 */
	private Set<MailFlag> systemFlags;
	private Set<MailFlag> userFlags;
	private String subject;
	private String summary;
	/**
	 * Held as an int, so sizes above Integer.MAX_VALUE cannot be stored.
	 */
	private int size;
	private boolean attachment;
	private int priority;
	private EmailAddress notification;
	/**
	 * A single string kept apart from the to, cc and bcc sets, and this class never derives one
	 * from the other.
	 */
	private String recipients;
	private String folder;
	private long time;
	private String messageId;
	private String inReplyToId;

	public EmailAddress getSender() {
		return sender;
	}

	public void setSender(EmailAddress sender) {
		this.sender = sender;
	}

	/**
	 * The no-argument constructor leaves every object field null and every number and boolean at
	 * zero or false.
	 */
	public MailInfo() {
	}

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public String getSendDate() {
		return sendDate;
	}

	public void setSendDate(String sendDate) {
		this.sendDate = sendDate;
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

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public Set<MailFlag> getSystemFlags() {
		return systemFlags;
	}

	public void setSystemFlags(Set<MailFlag> flags) {
		this.systemFlags = flags;
	}

	public Set<MailFlag> getUserFlags() {
		return userFlags;
	}

	public void setUserFlags(Set<MailFlag> flags) {
		this.userFlags = flags;
	}

	public boolean isAttachment() {
		return attachment;
	}

	public void setAttachment(boolean attachment) {
		this.attachment = attachment;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getPriority() {
		return priority;
	}

	public EmailAddress getNotification() {
		return notification;
	}

	public void setNotification(EmailAddress notification) {
		this.notification = notification;
	}

	public HashSet<EmailAddress> getTo() {
		return to;
	}

	public void setTo(HashSet<EmailAddress> to) {
		this.to = to;
	}

	public HashSet<EmailAddress> getCc() {
		return cc;
	}

	public void setCc(HashSet<EmailAddress> cc) {
		this.cc = cc;
	}

	public HashSet<EmailAddress> getBcc() {
		return bcc;
	}

	public void setBcc(HashSet<EmailAddress> bcc) {
		this.bcc = bcc;
	}

	public String getRecipients() {
		return recipients;
	}

	public void setRecipients(String recipients) {
		this.recipients = recipients;
	}

	public String getFolder() {
		return folder;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getInReplyToId() {
		return inReplyToId;
	}

	public void setInReplyToId(String inReplyToId) {
		this.inReplyToId = inReplyToId;
	}

}
