package com.welrevia.appmail;

import java.io.Serializable;

/**
 * Count changes of one box, to be added to its Box.NUM_TOTAL and Box.NUM_UNREAD.
 */
public class FolderNumData implements Serializable {

	private static final long serialVersionUID = 1L;

	public long NUM_TOTAL = 0;
	public long NUM_UNREAD = 0;
}
