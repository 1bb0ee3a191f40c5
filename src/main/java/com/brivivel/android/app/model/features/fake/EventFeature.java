/*
 * Built on the device with a preset id and name; type stays null because no config JSON ever fills
 * it.
 */
package com.brivivel.android.app.model.features.fake;

import com.brivivel.android.app.model.features.base.Feature;

/** Menu entry for the application's events (made on the device, not in configs). */
public class EventFeature extends Feature {

    public EventFeature() {
        super("fake.events", "Events");
    }
}
