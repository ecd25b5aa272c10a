/*
 * Reads or removes the four files of one stored command, naming each as prefix plus command id so
 * the names match what PkgIStoreAccCmdSave wrote for the same mail and command ids.
 */
package com.welrevia.appmail.store;

import android.content.Context;

public class PkgIStoreAccCmdRead extends PkgIStoreAccCmd {

	private Long _CmdInfo_Id;
	
    public PkgIStoreAccCmdRead(Context context, long lMailId, Long _CmdInfo_Id) {
    	super(context, lMailId);
		this._CmdInfo_Id = _CmdInfo_Id;
	}// constructor close


	public String readDraft() {
		return read(sPreFnDraft + _CmdInfo_Id);
	}// method readDraft close

	public String readMailItem() {
		return read(sPreFnMailItem + _CmdInfo_Id);
	}

	public String readFlag() {
		return read(sPreFnFlag + _CmdInfo_Id);
	}

	public String readDraftInfo() {
		return read(sPreFnDraftInfo + _CmdInfo_Id);
	}


	/**
	 * Missing files are skipped, so a command that lacks some of its files still deletes with a
	 * true result.
	 */
	public boolean deleteFiles() {
		String[] aFn = new String[] {
				sPreFnDraft + _CmdInfo_Id,
				sPreFnMailItem + _CmdInfo_Id,
				sPreFnFlag + _CmdInfo_Id,
				sPreFnDraftInfo + _CmdInfo_Id,
			};
	return delete(aFn);
	}// method deleteFiles close

}// class close
