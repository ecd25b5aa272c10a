/*
 * Holds the string names of command types, ranging from delete and move through read and star
 * flags to sending mail, saving drafts and the two image fetch variants.
 */
package com.welrevia.appmail.db;

public class _cmdTypeName {
	public static final String DELETE_AUTO = "DeleteAuto";
	public static final String DELETE = "Delete";
	public static final String MOVE = "Move";
	public static final String READ = "Read";
	public static final String UN_READ = "UnRead";
	public static final String STAR = "Star";
	public static final String UN_STAR = "UnStar";
	public static final String TRASH = "Trash";
	public static final String SEND_MAIL = "SendMail";
	public static final String SAVE_DRAFT = "SaveDraft";
	/**
	 * These values mix underscores and capital letters; they are plain Java strings, so a lookup
	 * with String.equals has to match them exactly, case included.
	 */
	public static final String GET_MAIL_IMG = "GetMail_Img";
	public static final String GET_MAIL_BLOCK_IMG = "GetMail_BlockImg";
}
