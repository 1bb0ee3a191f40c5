/*
 * Jackson model of a chat message: entry holds the text, the sender and recipient badges and the
 * creation time, and unknown server fields are skipped.
 */
package com.brivivel.android.app.model.chat;

import com.brivivel.android.app.model.profile.Badge;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/** A private message between two badges. Ids sort in sending order (as strings). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Message {
    public String id;
    public Entry entry;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Entry {
        public String text;
        public Badge fromBadge;
        public Badge toBadge;
        public Date createdAt;
    }
}
