/*
 * Lets a timeline item swap the badges of the attendees it shows, using a resolver that maps an
 * Attendee to its Badge.
 */
package com.brivivel.android.app.model.timeline;

import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.profile.Badge;

import rx.functions.Func1;

/** Content showing attendees, whose badges can be refreshed in place. */
public interface UserTimelineContent {
    void replaceBadge(Func1<Attendee, Badge> badgeResolver);
}
