/*
 * Shared string keys for the broadcasts that refresh a folder tree or a mailbox number offset, and
 * for the extras those broadcasts carry.
 */
package com.welrevia.appmail.utl;

public class BroadcastComm {
	public static final String BROADCAST_ACTION_FolderMails_UPD_TREE = "com.welrevia.appmail.FolderMails.BROADCAST_UPD_TREE";
	public static final String BROADCAST_ACTION_FolderMails_UPD_BOX_NUM_OFFSET = "com.welrevia.appmail.FolderMails.BROADCAST_UPD_BOX_NUM_OFFSET";

	public static final String EXTRA_MAIL_ID = "EXTRA_MAIL_ID";
	public static final String EXTRA_BOX_FULLNAME = "EXTRA_BOX_FULLNAME";
	public static final String EXTRA_BOX_NUM_OFFSET = "EXTRA_BOX_NUM_OFFSET";
}
