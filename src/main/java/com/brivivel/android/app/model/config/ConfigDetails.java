/*
 * Jackson base for config bodies: the type property picks the subclass and, because it is an
 * existing and visible property, is also stored in the type field. Helper methods read that type
 * and search the feature list.
 */
package com.brivivel.android.app.model.config;

import com.brivivel.android.app.model.features.base.Feature;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A config's body, by its "type": an application with several events, one event of it, or a
 * single-event application (an application config whose features are the event's).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
@JsonSubTypes({
    // Two names map to one class, so an application and a single-event application differ only in
    // the type field, which isSingle checks.
    @JsonSubTypes.Type(value = AppConfigDetails.class, names = {"application", "single"}),
    @JsonSubTypes.Type(value = EventConfigDetails.class, name = "event"),
})
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class ConfigDetails {

    public enum AppStageType {
        application, event, single
    }

    public AppStageType type;
    public List<Feature> features;

    public AppStageType getType() {
        return type;
    }

    @JsonIgnore
    public boolean isSingle() {
        return type == AppStageType.single;
    }

    @JsonIgnore
    public boolean isEventOrSingleEvent() {
        return type == AppStageType.event || type == AppStageType.single;
    }

    /** The feature with this id, or null. */
    public Feature getFeatureById(String id) {
        // A linear scan that returns the first match, so with duplicate ids the earlier feature
        // wins; a null id or a missing list gives null.
        if (features != null && id != null) {
            for (Feature feature : features) {
                if (id.equals(feature.id)) {
                    return feature;
                }
            }
        }
        return null;
    }

    /** The features of this class, in config order. */
    public <T> List<T> getFeaturesByClass(Class<T> clazz) {
        List<T> result = new ArrayList<>();
        if (features != null) {
            for (Feature feature : features) {
                // isInstance also matches subclasses; the result is a new list, empty when
                // features is null.
                if (clazz.isInstance(feature)) {
                    result.add(clazz.cast(feature));
                }
            }
        }
        return result;
    }
}
