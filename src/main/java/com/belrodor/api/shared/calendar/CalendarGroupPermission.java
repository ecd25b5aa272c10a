/*
 * Pairs an email address, a list of child addresses, an account kind and an int permission mode in
 * one serializable bean. The MODE_ constants give the values the mode field is compared against.
 */
package com.belrodor.api.shared.calendar;

import com.belrodor.api.shared.EmailAddress;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CalendarGroupPermission implements Serializable{

    /**
     * permissionMode is a plain int, and setPermissionMode does not check it against these
     * constants. Its default of 0 equals MODE_NONE.
     */
    public static final int MODE_NONE = 0;
    public static final int MODE_FORBID = 1;
    public static final int MODE_READ_WRITE = 2;
    public static final int MODE_READ_ONLY = 3;

    /**
     * Int codes run from 0 to 2, and this enum has no lookup from an int back to an account type.
     */
    public enum AccountType {
        MAILBOX {public int getValueAsInt() {return 0;}}, 
        ALIAS {public int getValueAsInt() {return 1;}},
        DEPARTMENT {public int getValueAsInt() {return 2;}};

        abstract public int getValueAsInt();
    }

    private EmailAddress emailAddress;
    /**
     * Starts empty rather than null. The getter returns this same list, and the setter replaces
     * the reference.
     */
    private List<EmailAddress> childEmailAddressList = new ArrayList<EmailAddress>();
    private AccountType accountType;
    private int permissionMode;

    public EmailAddress getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(EmailAddress emailAddress) {
        this.emailAddress = emailAddress;
    }

    public List<EmailAddress> getChildEmailAddressList() {
        return childEmailAddressList;
    }

    public void setChildEmailAddressList(List<EmailAddress> childEmailAddressList) {
        this.childEmailAddressList = childEmailAddressList;
    }

    public int getPermissionMode() {
        return permissionMode;
    }

    public void setPermissionMode(int permissionMode) {
        this.permissionMode = permissionMode;
    }

    public AccountType getAccountType() {
        return accountType;
    }

    public void setAccountType(AccountType accountType) {
        this.accountType = accountType;
    }

}
