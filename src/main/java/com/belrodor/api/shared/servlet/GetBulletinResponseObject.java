/*
 * Carries the result of a bulletin query: a success flag, an error code, a paging window given by
 * start, length and total, and the bulletins keyed by integer in insertion order. Only the
 * six-argument constructor sets the paging numbers, and the other two leave them at 0. The paging
 * values have getters but no setters, so they can't change after construction.
 */
package com.belrodor.api.shared.servlet;

import com.belrodor.api.shared.bulletin.Bulletin;

import java.io.Serializable;
import java.util.LinkedHashMap;

public class GetBulletinResponseObject extends ResponseObject implements Serializable {

    private boolean success;
    private int start;
    private int length;
    private int total;
    private LinkedHashMap<Integer, Bulletin> list;
    private ErrorCode error;

    public GetBulletinResponseObject(boolean success, int start, int length, int total,LinkedHashMap<Integer, Bulletin> list, ErrorCode error) {
        this.success = success;
        this.start = start;
        this.length = length;
        this.total = total;
        this.list = list;
        this.error = error;
    }

    /**
     * Delegates to the two-argument constructor and then attaches the list, so start, length and
     * total remain 0.
     */
    public GetBulletinResponseObject(boolean success, ErrorCode error, LinkedHashMap<Integer, Bulletin> list) {
        this(success, error);

        this.list = list;
    }

    public GetBulletinResponseObject(boolean success, ErrorCode error) {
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

    public LinkedHashMap<Integer, Bulletin> getList() {
        return list;
    }

    public void setList(LinkedHashMap<Integer, Bulletin> list) {
        this.list = list;
    }

    public int getStart() {
        return start;
    }

    public int getLength() {
        return length;
    }

    public int getTotal() {
        return total;
    }
}
