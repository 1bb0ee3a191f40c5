package com.brivivel.android.app.model.briefcase;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** The notification center of an event cleared up to story "last"; one per event. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NotificationClearBriefcase extends Briefcase<NotificationReadBriefcase.Attrs> {
}
