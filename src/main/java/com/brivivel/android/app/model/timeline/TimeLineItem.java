/*
 * Defines what every timeline row provides: a non-null id, a timestamp that orders rows newest
 * first, and an entry type that picks the row's layout. The timestamp and the type are left out of
 * Jackson serialization.
 */
package com.brivivel.android.app.model.timeline;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;

/** A row of the timeline. */
public interface TimeLineItem {

    /** The kinds of rows, one layout each. */
    enum EntryType {
        POST, PHOTOS, QUICK_POLL, STORY,
        RECENT_ATTENDEES, RECENT_TWEETS, RECENT_NEWS,
        SPONSOR_ADS_SIMPLE, SPONSOR_ADS_GALLERY, SPONSOR_ADS_SESSION,
        CUSTOM
    }

    /** Never null. */
    String getId();

    /** Rows are ordered newest first by this. */
    @JsonIgnore
    Date getTimeStamp();

    @JsonIgnore
    EntryType getEntryType();
}
