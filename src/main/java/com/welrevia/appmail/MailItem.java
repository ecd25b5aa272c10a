/*
 * Serializable model of one mail list entry: header strings, a summary, and read, star, attachment
 * and reply/forward flags. The flags are changed only through setters. The getters that feed the
 * list display turn them into drawable resource ids.
 */
package com.welrevia.appmail;

import java.io.Serializable;

public class MailItem implements Serializable {
    	
	private static final long serialVersionUID = 1L;

	enum RefwState {RE,FW,REFW,BLANK}; //從來沒有Re/Fw,或是沒有設定
	enum ChkState { READ, UNREAD };
	/**
	 * chkState and bSeen change together only in setRead and setUnread; isRead reads bSeen and
	 * getCheckedRes reads chkState. A new item is unread.
	 */
	private ChkState chkState = ChkState.UNREAD;
	private boolean bSeen;
	
	public String IRT_ID;
	public long UID;
	public String MSG_ID;
	
	public String FOLDER;
	public String DATE_list_mail;
	/**
	 * Several header strings start empty rather than null.
	 */
	public String DATE_RAW = "";
	public String DATE;
	public String SUBJECT;
	
	public String FROM_MAIL = "";
	public String FROM_NAME = "";
	public String TO = "";
	public String TO_SHOW_summary = "";
	public String CC = "";
	public String BCC = "";
	public String summary; //純文字的信件內容
	
	private RefwState refwState = RefwState.BLANK;
	
	public boolean haveBlockImageContent = false;	
	
	//欄位有附加檔案?
	private boolean ATT;
	
	/**
	 * Defaults to -1, which is not a valid list index.
	 */
	public int nPos = -1; //ListMails的position
	
	public void setRead(){
	    this.bSeen = true;
	    this.chkState = ChkState.READ;		
	}
	
	public void setUnread(){
	    this.bSeen = false;
	    this.chkState = ChkState.UNREAD;
	}
	
	//是否已讀？
	public boolean isRead(){
	    return bSeen;
	}
	
	public int getCheckedRes() {
		switch (chkState) {
		case READ:
			return R.drawable.chk_read;
		case UNREAD:
		default:
			return R.drawable.chk_unread;
		}
	}
	public static int getCheckedImg() {
		return R.drawable.chk_checked;
	}
	
    public void setAtt(){
        this.ATT = true;
    }
    
    public void setUnAtt(){
    	this.ATT = false;
	    
	}
    
    public boolean isAtt(){
        return ATT;
    }
    
    private boolean bStar;
	
	public int getStar() {
	    return (bStar) ? R.drawable.star : R.drawable.unstar;
	}
	
	public void setStar() {
		bStar = true;
	}
    
    public void setUnStar(){
    	bStar = false;
	    
	}
    
    public boolean isStar(){
        return bStar;
    }
    
    /**
     * With isRe and isFw both true the state is REFW; with isRe only it is RE, and with neither it
     * is BLANK.
     */
    public void setReFwState(boolean isRe, boolean isFw) {
    	//先做REFW的判斷，從來沒REFW的判斷也包進去了
    	if (isRe && isFw)
    		refwState = RefwState.REFW;
    	else if (isRe)
    		refwState = RefwState.RE;
    	else if (isFw)
    		refwState = RefwState.FW;
    	else
    		refwState = RefwState.BLANK;
    }
    
    /**
     * BLANK and any other state both map to the blank drawable.
     */
    public int getReFwState() {
    	switch(refwState) {
    	case REFW:
    		return R.drawable.refw_state;
    	case RE:
    		return R.drawable.re_state;
    	case FW:
    		return R.drawable.fw_state;
    	case BLANK:
    	default:
    		return R.drawable.blank;
    	}
    }
    
	
}
