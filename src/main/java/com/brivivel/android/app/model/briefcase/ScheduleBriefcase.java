/*
 * Bookmark of a session: the session id is the item id, and the bookmark type is always session.
 */
package com.brivivel.android.app.model.briefcase;

/** A session in "my schedule". */
public class ScheduleBriefcase extends BookmarkableBriefcase {

    public ScheduleBriefcase() {
    }

    public ScheduleBriefcase(String eventId, String sessionId, boolean sync) {
        super(eventId, sessionId, "session", sync);
    }
}
