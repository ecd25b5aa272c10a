/*
 * Holds a key, a start and end given as longs, and a list of calendar group descriptors for a
 * calendar query. The request is assembled through the nested Builder, which can take the whole
 * list at once or add descriptors one at a time, creating the list on first use. Each descriptor,
 * CalendarGroupSimpleInfo, names a group by id and CalendarType, keeps its calendar ids in a set,
 * and carries override start and end values plus a last-update value. Unlike the request itself,
 * descriptors are mutable beans with setters.
 */
package com.belrodor.api.shared.servlet;

import com.belrodor.api.shared.calendar.CalendarGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class GetCalendarRequestObject implements Serializable {
    private String key;
    private long start;
    private long end;

    /**
     * Stays null when the builder never received a list and never had addCalendarGroupSimpleInfo
     * called.
     */
    private List<CalendarGroupSimpleInfo> calendarGroups;

    private GetCalendarRequestObject(Builder builder) {
        this.key = builder.key;
        this.start = builder.start;
        this.end = builder.end;
        this.calendarGroups = builder.calendarGroups;
    }

    public String getKey() {
        return key;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public List<CalendarGroupSimpleInfo> getCalendarGroups() {
        return calendarGroups;
    }

    /**
     * Builder class for GetCalendarRequestObject
     */
    public static final class Builder {
        private String key;
        /**
         * start and end default to 0 when their setters are never called.
         */
        private long start;
        private long end;
        private List<CalendarGroupSimpleInfo> calendarGroups;

        public Builder(String key) {
            this.key = key;
        }

        public Builder setStart(long start) {
            this.start = start;

            return this;
        }

        public Builder setEnd(long end) {
            this.end = end;

            return this;
        }

        /**
         * Replaces any descriptors added earlier and keeps the given list by reference. Later
         * addCalendarGroupSimpleInfo calls therefore append to the caller's own list, and they
         * throw UnsupportedOperationException if that list is unmodifiable.
         */
        public Builder setCalendarList(List<CalendarGroupSimpleInfo> calendarGroups) {
            this.calendarGroups = calendarGroups;

            return this;
        }

        /**
         * Creates the list on the first call even when the argument is null, so the list is
         * non-null after any call, and a null descriptor is skipped rather than added. For
         * example, addCalendarGroupSimpleInfo(null) on a fresh builder leaves an empty list
         * instead of null.
         */
        public Builder addCalendarGroupSimpleInfo(CalendarGroupSimpleInfo calendarGroupSimpleInfo) {
            if (this.calendarGroups == null)
                this.calendarGroups = new ArrayList<>();

            if (calendarGroupSimpleInfo != null)
                this.calendarGroups.add(calendarGroupSimpleInfo);

            return this;
        }

        /**
         * The built object shares the builder's list, so descriptors added to the builder after
         * build also appear in the request.
         */
        public GetCalendarRequestObject build() {
            return new GetCalendarRequestObject(this);
        }
    }

    /**
     * Describes one calendar group in a request: its id and type, the set of calendar ids in it,
     * the override start and end values, and a last-update value.
     */
    public static class CalendarGroupSimpleInfo implements Serializable {
        private String id;
        private CalendarGroup.CalendarType type;
        private HashSet<String> calendarIds;

        private long overrideStart;
        private long overrideEnd;
        private long lastUpdate;

        /**
         * Leaves every reference field null and every long at 0, ready to be filled through the
         * setters.
         */
        public CalendarGroupSimpleInfo() {

        }

        public CalendarGroupSimpleInfo(
                String id,
                CalendarGroup.CalendarType type,
                HashSet<String> calendarIds,
                long overrideStart,
                long overrideEnd,
                long lastUpdate
        ) {
            this.id = id;
            this.type = type;
            this.calendarIds = calendarIds;
            this.overrideStart = overrideStart;
            this.overrideEnd = overrideEnd;
            this.lastUpdate = lastUpdate;
        }

        /**
         * Delegates to the six-argument constructor with lastUpdate set to 0.
         */
        public CalendarGroupSimpleInfo(
                String id,
                CalendarGroup.CalendarType type,
                HashSet<String> calendarIds,
                long overrideStart,
                long overrideEnd
        ) {
            this(id, type, calendarIds, overrideStart, overrideEnd, 0);
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public CalendarGroup.CalendarType getType() {
            return type;
        }

        public void setType(CalendarGroup.CalendarType type) {
            this.type = type;
        }

        public HashSet<String> getCalendarIds() {
            return calendarIds;
        }

        public void setCalendarIds(HashSet<String> calendarIds) {
            this.calendarIds = calendarIds;
        }

        /**
         * Creates the set on first use. A duplicate id leaves the set unchanged, and a null id is
         * stored as a single null entry because HashSet allows null.
         */
        public void addCalendarId(String calendarId) {
            if (this.calendarIds == null)
                this.calendarIds = new HashSet<>();

            this.calendarIds.add(calendarId);
        }

        public long getOverrideStart() {
            return overrideStart;
        }

        public void setOverrideStart(long overrideStart) {
            this.overrideStart = overrideStart;
        }

        public long getOverrideEnd() {
            return overrideEnd;
        }

        public void setOverrideEnd(long overrideEnd) {
            this.overrideEnd = overrideEnd;
        }

        public long getLastUpdate() {
            return lastUpdate;
        }

        public void setLastUpdate(long lastUpdate) {
            this.lastUpdate = lastUpdate;
        }
    }
}
