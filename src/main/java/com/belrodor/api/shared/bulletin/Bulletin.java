/*
 * Mutable Serializable record of one bulletin, filled through setters and read back whole. Every
 * setter stores its value without checks, so nothing here ties the target lists to sendType or
 * requires the show dates to be set or ordered. The caller must keep these fields consistent
 * before publishing.
 */
package com.belrodor.api.shared.bulletin;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A bulletin: who published it, when it shows, its text and to whom it is sent (all, departments,
 * domains or groups, as sendType says).
 */
public class Bulletin implements Serializable {

	/**
	 * The four target modes; setSendType also accepts null, which matches none of them.
	 */
	public enum SendType {
		SENDALL, SENDBYDEP, SENDBYDOMAIN, SENDBYGROUP
	}

	/**
	 * Stays 0 unless setId is called; SendBulletinResponseObject reports the id a newly published
	 * bulletin received.
	 */
	private int id;
	private String publisherMail;
	private String publisherName;
	private String subject;
	private Date publishDate;
	/**
	 * startDate and endDate are stored exactly as given: neither is required, and nothing checks
	 * that startDate comes before endDate.
	 */
	private Date startDate;
	private Date endDate;
	private boolean appendMail;
	private boolean important;
	/**
	 * Content is kept as a plain string with no length or format check here.
	 */
	private String content;
	private boolean displayOnLoginPage;
	private SendType sendType;
	/**
	 * Each target list is the caller's own List, stored without a copy, so changing that list
	 * later also changes this bulletin.
	 */
	private List<String> domains;
	private List<Integer> departments;
	/**
	 * A separate text field: setDepartments never updates it, so the names and the department ids
	 * can disagree.
	 */
	private String departmentsName;
	/**
	 * Read only when sendType calls for groups; otherwise it may stay null.
	 */
	private List<String> groupAccounts;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPublisherMail() {
		return publisherMail;
	}

	public void setPublisherMail(String publisherMail) {
		this.publisherMail = publisherMail;
	}

	public String getPublisherName() {
		return publisherName;
	}

	public void setPublisherName(String publisherName) {
		this.publisherName = publisherName;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public Date getPublishDate() {
		return publishDate;
	}

	public void setPublishDate(Date publishDate) {
		this.publishDate = publishDate;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public boolean isAppendMail() {
		return appendMail;
	}

	public void setAppendMail(boolean appendMail) {
		this.appendMail = appendMail;
	}

	public boolean isImportant() {
		return important;
	}

	public void setImportant(boolean important) {
		this.important = important;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isDisplayOnLoginPage() {
		return displayOnLoginPage;
	}

	public void setDisplayOnLoginPage(boolean displayOnLoginPage) {
		this.displayOnLoginPage = displayOnLoginPage;
	}

	public SendType getSendType() {
		return sendType;
	}

	public void setSendType(SendType sendType) {
		this.sendType = sendType;
	}

	public List<String> getDomains() {
		return domains;
	}

	public void setDomains(List<String> domains) {
		this.domains = domains;
	}

	public List<Integer> getDepartments() {
		return departments;
	}

	public void setDepartments(List<Integer> departments) {
		this.departments = departments;
	}

	public String getDepartmentsName() {
		return departmentsName;
	}

	public void setDepartmentsName(String departmentsName) {
		this.departmentsName = departmentsName;
	}

	public List<String> getGroupAccounts() {
		return groupAccounts;
	}

	public void setGroupAccounts(List<String> groupAccounts) {
		this.groupAccounts = groupAccounts;
	}

}
