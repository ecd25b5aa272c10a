/*
 * Serializable pair of a mail's UID and its position in a list.
 */
package com.welrevia.appmail;

import java.io.Serializable;

public class AppMailDelMailOne implements Serializable{

	private static final long serialVersionUID = 1L;

	public long UID;
	public int nPos;
	
}
