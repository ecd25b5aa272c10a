/*
 * Adds device-side display settings to the server's calendar group: a colour that Event.create
 * copies into each event, and a show flag that starts true.
 */
package com.welrevia.appmail;

/**
 * A calendar group with the colour and the visibility this device keeps for it.
 */
public class CalendarGroup extends com.belrodor.api.shared.calendar.CalendarGroup {
	private int color;
	private boolean show = true;

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public boolean isShow() {
		return show;
	}

	public void setShow(boolean show) {
		this.show = show;
	}
}
