/*
 * Describes a map place that can be bookmarked as "place", ordered by priority and found by its
 * name. description, group and photo are not searched.
 */
package com.brivivel.android.app.model.features.items;

import com.brivivel.android.app.data.Bookmarkable;
import com.brivivel.android.app.model.config.Image;
import com.brivivel.android.app.model.features.HasPriority;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/** A place of a map, in the map group named by group. description is HTML. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Place implements HasPriority, Bookmarkable, SearchableItem {
    public String id;
    public String name;
    public String description;
    /**
     * Links the place to a Group of the same MapFeature; nothing here checks that the group
     * exists.
     */
    public String group;
    /**
     * May be null; when present, read its url with getURL, which handles a missing origin.
     */
    public Image photo;
    public Map<String, Double> priority;

    @Override
    public String getId() {
        return id;
    }

    @JsonIgnore
    @Override
    public String getBookmarkType() {
        return "place";
    }

    @Override
    public Map<String, Double> getPriority() {
        return priority;
    }

    @Override
    public String[] searchBy() {
        return new String[]{name};
    }
}
