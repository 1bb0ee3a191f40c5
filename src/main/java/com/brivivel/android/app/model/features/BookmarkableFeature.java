/*
 * Lets callers collect bookmarkable items from any feature, each item being Identifiable.
 */
package com.brivivel.android.app.model.features;

import com.brivivel.android.app.data.Identifiable;

import java.util.List;

/** A feature whose items can be bookmarked. */
public interface BookmarkableFeature<T extends Identifiable> {
    List<T> getBookmarkableItems();
}
