/*
 * Lets Jackson read a mixed list of activity items: the type property of each JSON object picks
 * the class, so story.reply yields a ReplyStory and timeline.photos yields a TimeLineDisplayGroup.
 */
package com.brivivel.android.app.model;

import com.brivivel.android.app.model.attendee.LikeStory;
import com.brivivel.android.app.model.attendee.ReplyStory;
import com.brivivel.android.app.model.timeline.TimeLineDisplayGroup;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.model.timeline.TimeLinePost;
import com.brivivel.android.app.model.timeline.quickpoll.QuickPollTimeLineItem;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/** An item of an attendee's activity or of the notification center: content or a story. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", visible = true)
@JsonSubTypes({
    // visible = true also passes the type value to the chosen class, so a class with a type field
    // keeps it; a new kind of item needs its own name here.
    @JsonSubTypes.Type(name = "timeline.post", value = TimeLinePost.class),
    @JsonSubTypes.Type(name = "timeline.photos", value = TimeLineDisplayGroup.class),
    @JsonSubTypes.Type(name = "timeline.quickpoll", value = QuickPollTimeLineItem.class),
    @JsonSubTypes.Type(name = "story.like", value = LikeStory.class),
    @JsonSubTypes.Type(name = "story.reply", value = ReplyStory.class),
})
public interface AttendeeActivityItem extends TimeLineItem {
}
