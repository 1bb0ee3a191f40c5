/*
 * Base for bookmark briefcases: its constructor fills a fresh Attrs, and getEventId reads the
 * event back.
 */
package com.brivivel.android.app.model.briefcase;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A bookmark of an item. Its id is the item's id, so an item has one bookmark; attrs tell the
 * event (or application) it is filed under and the kind of item.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class BookmarkableBriefcase extends Briefcase<BookmarkableBriefcase.Attrs> {

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Attrs {
        public String eventId;
        public String itemId;
        public String bookmarkType;
    }

    protected BookmarkableBriefcase() {
    }

    /** sync true adds the bookmark, false records it as removed. */
    protected BookmarkableBriefcase(String eventId, String itemId, String bookmarkType, boolean sync) {
        // itemId serves as the briefcase id and is stored again in attrs; the new Attrs is filled
        // after super returns, through the inherited attrs field.
        super(itemId, new Attrs(), sync);
        attrs.eventId = eventId;
        attrs.itemId = itemId;
        attrs.bookmarkType = bookmarkType;
    }

    @JsonIgnore
    public String getEventId() {
        // Null when attrs is missing, for example in a briefcase parsed without attrs.
        return attrs == null ? null : attrs.eventId;
    }
}
