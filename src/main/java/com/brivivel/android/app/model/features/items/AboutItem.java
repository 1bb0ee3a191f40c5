/*
 * Describes one about page that can be ordered by priority and found by searching its title only;
 * content is not searched.
 */
package com.brivivel.android.app.model.features.items;

import com.brivivel.android.app.model.features.HasPriority;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/** An entry of an about feature: a title and its HTML content. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AboutItem implements HasPriority, SearchableItem {
    public String id;
    public String type;
    public String title;
    public String content;
    public Map<String, Double> priority;

    @Override
    public Map<String, Double> getPriority() {
        return priority;
    }

    @Override
    public String[] searchBy() {
        // A one-element array, so a missing title gives an array holding a single null.
        return new String[]{title};
    }
}
