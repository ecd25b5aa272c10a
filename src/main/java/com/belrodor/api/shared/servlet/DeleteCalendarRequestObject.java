/*
 * Holds a key and a CalendarData for a request, and can only be made through the nested Builder
 * because the constructor is private. The builder takes the key up front and the calendar data
 * through an optional chainable setter, and build copies both into a new object.
 */
package com.belrodor.api.shared.servlet;

import com.belrodor.api.shared.calendar.CalendarData;

import java.io.Serializable;

public class DeleteCalendarRequestObject implements Serializable {

    private String key;
    private CalendarData calendarData;

    /**
     * Copies the builder's values at build time, so later setter calls on the same builder don't
     * change this object.
     */
    private DeleteCalendarRequestObject(Builder builder) {
        this.key = builder.key;
        this.calendarData = builder.calendarData;
    }

    public String getKey() {
        return key;
    }

    public CalendarData getCalendarData() {
        return calendarData;
    }


    /**
     * Builder class for DeleteCalendarRequestObject
     */
    public static final class Builder {
        private String key;
        private CalendarData calendarData;

        public Builder(String key) {
            this.key = key;
        }

        public Builder setCalendarData(CalendarData calendarData) {
            this.calendarData = calendarData;

            return this;
        }

        public DeleteCalendarRequestObject build() {
            return new DeleteCalendarRequestObject(this);
        }
    }
}
