/*
 * Its Attrs, holding the event id and the last story id, are shared with
 * NotificationClearBriefcase, so read and clear markers carry the same fields.
 */
package com.brivivel.android.app.model.briefcase;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** The notification center of an event read up to story "last"; one per event. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NotificationReadBriefcase extends Briefcase<NotificationReadBriefcase.Attrs> {

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Attrs {
        public String eventId;
        public String last;
    }
}
