/*
 * Jackson model of an attendee that can be bookmarked and searched; isBanned reads the hidden
 * state, and searchBy supplies the badge's text fields.
 */
package com.brivivel.android.app.model.attendee;

import com.brivivel.android.app.data.Bookmarkable;
import com.brivivel.android.app.model.Hidden;
import com.brivivel.android.app.model.features.items.SearchableItem;
import com.brivivel.android.app.model.profile.Badge;
import com.brivivel.android.app.model.profile.Profile;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/** A person taking part in an event: the badge shown and the profile behind it. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Attendee implements Bookmarkable, SearchableItem {
    public String id;
    public Badge badge;
    public Profile profile;
    /** Set (status true) when the attendee is banned from the event. */
    public Hidden hidden;
    /** When the attendee checked in to the event. */
    public Date checkinTime;

    /**
     * JsonIgnore keeps it from being written as a banned property, and a missing hidden counts as
     * not banned.
     */
    @JsonIgnore
    public boolean isBanned() {
        return hidden != null && hidden.status;
    }

    @Override
    public String getId() {
        return id;
    }

    @JsonIgnore
    @Override
    public String getBookmarkType() {
        return "attendee";
    }

    @Override
    public String[] searchBy() {
        // No badge or no attrs gives an empty array; otherwise the array always has three entries,
        // and any of them may be null.
        if (badge == null || badge.attrs == null) {
            return new String[0];
        }
        return new String[]{badge.attrs.name, badge.attrs.company, badge.attrs.position};
    }
}
