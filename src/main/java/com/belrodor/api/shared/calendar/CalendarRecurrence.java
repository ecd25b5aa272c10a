/*
 * Mutable Serializable bundle of repeat settings, with plain getters and setters and no
 * validation, so any combination of type, interval and end fields can be stored. When a server
 * record has no recurrence, Event.create builds one and sets only type to -1. Every other field in
 * that object then keeps its default of 0, false or null.
 */
package com.belrodor.api.shared.calendar;

import java.io.Serializable;

/**
 * How an event repeats; type -1 means it does not.
 */
public class CalendarRecurrence implements Serializable {

    /**
     * The only field Event.create sets, and the field it reads to tell a single event from a
     * repeating one.
     */
    private int type;
    private int interval;
    private int monthOfYear;
    private int dayOfMonth;
    /**
     * Stored as a plain int; no bit layout is checked or fixed here.
     */
    private int dayOfWeekMask;
    private int instance;
    /**
     * Dates are kept as unparsed text, and nothing here checks their format or that endDate falls
     * after startDate.
     */
    private String startDate;
    /**
     * noEndDate, endDate, recEndRepeatType and repeatTimes are independent fields. Setting one
     * never clears or adjusts the others, so callers must keep the chosen way of ending the repeat
     * consistent.
     */
    private boolean noEndDate;
    private String endDate;
    private boolean recEndRepeatType;
    private int repeatTimes;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getMonthOfYear() {
        return monthOfYear;
    }

    public void setMonthOfYear(int monthOfYear) {
        this.monthOfYear = monthOfYear;
    }

    public int getDayOfMonth() {
        return dayOfMonth;
    }

    public void setDayOfMonth(int dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    public int getDayOfWeekMask() {
        return dayOfWeekMask;
    }

    public void setDayOfWeekMask(int dayOfWeekMask) {
        this.dayOfWeekMask = dayOfWeekMask;
    }

    public int getInstance() {
        return instance;
    }

    public void setInstance(int instance) {
        this.instance = instance;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public boolean isNoEndDate() {
        return noEndDate;
    }

    public void setNoEndDate(boolean noEndDate) {
        this.noEndDate = noEndDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public boolean isRecEndRepeatType() {
        return recEndRepeatType;
    }

    public void setRecEndRepeatType(boolean recEndRepeatType) {
        this.recEndRepeatType = recEndRepeatType;
    }

    public int getRepeatTimes() {
        return repeatTimes;
    }

    public void setRepeatTimes(int repeatTimes) {
        this.repeatTimes = repeatTimes;
    }

}
