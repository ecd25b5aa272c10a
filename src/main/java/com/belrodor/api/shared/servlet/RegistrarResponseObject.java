/*
 * Carries a success flag, an error code and an optional key. The key has no setter, so only the
 * three-argument constructor can set it.
 */
package com.belrodor.api.shared.servlet;

import java.io.Serializable;

public class RegistrarResponseObject extends ResponseObject implements Serializable {

    private boolean success;
    private ErrorCode error;
    private String key;

    public RegistrarResponseObject(boolean success, ErrorCode error, String key) {
        this(success, error);

        this.key = key;
    }


    /**
     * Leaves key null.
     */
    public RegistrarResponseObject(boolean success, ErrorCode error) {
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

    public String getKey() {
        return key;
    }
}
