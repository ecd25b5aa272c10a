/*
 * Carries two lists of calendar groups, a success flag and an error code. The no-argument
 * constructor leaves everything to be filled through setters, while the two-argument one sets only
 * the outcome.
 */
package com.belrodor.api.shared.servlet;

import com.belrodor.api.shared.calendar.CalendarGroup;

import java.util.List;

public class GetCalendarGroupResponseObject extends ResponseObject {

    private List<CalendarGroup> personGroups;
    private List<CalendarGroup> sharedGroups;

    private boolean success;
    private ErrorCode error;

    /**
     * Leaves both lists null, success false and error null until the setters run.
     */
    public GetCalendarGroupResponseObject() {}

    /**
     * Both group lists stay null with this constructor, so a caller that needs them must use the
     * setters.
     */
    public GetCalendarGroupResponseObject(boolean success, ErrorCode error) {
        this.success = success;
        this.error = error;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public ErrorCode getError() {
        return error;
    }

    public void setError(ErrorCode error) {
        this.error = error;
    }

    public List<CalendarGroup> getPersonGroups() {
        return personGroups;
    }

    public void setPersonGroups(List<CalendarGroup> personGroups) {
        this.personGroups = personGroups;
    }

    public List<CalendarGroup> getSharedGroups() {
        return sharedGroups;
    }

    public void setSharedGroups(List<CalendarGroup> sharedGroups) {
        this.sharedGroups = sharedGroups;
    }
}
