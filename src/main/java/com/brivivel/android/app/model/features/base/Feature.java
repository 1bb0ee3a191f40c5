/*
 * Base of every app section. Jackson reads a config's feature list into it and picks the subclass
 * from the "type" value. The fake subclasses build themselves on the device through the protected
 * constructor. EXISTING_PROPERTY with visible = true leaves "type" in the type field after
 * dispatch, so code can still read it. Unknown fields are ignored, so configs with extra fields
 * still parse.
 */
package com.brivivel.android.app.model.features.base;

import com.brivivel.android.app.model.features.HasPriority;
import com.brivivel.android.app.model.features.fake.PeopleFeature;
import com.brivivel.android.app.model.features.guide.MapFeature;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.guide.WebViewFeature;
import com.brivivel.android.app.model.features.guide.list.AboutFeature;
import com.brivivel.android.app.model.features.guide.list.ExhibitorsFeature;
import com.brivivel.android.app.model.features.guide.list.SpeakersFeature;
import com.brivivel.android.app.model.features.guide.list.SponsorsFeature;
import com.brivivel.android.app.model.features.guide.page.ExhibitMapFeature;
import com.brivivel.android.app.model.features.guide.page.NewsFeature;
import com.brivivel.android.app.model.features.guide.page.TwitterFeature;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Map;

/**
 * A section of the app listed in a config, mapped by its "type". Features made on the device
 * (fake.*) have no type; a config may list people too.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
@JsonSubTypes({
    // Each name must match the config's type exactly, and a type not listed has no subclass to map
    // to. PeopleFeature's no-arg constructor presets its id and name, and values in the JSON
    // overwrite them.
    @JsonSubTypes.Type(name = "guide.schedule", value = ScheduleFeature.class),
    @JsonSubTypes.Type(name = "guide.speakers", value = SpeakersFeature.class),
    @JsonSubTypes.Type(name = "guide.exhibitors", value = ExhibitorsFeature.class),
    @JsonSubTypes.Type(name = "guide.sponsors", value = SponsorsFeature.class),
    @JsonSubTypes.Type(name = "guide.about", value = AboutFeature.class),
    @JsonSubTypes.Type(name = "guide.map", value = MapFeature.class),
    @JsonSubTypes.Type(name = "guide.exhibitmap", value = ExhibitMapFeature.class),
    @JsonSubTypes.Type(name = "guide.news", value = NewsFeature.class),
    @JsonSubTypes.Type(name = "guide.twitter", value = TwitterFeature.class),
    @JsonSubTypes.Type(name = "guide.webview", value = WebViewFeature.class),
    @JsonSubTypes.Type(name = "people", value = PeopleFeature.class),
})
@JsonIgnoreProperties(ignoreUnknown = true)
public class Feature implements HasPriority {
    public String id;
    public String name;
    public String type;
    // Weights keyed by string, read through getPriority; null when the config gives none.
    public Map<String, Double> priority;

    // Subclasses without their own constructor go through this one, and Jackson creates instances
    // through it before setting fields.
    public Feature() {
    }

    // Used by the device-made features; type is left null because no JSON sets it.
    protected Feature(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public Map<String, Double> getPriority() {
        return priority;
    }

    @Override
    public String toString() {
        // Prints the runtime subclass name, which shows which class a given type was mapped to.
        return getClass().getSimpleName() + "{id='" + id + "', name='" + name + "', type='" + type + "'}";
    }
}
