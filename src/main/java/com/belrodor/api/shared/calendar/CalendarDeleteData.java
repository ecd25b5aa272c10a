/*
 * Wraps a single string id; getId returns it as stored, or null when it was never set.
 */
package com.belrodor.api.shared.calendar;

import java.io.Serializable;

public class CalendarDeleteData implements Serializable {
    private String id;

    public String getId() {
        if (id!=null)
            return id;
        else
            return null;
    }

    public void setId(String id) {
        this.id = id;
    }
}
