/*
 * Carries a success flag, an error code and a list of FileInfo entries, and the two-argument
 * constructor leaves the list null.
 */
package com.belrodor.api.shared.servlet;

import com.belrodor.api.shared.FileInfo;

import java.io.Serializable;
import java.util.List;

public class UploadFileResponseObject extends ResponseObject implements Serializable {

    private boolean success;
    private ErrorCode error;
    private List<FileInfo> uploaded;

    public UploadFileResponseObject(boolean success, List<FileInfo> uploaded, ErrorCode error) {
        this.success = success;
        this.uploaded = uploaded;
        this.error = error;
    }

    public UploadFileResponseObject(boolean success, ErrorCode error) {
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

    /**
     * The accessors are named UploadedList while the field is uploaded, and the list is returned
     * by reference, so a caller's changes to it affect this object.
     */
    public List<FileInfo> getUploadedList() {
        return uploaded;
    }

    public void setUploadedList(List<FileInfo> uploaded) {
        this.uploaded = uploaded;
    }
}
