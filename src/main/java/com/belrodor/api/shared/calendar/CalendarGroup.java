/*
 * Describes a group by numeric id, parent id, name, owner and type, with flags for writability and
 * default status, as a serializable bean. The nested CalendarType maps each type to an int and a
 * lowercase string code, and can map both back. CalendarHiddenStatus maps each state to an int
 * only in the forward direction.
 */
package com.belrodor.api.shared.calendar;

import java.io.Serializable;

public class CalendarGroup implements Serializable{

    public enum CalendarType {
        PERSONAL {public String getValueAsString() {return "personal";} public int getValueAsInt() {return 0;}}, 
        SHARED {public String getValueAsString() {return "shared";} public int getValueAsInt() {return 1;}}, 
        BULLETIN {public String getValueAsString() {return "bulletin";} public int getValueAsInt() {return 2;}};

        abstract public int getValueAsInt();
        abstract public String getValueAsString();

        /**
         * Unknown int codes fall back to PERSONAL, so 0, 5 and -1 all give PERSONAL.
         */
        public static CalendarType getCalendarType(int type) {
            if (CalendarType.SHARED.getValueAsInt()==(type)) return CalendarType.SHARED;
            if (CalendarType.BULLETIN.getValueAsInt()==(type)) return CalendarType.BULLETIN;
            return CalendarType.PERSONAL;
        }
        /**
         * Matching is exact and case-sensitive: "shared" gives SHARED, but "Shared", null or any
         * other string gives PERSONAL.
         */
        public static CalendarType getCalendarType(String type) {
            if (CalendarType.SHARED.getValueAsString().equals(type)) return CalendarType.SHARED;
            if (CalendarType.BULLETIN.getValueAsString().equals(type)) return CalendarType.BULLETIN;
            return CalendarType.PERSONAL;
        }
    }

    /**
     * Int codes run from 0 to 2, and this enum has no lookup from an int back to a state.
     */
    public enum CalendarHiddenStatus {
        ASDEFINE {public int getValueAsInt() {return 0;}},
        SHOWALL {public int getValueAsInt() {return 1;}},
        HIDEALL {public int getValueAsInt() {return 2;}};

        abstract public int getValueAsInt();
    }

    private long groupId;
    /**
     * A plain long that is not checked against groupId. Like groupId, it stays 0 until set.
     */
    private long parentId;
    private String groupName;
    /**
     * Stays null until setCalendarType is called. The getCalendarType lookups above build a type
     * from a stored int or string code.
     */
    private CalendarType calendarType;
    private String owner;
    private boolean writeable;
    private boolean defaultCalendar;

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public boolean isWriteable() {
        return writeable;
    }

    public void setWriteable(boolean writeable) {
        this.writeable = writeable;
    }

    public CalendarType getCalendarType() {
        return calendarType;
    }

    public void setCalendarType(CalendarType calendarType) {
        this.calendarType = calendarType;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public boolean isDefaultCalendar() {
        return defaultCalendar;
    }

    public void setDefaultCalendar(boolean defaultCalendar) {
        this.defaultCalendar = defaultCalendar;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

}
