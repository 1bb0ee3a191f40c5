package com.brivivel.android.app.data;

/** An item that can be bookmarked; its id is the bookmark's key. */
public interface Bookmarkable extends Identifiable {
    /** The kind of item ("sponsor", "exhibitor", ...), stored with the bookmark. */
    String getBookmarkType();
}
