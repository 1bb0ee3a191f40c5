package com.brivivel.android.app.model.briefcase;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** The conversation of a badge cleared up to message "last"; one per badge. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChatClearBriefcase extends Briefcase<ChatReadBriefcase.Attrs> {
}
