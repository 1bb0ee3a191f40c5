/*
 * Passes all four values to BookmarkableBriefcase, where bookmarkType names the kind of item
 * followed; the no-arg constructor is for Jackson.
 */
package com.brivivel.android.app.model.briefcase;

/** A bookmarked sponsor, exhibitor, speaker, place or attendee. */
public class FollowBriefcase extends BookmarkableBriefcase {

    public FollowBriefcase() {
    }

    public FollowBriefcase(String eventId, String itemId, String bookmarkType, boolean sync) {
        super(eventId, itemId, bookmarkType, sync);
    }
}
