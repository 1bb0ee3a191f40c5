/*
 * A fixed feature with a constant id and name; it has no type because no config supplies it.
 */
package com.brivivel.android.app.model.features.fake;

import com.brivivel.android.app.model.features.base.Feature;

/** Menu entry for the bookmarks of every event (made on the device, not in configs). */
public class BookmarksFeature extends Feature {

    public BookmarksFeature() {
        super("fake.bookmarks", "Bookmarks");
    }
}
