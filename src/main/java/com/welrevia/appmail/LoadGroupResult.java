/*
 * Pairs a map of calendar groups keyed by Long with a CalendarView.RemoteResult, through plain
 * getters and setters; both stay null until set.
 */
package com.welrevia.appmail;

import com.welrevia.appmail.activity.CalendarView;

import java.util.Map;

public class LoadGroupResult {

	private Map<Long, CalendarGroup> groups;
	private CalendarView.RemoteResult result;

	public CalendarView.RemoteResult getResult() {
		return result;
	}

	public void setResult(CalendarView.RemoteResult result) {
		this.result = result;
	}

	public Map<Long, CalendarGroup> getGroups() {
		return groups;
	}

	public void setGroups(Map<Long, CalendarGroup> groups) {
		this.groups = groups;
	}
}
