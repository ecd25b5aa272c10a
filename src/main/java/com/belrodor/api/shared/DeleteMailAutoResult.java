/*
 * Reports the outcome of a delete as two flags, both false until set; isDone returns whatever
 * setRs last stored.
 */
package com.belrodor.api.shared;

public class DeleteMailAutoResult {

	private boolean bRs = false;

	private boolean bDeleteForever = false;

	public boolean isDone() {
		return bRs;
	}

	public void setRs(boolean bRs) {
		this.bRs = bRs;
	}

	public boolean isDeleteForever() {
		return bDeleteForever;
	}

	public void setDeleteForever(boolean bDeleteForever) {
		this.bDeleteForever = bDeleteForever;
	}

}
