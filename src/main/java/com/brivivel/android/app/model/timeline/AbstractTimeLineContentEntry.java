/*
 * Base of timeline content bodies. Jackson picks the subclass from "type", read as a plain
 * PROPERTY, so the type id is consumed and not stored in a field. After parsing, owner badges can
 * be swapped through replaceOwnerBadge, which container items such as TimeLineDisplayGroup call
 * for each entry.
 */
package com.brivivel.android.app.model.timeline;

import com.brivivel.android.app.model.Hidden;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.profile.Badge;
import com.brivivel.android.app.model.timeline.quickpoll.QuickPollContentEntry;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Date;

import rx.functions.Func1;

/** The content itself (a post, a photo, a poll), by its "type". */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(name = "post", value = TimeLinePostContentEntry.class),
    @JsonSubTypes.Type(name = "photo", value = TimeLinePhotoContentEntry.class),
    @JsonSubTypes.Type(name = "poll", value = QuickPollContentEntry.class),
})
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class AbstractTimeLineContentEntry {
    public String id;
    public Hidden hidden;
    public Attendee owner;
    public Date createdAt;

    /** Gives the owner the badge the resolver picks. */
    void replaceOwnerBadge(Func1<Attendee, Badge> resolver) {
        // Entries with no owner are skipped, and the resolver is never called for them.
        if (owner != null) {
            // Whatever the resolver returns, even null, replaces the old badge.
            owner.badge = resolver.call(owner);
        }
    }
}
