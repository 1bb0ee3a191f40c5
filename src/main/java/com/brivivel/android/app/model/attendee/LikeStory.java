package com.brivivel.android.app.model.attendee;

/** Someone liked a post or photo. */
public class LikeStory extends AbstractStory {
}
