/*
 * A timeline item of type POST whose typed entry holds the post's text; refreshing badges is
 * passed on to the entry's owner badge.
 */
package com.brivivel.android.app.model.timeline;

import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.profile.Badge;

import rx.functions.Func1;

/** A text post on the timeline. */
public class TimeLinePost extends AbstractTimeLineContentItem<TimeLinePostContentEntry>
        implements UserTimelineContent {

    @Override
    public EntryType getEntryType() {
        return EntryType.POST;
    }

    @Override
    public void replaceBadge(Func1<Attendee, Badge> badgeResolver) {
        // An item read without an entry has no owner badge to replace, so it is left unchanged.
        if (entry != null) {
            entry.replaceOwnerBadge(badgeResolver);
        }
    }
}
