/*
 * A photo group item whose entry is a list of photos; replaceBadge walks that list and gives each
 * photo's owner a resolved badge.
 */
package com.brivivel.android.app.model.timeline;

import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.profile.Badge;

import java.util.List;

import rx.functions.Func1;

/** Photos posted together, shown as one row. */
public class TimeLineDisplayGroup extends AbstractTimeLineContentItem<List<TimeLinePhoto>>
        implements UserTimelineContent {

    @Override
    public EntryType getEntryType() {
        return EntryType.PHOTOS;
    }

    @Override
    public void replaceBadge(Func1<Attendee, Badge> badgeResolver) {
        // A missing list, or a photo with no entry, is skipped rather than treated as an error.
        if (entry != null) {
            for (TimeLinePhoto photo : entry) {
                if (photo.entry != null) {
                    photo.entry.replaceOwnerBadge(badgeResolver);
                }
            }
        }
    }
}
