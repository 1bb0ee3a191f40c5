/*
 * Carries the display data of one event as Jackson reads it, skipping unknown fields; icon
 * resolves to a url through Image.getURL.
 */
package com.brivivel.android.app.model.events;

import com.brivivel.android.app.model.config.Image;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/** How an event is presented; id is the event's id. visibility "hidden": joined by code only. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EventCard {
    public String id;
    public String name;
    public String location;
    /**
     * A plain string compared by value; nothing here restricts it to known values.
     */
    public String visibility;
    public Image icon;
    /**
     * Either date is null when the JSON leaves it out.
     */
    public Date startDate;
    public Date endDate;
    /** The Eventbrite event whose tickets admit to this event, if any. */
    public String eventbriteEventId;
}
