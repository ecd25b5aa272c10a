/*
 * Serializable record of the star and unread box indices (defaulting to 0 and 1) plus nSysBoxNum.
 */
package com.welrevia.appmail;

import java.io.Serializable;

public class CacheDataVirtualBox implements Serializable {
	private static final long serialVersionUID = 1L;
	public int nSysBoxNum;
	public int boxStarIndex = 0;
	public int boxUnreadIndex = 1;
}
