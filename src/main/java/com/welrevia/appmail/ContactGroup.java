/*
 * Immutable pair of id and kind. equals is not overridden, so two ContactGroups with the same
 * values are still different objects.
 */
package com.welrevia.appmail;

/**
 * A contact group the user chose to hide: the group's id and whether it is a shared or a personal
 * group ("0" is the personal "no group" entry).
 */
public class ContactGroup {

	public enum Type { Shared, Personal }

	private String id;
	private Type type;

	public ContactGroup(String id, Type type) {
		this.id = id;
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public Type getType() {
		return type;
	}
}
