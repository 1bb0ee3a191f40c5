/*
 * Base of timeline items. Jackson picks the subclass from "type" and, because of EXISTING_PROPERTY
 * with visible, also fills the type field. The shape of entry depends on the subclass, for example
 * a list of photos for TimeLineDisplayGroup. getId and getTimeStamp serve AttendeeActivityItem.
 */
package com.brivivel.android.app.model.timeline;

import com.brivivel.android.app.model.AttendeeActivityItem;
import com.brivivel.android.app.model.timeline.quickpoll.QuickPollTimeLineItem;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Date;

/** Timeline content sent by the server, by its "type"; its id is the paging cursor. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
@JsonSubTypes({
    @JsonSubTypes.Type(name = "timeline.post", value = TimeLinePost.class),
    @JsonSubTypes.Type(name = "timeline.photos", value = TimeLineDisplayGroup.class),
    @JsonSubTypes.Type(name = "timeline.quickpoll", value = QuickPollTimeLineItem.class),
})
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class AbstractTimeLineContentItem<E> implements AttendeeActivityItem {
    public String id;
    public String type;
    // Null when the JSON lacks it; getTimeStamp returns it unchanged.
    public Date timestamp;
    public E entry;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Date getTimeStamp() {
        return timestamp;
    }
}
