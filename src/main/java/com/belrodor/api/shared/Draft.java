/*
 * Holds the parts of one saved or outgoing message in mutable fields, with getters and setters
 * that store and return the same references. A caller that changes a returned set or list
 * therefore changes the draft itself. Apart from the folder name, every field starts at null, 0 or
 * false until set.
 */
package com.belrodor.api.shared;

import com.belrodor.api.shared.bulletin.Bulletin;

import java.util.HashSet;
import java.util.List;

public class Draft {

	private String id;
	private EmailAddress notificationTo;
	private EmailAddress from;
	/**
	 * Recipients are kept in HashSets, so whether a repeated address collapses to one entry
	 * depends on the equals and hashCode of EmailAddress.
	 */
	private HashSet<EmailAddress> to;
	private HashSet<EmailAddress> cc;
	private HashSet<EmailAddress> bcc;
	/**
	 * Unlike the attachment list in Mail, this list starts null, so callers must check it before
	 * iterating.
	 */
	private List<Attached> attachment;
	private String subject;
	private String content;
	/**
	 * Starts at 0 and takes any int, since nothing here checks its range.
	 */
	private int priority;
	/**
	 * Defaults to INBOX.Drafts, so a draft whose folder is never set names that folder.
	 * setFolderName can replace it with any value, including null.
	 */
	private String folderName = "INBOX.Drafts";
	/**
	 * Starts at 0 until setUid is called, so 0 is the value seen for a draft that has not yet been
	 * given a uid.
	 */
	private long uid;
	private String messageId;
	private String inReplyTo;
	private Bulletin bulletin;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public EmailAddress getNotificationTo() {
		return notificationTo;
	}

	public void setNotificationTo(EmailAddress notificationTo) {
		this.notificationTo = notificationTo;
	}

	public EmailAddress getFrom() {
		return from;
	}

	public void setFrom(EmailAddress from) {
		this.from = from;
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

	public List<Attached> getAttachment() {
		return attachment;
	}

	public void setAttachment(List<Attached> attachment) {
		this.attachment = attachment;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public Bulletin getBulletin() {
		return bulletin;
	}

	public void setBulletin(Bulletin bulletin) {
		this.bulletin = bulletin;
	}
	
	public String getInReplyTo() {
		return inReplyTo;
	}

	public void setInReplyTo(String inReplyTo) {
		this.inReplyTo = inReplyTo;
	}

}
