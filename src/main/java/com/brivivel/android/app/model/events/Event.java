/*
 * Holds the server's view of one event for one person, read by Jackson with unknown fields
 * ignored.
 */
package com.brivivel.android.app.model.events;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** The signed-in person's state in an event: whether they joined it and checked in. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Event {
    public String id;
    public boolean attended;
    /** Null when the person has no attendee in the event. */
    public EventAttendee attendee;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class EventAttendee {
        /**
         * Stays false when the JSON leaves the field out.
         */
        public boolean checkedIn;
    }
}
