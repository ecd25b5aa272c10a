/*
 * Holds a public map from file name to local path, starting empty, which
 * CmdOperSaveDraftOrSendMail reads to find the files to upload.
 */
package com.welrevia.appmail;

import java.util.HashMap;

/**
 * Stored by WriteMail beside a queued Draft: the local files to upload before the save or send,
 * keyed by the file name that the draft's Attached entry carries.
 */
public class DraftInfo {

	public HashMap<String, String> hmLocalFile = new HashMap<String, String>();
}
