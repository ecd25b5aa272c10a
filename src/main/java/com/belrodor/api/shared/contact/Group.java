/*
 * Group id plus a member list that starts as an empty ArrayList. The list is returned live, so
 * callers add members directly to it.
 */
package com.belrodor.api.shared.contact;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact group and its members.
 */
public class Group {

	private String id;
	private List<Contact> children = new ArrayList<Contact>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public List<Contact> getChildren() {
		return children;
	}

}
