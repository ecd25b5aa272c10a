/*
 * Immutable result of publishing a Bulletin: the success flag, an ErrorCode and the id the new
 * bulletin received. All three are set once in the constructor, and nothing checks that they agree
 * with one another.
 */
package com.belrodor.api.shared.servlet;

import java.io.Serializable;

/**
 * id is the new bulletin's id; it stays 0 when publishing failed.
 */
public class SendBulletinResponseObject extends ResponseObject implements Serializable {

    private boolean success;
    private ErrorCode error;
    private int id;

    public SendBulletinResponseObject(boolean success, ErrorCode error, int id) {
        this.success = success;
        this.error = error;
        this.id = id;
    }

    public boolean isSuccess() {
        return success;
    }

    public ErrorCode getError() {
        return error;
    }

    public int getId() {
        return id;
    }
}
