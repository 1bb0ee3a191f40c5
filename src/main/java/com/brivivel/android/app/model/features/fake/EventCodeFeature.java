/*
 * A constant feature built on the device, with id and name set by its constructor and its type
 * left null.
 */
package com.brivivel.android.app.model.features.fake;

import com.brivivel.android.app.model.features.base.Feature;

/** Menu entry for entry of a hidden event's code (made on the device, not in configs). */
public class EventCodeFeature extends Feature {

    public EventCodeFeature() {
        super("fake.eventcode", "Event Code");
    }
}
