/*
 * Holds the exhibitors for both listing and bookmarking, returning the same list from each getter.
 */
package com.brivivel.android.app.model.features.guide.list;

import com.brivivel.android.app.model.features.BookmarkableFeature;
import com.brivivel.android.app.model.features.HasItems;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.items.Exhibitor;

import java.util.List;

/**
 * The event's exhibitors. sort tells how the list is grouped: "MANUAL" keeps one group in
 * priority order, "ALPHABETICAL" groups by the company's first letter.
 */
public class ExhibitorsFeature extends Feature implements HasItems<Exhibitor>, BookmarkableFeature<Exhibitor> {
    public List<Exhibitor> exhibitors;
    /**
     * A raw string from the config; nothing here checks it against the two documented values, and
     * it is null when absent.
     */
    public String sort;

    @Override
    public List<Exhibitor> getItems() {
        return exhibitors;
    }

    @Override
    public List<Exhibitor> getBookmarkableItems() {
        return exhibitors;
    }
}
