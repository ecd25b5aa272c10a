package com.welrevia.appmail;

/**
 * One moved mail: its UID and list position plus the box it was moved to.
 */
public class InfoMoveMail extends AppMailDelMailOne {

	private static final long serialVersionUID = 1L;

	public String sToBox;
}
