package com.brivivel.android.app.model.attendee;

/** Someone replied to a post or photo. */
public class ReplyStory extends AbstractStory {
}
