/*
 * Each item gives the strings that a search compares against the query.
 */
package com.brivivel.android.app.model.features.items;

/** An item found by the texts it gives (nulls are skipped). */
public interface SearchableItem {
    String[] searchBy();
}
