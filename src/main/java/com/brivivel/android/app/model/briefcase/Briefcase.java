/*
 * Base model for briefcase records that Jackson reads polymorphically: the "type" property selects
 * one of seven subclasses, and visible=true also passes that property on to the chosen subclass.
 * Each record has an id, revision, a timestamp in seconds, type-specific attrs and a hidden
 * marker.
 */
package com.brivivel.android.app.model.briefcase;

import com.brivivel.android.app.data.Identifiable;
import com.brivivel.android.app.model.Hidden;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonSubTypes({
    @JsonSubTypes.Type(name = "follow", value = FollowBriefcase.class),
    @JsonSubTypes.Type(name = "nc:clear", value = NotificationClearBriefcase.class),
    @JsonSubTypes.Type(name = "chat:read", value = ChatReadBriefcase.class),
    @JsonSubTypes.Type(name = "schedule", value = ScheduleBriefcase.class),
    @JsonSubTypes.Type(name = "chat:clear", value = ChatClearBriefcase.class),
    @JsonSubTypes.Type(name = "nc:read", value = NotificationReadBriefcase.class),
    @JsonSubTypes.Type(name = "session:couchmark", value = CouchmarkBriefcase.class),
})
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", visible = true)
public abstract class Briefcase<T> implements Identifiable {

    public String id;
    public String rev;
    public long timestamp;
    public T attrs;
    // Defaults to shown so a record whose JSON has no hidden field counts as visible.
    public Hidden hidden = Hidden.shown();

    public Briefcase() {/* no-op */}

    // Builds a local record with an empty revision; sync false marks it hidden with reason
    // "deleted from briefcase".
    public Briefcase(String key, T value, boolean sync) {
        id = key;
        rev = "";
        hidden = sync ? Hidden.shown() : Hidden.hidden("deleted from briefcase");
        // Stored in whole seconds, e.g. 1700000000123 ms becomes 1700000000.
        timestamp = System.currentTimeMillis() / 1000;
        attrs = value;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return attrs.toString();
    }

    // JsonIgnore keeps this derived flag out of JSON; a null hidden counts as not hidden.
    public @JsonIgnore boolean isBriefcaseHidden() {
        return hidden != null && hidden.status;
    }
}
