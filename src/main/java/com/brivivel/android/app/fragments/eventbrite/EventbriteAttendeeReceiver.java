/*
 * A callback contract with one method. A screen that checks a ticket receives the verified
 * attendee, then passes it to its target fragment, which must implement this interface.
 */
package com.brivivel.android.app.fragments.eventbrite;

import com.brivivel.android.app.model.eventbrite.EventbriteAttendee;

/**
 * Implemented by the fragment that waits for an Eventbrite ticket check (order id, barcode). The
 * ticket screens hand the verified attendee to their target fragment through it.
 */
public interface EventbriteAttendeeReceiver {

    void onEventbriteResponse(EventbriteAttendee attendee);
}
