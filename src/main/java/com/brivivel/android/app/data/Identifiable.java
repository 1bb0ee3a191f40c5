/*
 * Declares the one accessor for an object's stable id, which Bookmarkable uses as the bookmark
 * key.
 */
package com.brivivel.android.app.data;

/** An object with a stable id. */
public interface Identifiable {
    String getId();
}
