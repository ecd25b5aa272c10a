/*
 * Holds a message body, its recipients, its attachments and calendar reply data in mutable fields
 * whose getters and setters pass references straight through. Because nothing is copied, changing
 * a returned set or list changes this mail.
 */
package com.belrodor.api.shared;

import com.belrodor.api.shared.calendar.CalendarData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class Mail {

	private String content;
	/**
	 * ตรวจสอบว่าเมลมีการไหลภาพหรือไม่
	 */
	private boolean haveBlockImageContent;
	/**
	 * The to, cc and bcc sets start null, unlike attacheds, so they must be checked before use.
	 */
	private HashSet<EmailAddress> to;
	private HashSet<EmailAddress> cc;
	private HashSet<EmailAddress> bcc;
	/**
	 * Starts as an empty ArrayList, so getAttacheds returns a list that can be iterated rather
	 * than null. This holds until setAttacheds stores another value, which may itself be null.
	 */
	private List<Attached> attacheds = new ArrayList<>();
	private String calendarID;
	private CalendarData.ReplyStat calendarReply;
	private String inReplyTo;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * The getter is named haveBlockImageContent with no is or get prefix, so bean-style property
	 * lookup does not find it as a property.
	 */
	public boolean haveBlockImageContent() {
		return haveBlockImageContent;
	}

	public void setHaveBlockImageContent(boolean haveBlockImageContent) {
		this.haveBlockImageContent = haveBlockImageContent;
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

	public List<Attached> getAttacheds() {
		return attacheds;
	}

	public void setAttacheds(List<Attached> attacheds) {
		this.attacheds = attacheds;
	}

	public String getCalendarID() {
		return calendarID;
	}

	public void setCalendarID(String calendarID) {
		this.calendarID = calendarID;
	}

	public CalendarData.ReplyStat getCalendarReply() {
		return calendarReply;
	}

	public void setCalendarReply(CalendarData.ReplyStat calendarReply) {
		this.calendarReply = calendarReply;
	}
	
	public String getInReplyTo() {
		return inReplyTo;
	}

	public void setInReplyTo(String inReplyTo) {
		this.inReplyTo = inReplyTo;
	}
}
