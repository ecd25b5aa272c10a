/*
 * Serializable name-and-address pair shown through getDisplayName, which toString also returns;
 * getFullDisplay formats both parts through Utility.
 */
package com.welrevia.appmail;

import com.welrevia.appmail.utl.Utility;

import java.io.Serializable;

public class ChipsItem implements Serializable{
    public ChipsItem(String name, String mail) {
        setName(name);
        setMail(mail);
    }    
    
    private String sName;
    private String sMail;

    public String getName() {
        return sName;
    }

    public void setName(String sName) {
        this.sName = sName;
    }

    public String getMail() {
        return sMail;
    }

    public void setMail(String sMail) {
        this.sMail = sMail;
    }
    
    /**
     * Falls back to the address when the name is null or empty. When the name contains @ and
     * equals the address, it shows only the text before the first @, so "abc@host" gives "abc".
     */
    public String getDisplayName(){
        //若名字就是信箱 只顯示@前的部分
    	if(this.sName == null || this.sName.equals(""))
    		return this.sMail; 
        else if(this.sName.indexOf("@") != -1 && this.sMail.equals(this.sName)){
            String[] sPersonArray = this.sName.split("@");
            return sPersonArray[0];
        }else
    		return this.sName;
    }
   
    public String toString() {
        return getDisplayName();
    }

    public String getFullDisplay() {
        return Utility.getFormatMail(getName(), getMail());
    }

    /**
     * Every chip returns the same user drawable.
     */
    public int getImageid(){
    	return R.drawable.user;	
    }
}
