/*
 * Serializable counters for one mailbox: its name, total, unread and loaded counts, and a
 * position.
 */
package com.welrevia.appmail;

import java.io.Serializable;

public class Box implements Serializable{
	private static final long serialVersionUID = 1L;
	public String BOXES="";
	public long NUM_TOTAL=0;
	public long NUM_UNREAD=0;
	public long NUM_LOAD=0;
	public int nPos=0;
}
