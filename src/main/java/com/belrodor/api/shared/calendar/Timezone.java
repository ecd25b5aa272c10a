/*
 * Holds one time zone entry as an int index, a zone string and a float raw offset. The values are
 * set either through the three-argument constructor or through setters after the empty
 * constructor, which leaves them at 0, null and 0.0.
 */
package com.belrodor.api.shared.calendar;

import java.io.Serializable;

public class Timezone implements Serializable {

    private int index;
    private String zone;
    private float rawOffset;
    
    public Timezone() {
        
    }
    
    public Timezone(int index, String zone, float rawOffset) {
        this.index = index;
        this.zone = zone;
        this.rawOffset = rawOffset;
    }
    
    public int getIndex() {
        return index;
    }
    public void setIndex(int index) {
        this.index = index;
    }
    public String getZone() {
        return zone;
    }
    public void setZone(String zone) {
        this.zone = zone;
    }
    public float getRawOffset() {
        return rawOffset;
    }
    public void setRawOffset(float rawOffset) {
        this.rawOffset = rawOffset;
    }
}
