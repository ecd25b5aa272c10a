/*
 * Read-only container of three lists. Each Group holds its own Contact children, while contactList
 * holds the contacts in no group. Any list may be null, since nothing here sets one.
 */
package com.belrodor.api.shared.contact;

import java.util.List;

/**
 * The account's address book: personal groups, shared groups and the contacts in no group.
 */
public class ContactList {

	private List<Group> groupList;
	private List<Group> sharedGroupList;
	private List<Contact> contactList;

	public List<Group> getGroupList() {
		return groupList;
	}

	public List<Group> getSharedGroupList() {
		return sharedGroupList;
	}

	public List<Contact> getContactList() {
		return contactList;
	}

}
