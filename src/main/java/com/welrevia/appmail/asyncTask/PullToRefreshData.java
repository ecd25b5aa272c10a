/*
 * Carries a pull-to-refresh result; loadType starts as noChange, and the other fields start as
 * null or zero.
 */
package com.welrevia.appmail.asyncTask;

import com.belrodor.api.shared.MailList;

public class PullToRefreshData {
	public PullToRefreshDataTask.LoadType loadType = PullToRefreshDataTask.LoadType.noChange;
	public MailList fullMailList = null;
	public String sKey = null;
	public int nDefaultLoadMailNum = 0;
}
