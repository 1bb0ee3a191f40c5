/*
 * Adds the event card that presents the event to the config fields inherited from ConfigDetails.
 */
package com.brivivel.android.app.model.config;

import com.brivivel.android.app.model.events.EventCard;

/** An event's config: its card and features. */
public class EventConfigDetails extends ConfigDetails {
    public EventCard card;
}
