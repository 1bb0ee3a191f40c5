/*
 * Holds one post or photo thread as the server sends it: the owner, a free-form attrs map, whether
 * it is liked or replied to, its creation date, and its likes and replies, each with its own owner
 * and hidden state.
 */
package com.brivivel.android.app.model.timeline;

import com.brivivel.android.app.model.Hidden;
import com.brivivel.android.app.model.attendee.Attendee;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.List;
import java.util.Map;

/** A post or photo thread: the content with its likes and replies. attrs: text, url, title. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TimelineDetails {
    public String id;
    public Attendee owner;
    public Map<String, String> attrs;
    public boolean isLiked;
    public boolean isReplied;
    public Date createdAt;
    /**
     * Stays null when the JSON has no likes field, and the same holds for replies.
     */
    public List<Like> likes;
    public List<Reply> replies;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Like {
        /**
         * A like read from JSON without a hidden value keeps Hidden.shown().
         */
        public Hidden hidden = Hidden.shown();
        public Attendee owner;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Reply {
        public String id;
        /**
         * A reply read without a hidden value keeps Hidden.shown(), as likes do.
         */
        public Hidden hidden = Hidden.shown();
        public Attendee owner;
        public String text;
        public Date createdAt;
    }
}
