package com.belrodor.api.shared.calendar;

import com.belrodor.api.shared.calendar.CalendarData.ReplyStat;

public class Invitees {
    private String email;
    private ReplyStat replyStat;
    
    public Invitees() {}
    /**
     * An invitee built from an email alone has not replied yet. The no-arg
     * constructor leaves both fields null.
     */
    public Invitees(String email) {
        this(email, ReplyStat.NOTREPLY);
    }
    public Invitees(String email, ReplyStat replyStat) {
        this.email = email;
        this.replyStat = replyStat;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public ReplyStat getReplyStat() {
        return replyStat;
    }

    public void setReplyStat(ReplyStat replyStat) {
        this.replyStat = replyStat;
    }
}
