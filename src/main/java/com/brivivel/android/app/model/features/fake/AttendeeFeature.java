/*
 * A fixed feature whose id and name are set in the constructor; type stays null because it never
 * comes from JSON.
 */
package com.brivivel.android.app.model.features.fake;

import com.brivivel.android.app.model.features.base.Feature;

/** Menu entry for the event's attendee list (made on the device, not in configs). */
public class AttendeeFeature extends Feature {

    public AttendeeFeature() {
        super("fake.attendees", "Attendees");
    }
}
