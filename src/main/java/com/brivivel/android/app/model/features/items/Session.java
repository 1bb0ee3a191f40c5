/*
 * Describes a scheduled session that can be bookmarked as "session", ordered by priority and
 * searched by title and location. trackColor is kept out of JSON and starts at -1, so a value of
 * -1 means no color has been assigned.
 */
package com.brivivel.android.app.model.features.items;

import com.brivivel.android.app.data.Bookmarkable;
import com.brivivel.android.app.model.features.HasPriority;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.List;
import java.util.Map;

/** A session of a schedule day. track lists track ids; trackColor is set from them (-1: none). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Session implements HasPriority, Bookmarkable, SearchableItem {
    public String id;
    public String title;
    public String location;
    public String description;
    /**
     * Either time is null when the JSON leaves it out.
     */
    public Date startTime;
    public Date endTime;
    /**
     * Ids of Track entries, which hold the colors; the tracks themselves are not stored here.
     */
    public List<String> track;
    public List<FileItem> files;
    public Map<String, Double> priority;
    /**
     * Because of JsonIgnore, JSON never sets this field, so it keeps -1 until code assigns a
     * color.
     */
    @JsonIgnore
    public int trackColor = -1;

    @Override
    public String getId() {
        return id;
    }

    @JsonIgnore
    @Override
    public String getBookmarkType() {
        return "session";
    }

    @Override
    public Map<String, Double> getPriority() {
        return priority;
    }

    @Override
    public String[] searchBy() {
        return new String[]{title, location};
    }
}
