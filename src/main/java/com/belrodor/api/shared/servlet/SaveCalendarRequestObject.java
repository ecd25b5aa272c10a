/*
 * Holds a key, calendar data and a map of CalendarInvitation values keyed by a string that the
 * builder's parameter calls mail, and can only be created through the nested Builder. The builder
 * either sets the whole map or adds entries one at a time, creating the map on first use.
 */
package com.belrodor.api.shared.servlet;

import com.belrodor.api.shared.calendar.CalendarData;
import com.belrodor.api.shared.calendar.CalendarInvitation;

import java.io.Serializable;
import java.util.HashMap;

public class SaveCalendarRequestObject implements Serializable {

    private String key;
    private HashMap<String, CalendarInvitation> invitationMap;
    private CalendarData calendarData;

    private SaveCalendarRequestObject(Builder builder) {
        this.key = builder.key;
        this.invitationMap = builder.invitationMap;
        this.calendarData = builder.calendarData;
    }

    public String getKey() {
        return key;
    }

    public HashMap<String, CalendarInvitation> getInvitationMap() {
        return invitationMap;
    }

    public CalendarData getCalendarData() {
        return calendarData;
    }


    /**
     * Builder class for SaveCalendarRequestObject
     */
    public static final class Builder {
        private String key;
        private HashMap<String, CalendarInvitation> invitationMap;
        private CalendarData calendarData;

        public Builder(String key) {
            this.key = key;
        }

        public Builder setCalendarData(CalendarData calendarData) {
            this.calendarData = calendarData;

            return this;
        }

        /**
         * Replaces any entries added before and keeps the caller's map by reference.
         */
        public Builder setInvitationMap(HashMap<String, CalendarInvitation> invitationMap) {
            this.invitationMap = invitationMap;

            return this;
        }

        /**
         * The map is created even when the entry is then rejected. An entry is stored only when
         * the key is non-null and non-empty and the invitation is non-null, and a repeated key
         * overwrites its earlier invitation. For example, addInvitation(null, inv) on a fresh
         * builder leaves an empty map rather than null.
         */
        public Builder addInvitation(String mail, CalendarInvitation invitation) {
            if (this.invitationMap == null)
                this.invitationMap = new HashMap<>();

            if (mail != null && mail.length() > 0 && invitation != null)
                this.invitationMap.put(mail, invitation);

            return this;
        }

        /**
         * The request shares the builder's map, so later addInvitation calls also change requests
         * that were already built.
         */
        public SaveCalendarRequestObject build() {
            return new SaveCalendarRequestObject(this);
        }
    }
}
