/*
 * Gives callers a feature's item list without knowing its field name.
 */
package com.brivivel.android.app.model.features;

import java.util.List;

/** A feature listing items. */
public interface HasItems<T> {
    List<T> getItems();
}
