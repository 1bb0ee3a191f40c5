/*
 * Pairs a badge's id and rev with what it shows and its per-badge switches; unknown JSON fields
 * are ignored.
 */
package com.brivivel.android.app.model.profile;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/** A person's card. settings: "disable_&lt;network&gt;" =&gt; true hides that network on it. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Badge {
    public String id;
    public String rev;
    public Attributes attrs;
    public Map<String, Boolean> settings;
}
