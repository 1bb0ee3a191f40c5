/*
 * A feature with a constant id and name, built on the device; its type field is never set.
 */
package com.brivivel.android.app.model.features.fake;

import com.brivivel.android.app.model.features.base.Feature;

/** Menu entry for the event's timeline (made on the device, not in configs). */
public class TimeLineFeature extends Feature {

    public TimeLineFeature() {
        super("fake.timeline", "Timeline");
    }
}
