package com.belrodor.api.shared.calendar;

import java.io.Serializable;

/**
 * An invitation to an event, keyed by the invitee's mail in a save request. It carries nothing
 * more than that key.
 */
public class CalendarInvitation implements Serializable {
}
