package com.welrevia.appmail;

/**
 * a small class to hold a full path of a mail.
 *
 */
public class MailPathRecord {
	
	public String fullPath;
	public long lMailId;
	public long folder;
	public long lUid;
	
	/**
	 * dirPath_mail needs a trailing separator because folder is appended directly. For example,
	 * "/m/" with folder 5 and uid 12 gives "/m/5/12/12".
	 */
	public MailPathRecord(long lMailId, long folder, long lUid, String dirPath_mail) {
		this.lMailId = lMailId;
		this.folder = folder;
		this.lUid = lUid;
		
		//dirPath_mail + folder/uid/uid
		fullPath = dirPath_mail + folder + "/" + lUid + "/" + lUid;
	}
}
