/*
 * Carries a success flag, an error code and a calendar id. The class doesn't extend
 * ResponseObject, so it names the enum as ResponseObject.ErrorCode.
 */
package com.belrodor.api.shared.servlet;

import java.io.Serializable;

public class SaveCalendarResponseObject implements Serializable {

    private boolean success;
    private ResponseObject.ErrorCode error;
    private String calendarId;

    public SaveCalendarResponseObject() {}

    /**
     * Leaves calendarId null, to be set afterwards through setCalendarId.
     */
    public SaveCalendarResponseObject(boolean success, ResponseObject.ErrorCode error) {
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

    public String getCalendarId() {
        return calendarId;
    }

    public void setCalendarId(String calendarId) {
        this.calendarId = calendarId;
    }
}
