/*
 * Read marker of a badge's chat, built with sync true and an id derived from the badge.
 */
package com.brivivel.android.app.model.briefcase;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** The last message read in the conversation of a badge; one per badge. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChatReadBriefcase extends Briefcase<ChatReadBriefcase.Attrs> {

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Attrs {
        public String badge;
        public String last;
    }

    public ChatReadBriefcase() {
    }

    public ChatReadBriefcase(String badge, String lastMessageId) {
        // For example, badge b7 gives the id chat:read:b7, so every marker for one badge has the
        // same id.
        super("chat:read:" + badge, new Attrs(), true);
        attrs.badge = badge;
        attrs.last = lastMessageId;
    }
}
