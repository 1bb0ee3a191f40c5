/*
 * A filter group of a map: an id plus a display name, both read from JSON.
 */
package com.brivivel.android.app.model.features.items;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A group of places of a map (places name it in "group"). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Group {
    public String id;
    public String name;
}
