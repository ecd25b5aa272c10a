/*
 * Holds one calendar entry as a serializable bean: title, place, times, status, importance,
 * recurrence, reminder and an invitee list. Nested enums map states to fixed int or string codes,
 * and for importance and status also map an int back to a state. Start and end times are kept as
 * separate string, Date and long fields, and no setter keeps them in step. The id can be read
 * directly or derived from the uid. isWebMailCreate classifies the entry by its prodid or uid
 * shape and may fill in the id as a side effect.
 */
package com.belrodor.api.shared.calendar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class CalendarData implements Serializable {

    /**
     * Each importance carries an int code through getValueAsInt: 1, 5 or 9.
     */
    public enum CalendarImportances {
        HEIGHT {public int getValueAsInt() {return 1;}}, 
        NORMAL {public int getValueAsInt() {return 5;}}, 
        LOW {public int getValueAsInt() {return 9;}};

        abstract public int getValueAsInt();

        /**
         * Looks up an importance from an int code. Only 1 and 9 are matched explicitly, so every
         * other value, such as 0 or 3, comes back as NORMAL rather than failing.
         */
        public static CalendarImportances getCalendarImportances(int importance) {
            if (CalendarImportances.HEIGHT.getValueAsInt()==(importance)) return CalendarImportances.HEIGHT;
            if (CalendarImportances.LOW.getValueAsInt()==(importance)) return CalendarImportances.LOW;
            return CalendarImportances.NORMAL;
        }
    }

    /**
     * Reply codes run from 0 to 3. This enum has no int-to-enum lookup, so code that decodes a
     * stored reply code must match it against getValueAsInt itself.
     */
    public enum ReplyStat {
        NOTREPLY {public int getValueAsInt() {return 0;}},
        ACCEPTED {public int getValueAsInt() {return 1;}},
        DECLINED {public int getValueAsInt() {return 2;}},
        MAYBE {public int getValueAsInt() {return 3;}};

        abstract public int getValueAsInt();
    }

    /**
     * Each status has a display string and an int code from 0 to 5.
     */
    public enum CalendarStatus {
        IDLE {public String getValueAsString() {return "Idle";} public int getValueAsInt() {return 0;}}, 
        TENTATIVE {public String getValueAsString() {return "Tentative";} public int getValueAsInt() {return 1;}}, 
        BUSY {public String getValueAsString() {return "Busy";} public int getValueAsInt() {return 2;}}, 
        LEAVE {public String getValueAsString() {return "Leave";} public int getValueAsInt() {return 3;}},
        SHELVE {public String getValueAsString() {return "Shelve";} public int getValueAsInt() {return 4;}},
        CUSTOM {public String getValueAsString() {return "Custom";} public int getValueAsInt() {return 5;}};

        abstract public String getValueAsString();
        abstract public int getValueAsInt();

        /**
         * BUSY is never tested explicitly; it is the fallback. Code 2 and any unknown code, such
         * as -1 or 9, both yield BUSY.
         */
        public static CalendarStatus getCalendarStatus(int status) {
            if (CalendarStatus.SHELVE.getValueAsInt()==(status)) return CalendarStatus.SHELVE;
            if (CalendarStatus.IDLE.getValueAsInt()==(status)) return CalendarStatus.IDLE;
            if (CalendarStatus.TENTATIVE.getValueAsInt()==(status)) return CalendarStatus.TENTATIVE;
            if (CalendarStatus.LEAVE.getValueAsInt()==(status)) return CalendarStatus.LEAVE;
            if (CalendarStatus.CUSTOM.getValueAsInt()==(status)) return CalendarStatus.CUSTOM;
            return CalendarStatus.BUSY;
        }
    }

    public enum CalendarMethod {REPLY, REQUEST, CANCEL;}

    /**
     * isWebMailCreate compares this with the entry's prodid. An exact, case-sensitive match marks
     * the entry as webmail-created without looking at the uid.
     */
    public static final String PROD_ID = "-//Webmail Calendar//iCal 1.0//EN";
    public static final int INVITATION_GROUP = -2;

    private long groupId;
    private String id;
    private String owner;
    private String title;
    private String location;
    private String icon;
    private String detail;
    private String startTimezone;
    private String endTimezone;
    private CalendarStatus status;
    private String customValue;
    /**
     * The start and end are each stored three ways: as a string, as a Date and as a long
     * timestamp. Each setter writes only its own field, so whoever fills the object must keep the
     * three forms consistent.
     */
    private String startDateString;
    private String endDateString;
    private Date startTime;
    private Date endTime;
    private long startDateTimeStamp;
    private long endDateTimeStamp;
    private boolean allDay = false;
    private boolean editable = true;
    private boolean sensitivity = false;
    private boolean duration = false;
    private boolean durationEditable = false;
    private boolean bulletin = false;
    /**
     * Importance defaults to NORMAL, unlike status, which stays null until setStatus is called, so
     * readers of getStatus must allow for null.
     */
    private CalendarImportances importance = CalendarImportances.NORMAL;
    private CalendarMethod method = null;
    private CalendarRecurrence calendarRecurrence;
    /**
     * Starts at -1 rather than 0, and getReminderTime returns that value until setReminderTime is
     * called.
     */
    private long reminderTime = -1;
    private String uid;
    private String prodid;
    private Date date;
    /**
     * Starts as an empty list. getInvitees hands out this same list, so changes made through it
     * affect this entry. setInvitees replaces the reference and accepts null.
     */
    private ArrayList <Invitees> invitees = new ArrayList <Invitees> ();

    public ArrayList<Invitees> getInvitees() {
        return invitees;
    }

    public void setInvitees(ArrayList<Invitees> invitees) {
        this.invitees = invitees;
    }

    /**
     * Returns the stored id if there is one. Otherwise it derives the id from the uid text before
     * the first hyphen, so uid "42-abc@host" gives "42". A null uid, or one without a hyphen,
     * gives null. Unlike isWebMailCreate, this fallback does not store the derived value.
     */
    public String getId() {
        if (id!=null)
            return id;
        else if (uid!=null && uid.indexOf("-") > -1)
            return uid.substring(0, uid.indexOf("-"));
        else
            return null;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getStartTimezone() {
        return startTimezone;
    }

    public void setStartTimezone(String startTimezone) {
        this.startTimezone = startTimezone;
    }

    public String getEndTimezone() {
        return endTimezone;
    }

    public void setEndTimezone(String endTimezone) {
        this.endTimezone = endTimezone;
    }

    public CalendarStatus getStatus() {
        return status;
    }

    public void setStatus(CalendarStatus status) {
        this.status = status;
    }

    public String getCustomValue() {
        return customValue;
    }

    public void setCustomValue(String customValue) {
        this.customValue = customValue;
    }

    public String getStartDateString() {
        return startDateString;
    }

    public void setStartDateString(String startDateString) {
        this.startDateString = startDateString;
    }

    public String getEndDateString() {
        return endDateString;
    }

    public void setEndDateString(String endDateString) {
        this.endDateString = endDateString;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public long getStartDateTimeStamp() {
        return startDateTimeStamp;
    }

    public void setStartDateTimeStamp(long startDateTimeStamp) {
        this.startDateTimeStamp = startDateTimeStamp;
    }

    public long getEndDateTimeStamp() {
        return endDateTimeStamp;
    }

    public void setEndDateTimeStamp(long endDateTimeStamp) {
        this.endDateTimeStamp = endDateTimeStamp;
    }

    public boolean isAllDay() {
        return allDay;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean isSensitivity() {
        return sensitivity;
    }

    public void setSensitivity(boolean sensitivity) {
        this.sensitivity = sensitivity;
    }

    public CalendarImportances getImportance() {
        return importance;
    }

    public void setImportance(CalendarImportances importance) {
        this.importance = importance;
    }

    public void setMethod(CalendarMethod method) {
        this.method = method;
    }

    public boolean isDuration() {
        return duration;
    }

    public void setDuration(boolean duration) {
        this.duration = duration;
    }

    public boolean isDurationEditable() {
        return durationEditable;
    }

    public void setDurationEditable(boolean durationEditable) {
        this.durationEditable = durationEditable;
    }

    public boolean isBulletin() {
        return bulletin;
    }

    public void setBulletin(boolean bulletin) {
        this.bulletin = bulletin;
    }

    public CalendarMethod getMethod() {
        return method;
    }

    public CalendarRecurrence getCalendarRecurrence() {
        return calendarRecurrence;
    }

    public void setCalendarRecurrence(CalendarRecurrence calendarRecurrence) {
        this.calendarRecurrence = calendarRecurrence;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public long getReminderTime() {
        return reminderTime;
    }

    public void setReminderTime(long reminderTime) {
        this.reminderTime = reminderTime;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getProdid() {
        return prodid;
    }

    public void setProdid(String prodid) {
        this.prodid = prodid;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Returns true when prodid equals PROD_ID. Otherwise the answer depends on a uid of the form
     * prefix-suffix, where both parts are non-empty and the suffix contains "@". Calling it can
     * change state: on the uid path it copies the prefix into id when id is null, even if the
     * result is false.
     */
    public boolean isWebMailCreate() {
        boolean iswebmail = false;
        if (PROD_ID.equals(this.prodid)) {
            iswebmail = true;
        } else if (this.uid!=null && uid.indexOf("-") > -1) {
            // The uid is split at the first hyphen only, so for "42-a-b@host" the prefix is "42"
            // and the suffix is "a-b@host".
            String uidPrefix = this.uid.substring(0, uid.indexOf("-"));
            // After this write, getId returns the prefix directly. The write never happens when
            // prodid has already matched PROD_ID.
            if (this.id == null) {
                this.id = uidPrefix;
            }
            String uidSuffix = uid.substring(uid.indexOf("-") + 1, uid.length());
            // Traced examples: "42-abc@host" passes, "42-abc" fails because it has no "@", and
            // "-abc@host" fails because its prefix is empty.
            if (uidPrefix!=null && uidPrefix.length()>0 && uidSuffix!=null && uidSuffix.length()>0 && uidSuffix.contains("@")) {
                iswebmail = true;
            }
        }
        return iswebmail;
    }
}
