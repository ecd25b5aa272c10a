/*
 * Immutable request that names an invitation by id and carries the reply as
 * CalendarData.ReplyStat. Like the other request objects, it also carries a key. All three values
 * are set once in the constructor, and the outcome comes back as a ReplyCalInviteResponseObject.
 */
package com.belrodor.api.shared.servlet;

import com.belrodor.api.shared.calendar.CalendarData;

import java.io.Serializable;

/**
 * The invitee's answer to a calendar invitation.
 */
public class ReplyCalInviteRequestObject implements Serializable {

    private String key;
    private String invitationId;
    private CalendarData.ReplyStat replyStat;

    public ReplyCalInviteRequestObject(String key, String invitationId, CalendarData.ReplyStat replyStat) {
        this.key = key;
        this.invitationId = invitationId;
        this.replyStat = replyStat;
    }

    public String getKey() {
        return key;
    }

    public String getInvitationId() {
        return invitationId;
    }

    public CalendarData.ReplyStat getReplyStat() {
        return replyStat;
    }
}
