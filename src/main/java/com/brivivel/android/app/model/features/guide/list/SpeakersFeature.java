/*
 * Holds the event's speakers and hands the same list to generic list code and to bookmarking, so a
 * change to it shows in both.
 */
package com.brivivel.android.app.model.features.guide.list;

import com.brivivel.android.app.model.features.BookmarkableFeature;
import com.brivivel.android.app.model.features.HasItems;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.items.Speaker;

import java.util.List;

/** The event's speakers. */
public class SpeakersFeature extends Feature implements HasItems<Speaker>, BookmarkableFeature<Speaker> {
    /**
     * Null when the config lists none; both getters then return null.
     */
    public List<Speaker> speakers;

    @Override
    public List<Speaker> getItems() {
        return speakers;
    }

    @Override
    public List<Speaker> getBookmarkableItems() {
        return speakers;
    }
}
