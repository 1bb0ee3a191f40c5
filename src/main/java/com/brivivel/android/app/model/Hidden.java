/*
 * Holds an item's hidden state as read from JSON, with a factory for each state; shown() leaves
 * status false and by null.
 */
package com.brivivel.android.app.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** Visibility of an item: status true means hidden, "by" tells who hid it (e.g. "owner"). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Hidden {
    public boolean status;
    public String by;

    public static Hidden shown() {
        return new Hidden();
    }

    public static Hidden hidden(String by) {
        Hidden hidden = new Hidden();
        hidden.status = true;
        hidden.by = by;
        return hidden;
    }
}
