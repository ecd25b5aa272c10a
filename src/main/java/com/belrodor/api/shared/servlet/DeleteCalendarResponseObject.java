/*
 * Result of a calendar delete: a success flag and an ErrorCode, both fixed at construction.
 * Nothing here ties the two together, so a result's error may be null whatever the flag says.
 */
package com.belrodor.api.shared.servlet;

import java.io.Serializable;

public class DeleteCalendarResponseObject extends ResponseObject implements Serializable {

    private boolean success;
    private ErrorCode error;

    public DeleteCalendarResponseObject(boolean success, ErrorCode error) {
        this.success = success;
        this.error = error;
    }

    public boolean isSuccess() {
        return success;
    }

    public ErrorCode getError() {
        return error;
    }
}
