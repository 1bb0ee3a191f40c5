/*
 * Holds a venue map's groups and places. The same places list serves both the generic item view
 * and bookmarking, so a change to it shows in both.
 */
package com.brivivel.android.app.model.features.guide;

import com.brivivel.android.app.model.features.BookmarkableFeature;
import com.brivivel.android.app.model.features.HasItems;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.items.Group;
import com.brivivel.android.app.model.features.items.Place;

import java.util.List;

/** Places of the venue, in groups that can be filtered. */
public class MapFeature extends Feature implements HasItems<Place>, BookmarkableFeature<Place> {
    public Group[] groups;
    /**
     * Null when the config omits it; both getters then return null.
     */
    public List<Place> places;

    @Override
    public List<Place> getItems() {
        return places;
    }

    @Override
    public List<Place> getBookmarkableItems() {
        return places;
    }
}
