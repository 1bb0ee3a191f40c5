/*
 * Base of the like and reply stories that Jackson builds from JSON. It reports itself as a STORY
 * row, and replaceBadge lets a caller swap the actor's badge for one resolved elsewhere.
 */
package com.brivivel.android.app.model.attendee;

import com.brivivel.android.app.model.AttendeeActivityItem;
import com.brivivel.android.app.model.profile.Badge;
import com.brivivel.android.app.model.timeline.AbstractTimeLineContentEntry;
import com.brivivel.android.app.model.timeline.UserTimelineContent;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

import rx.functions.Func1;

/**
 * Something an attendee did to some content: the actor, the object made (a like or a reply,
 * whose id starts with "&lt;target id&gt;/") and the target content.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class AbstractStory implements AttendeeActivityItem, UserTimelineContent {
    public String id;
    public Date timestamp;
    public Entry entry;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Entry {
        public Attendee actor;
        public StoryObject object;
        public AbstractTimeLineContentEntry target;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class StoryObject {
        public String id;
        /** The reply's text; empty for a like. */
        public String text;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Date getTimeStamp() {
        return timestamp;
    }

    @Override
    public EntryType getEntryType() {
        // Like stories and reply stories share this one row kind.
        return EntryType.STORY;
    }

    /**
     * Calls the resolver once with the actor and stores whatever it returns, null included; with
     * no entry or no actor the resolver is not called.
     */
    @Override
    public void replaceBadge(Func1<Attendee, Badge> badgeResolver) {
        if (entry != null && entry.actor != null) {
            entry.actor.badge = badgeResolver.call(entry.actor);
        }
    }
}
