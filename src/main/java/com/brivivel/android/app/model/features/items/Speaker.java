/*
 * Describes a speaker that can be bookmarked as "speaker", ordered by priority and searched by
 * name, position and company. profile and photo are kept for display but are not searched.
 */
package com.brivivel.android.app.model.features.items;

import com.brivivel.android.app.data.Bookmarkable;
import com.brivivel.android.app.model.config.Image;
import com.brivivel.android.app.model.features.HasPriority;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

/** A speaker; scheduleSessions lists the ids of the sessions they speak at. profile is HTML. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Speaker implements HasPriority, Bookmarkable, SearchableItem {
    public String id;
    /**
     * The JSON's own type; bookmarks use the fixed "speaker" from getBookmarkType instead.
     */
    public String type;
    public String name;
    public String position;
    public String company;
    public String profile;
    public Image photo;
    /**
     * Holds only Session ids, not the sessions themselves.
     */
    public List<String> scheduleSessions;
    public Map<String, Double> priority;

    @Override
    public String getId() {
        return id;
    }

    @JsonIgnore
    @Override
    public String getBookmarkType() {
        return "speaker";
    }

    @Override
    public Map<String, Double> getPriority() {
        return priority;
    }

    @Override
    public String[] searchBy() {
        return new String[]{name, position, company};
    }
}
