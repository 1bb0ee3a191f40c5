/*
 * Adapts a sponsor to bookmarking, ads and search. Bookmarks use its id and the fixed type
 * "sponsor". Ads show company over processedLevel, with the logo url as icon. Search matches
 * company and processedLevel. processedLevel is JsonIgnore, so it stays null after parsing until
 * it is set; until then the subtitle and the second search string are null.
 */
package com.brivivel.android.app.model.features.items;

import com.brivivel.android.app.data.Bookmarkable;
import com.brivivel.android.app.model.ads.AdsTarget;
import com.brivivel.android.app.model.config.Image;
import com.brivivel.android.app.model.features.HasPriority;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

/**
 * A sponsor; level lists level ids, processedLevel is the level's name (set by SponsorsFeature).
 * profile is HTML.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Sponsor implements HasPriority, Bookmarkable, SearchableItem, AdsTarget {
    public String id;
    public String type;
    public String company;
    public String profile;
    public String website;
    public String email;
    public String phone;
    public Image logo;
    /**
     * Raw level ids from JSON; the readable level name goes in processedLevel.
     */
    public List<String> level;
    /**
     * Excluded from JSON in both directions, so it is neither read from the payload nor written to
     * it.
     */
    @JsonIgnore
    public String processedLevel;
    public Map<String, Double> priority;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getType() {
        return type;
    }

    @JsonIgnore
    @Override
    public String getBookmarkType() {
        return "sponsor";
    }

    @JsonIgnore
    @Override
    public String getTitle() {
        return company;
    }

    @JsonIgnore
    @Override
    public String getSubtitle() {
        return processedLevel;
    }

    @JsonIgnore
    @Override
    public String getIconUrl() {
        // Null when there is no logo or its origin is missing.
        return logo == null ? null : logo.getURL();
    }

    @Override
    public Map<String, Double> getPriority() {
        return priority;
    }

    @Override
    public String[] searchBy() {
        return new String[]{company, processedLevel};
    }
}
