/*
 * Carries a list of calendar data, a list of deletion records, a last-update value, a success flag
 * and an error code. The class doesn't extend ResponseObject, so it names the error type as
 * ResponseObject.ErrorCode. Everything except success and error is filled through setters.
 */
package com.belrodor.api.shared.servlet;

import com.belrodor.api.shared.calendar.CalendarData;
import com.belrodor.api.shared.calendar.CalendarDeleteData;

import java.io.Serializable;
import java.util.List;

public class GetCalendarResponseObject implements Serializable {

    private List<CalendarData> calendars;
    private List<CalendarDeleteData> delCalendars;
    /**
     * The explicit 0 here matches the default a long would get anyway when no setter runs.
     */
    private long lastUpdate = 0;

    private boolean success;
    private ResponseObject.ErrorCode error;

    public GetCalendarResponseObject() {

    }

    /**
     * Both lists stay null and lastUpdate stays 0 with this constructor.
     */
    public GetCalendarResponseObject(boolean success, ResponseObject.ErrorCode error) {
        this.success = success;
        this.error = error;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public ResponseObject.ErrorCode getError() {
        return error;
    }

    public void setError(ResponseObject.ErrorCode error) {
        this.error = error;
    }

    public List<CalendarData> getCalendars() {
        return calendars;
    }

    public void setCalendars(List<CalendarData> calendars) {
        this.calendars = calendars;
    }

    public List<CalendarDeleteData> getDelCalendars() {
        return delCalendars;
    }

    public void setDelCalendars(List<CalendarDeleteData> delCalendars) {
        this.delCalendars = delCalendars;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }
}
