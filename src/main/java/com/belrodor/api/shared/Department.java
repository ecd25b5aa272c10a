/*
 * Read-only Serializable record of one department, linked both ways in a tree: parentId points up
 * and childDepartmentId lists the ids below. canPublish marks whether bulletins may target it. No
 * constructor or setter here assigns any field.
 */
package com.belrodor.api.shared;

import java.io.Serializable;
import java.util.List;

/**
 * A department that bulletins can be published to; parentId 0 means a top department.
 */
public class Department implements Serializable {

	private int id;
	private String name;
	private int parentId;
	private List<Integer> childDepartmentId;
	private String domain;
	private boolean canPublish;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getParentId() {
		return parentId;
	}

	public List<Integer> getChildDepartmentId() {
		return childDepartmentId;
	}

	public String getDomain() {
		return domain;
	}

	public boolean isCanPublish() {
		return canPublish;
	}

}
