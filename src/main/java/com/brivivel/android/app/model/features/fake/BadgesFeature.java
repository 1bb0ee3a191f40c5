/*
 * A fixed feature built on the device with a preset id and name; its type is always null.
 */
package com.brivivel.android.app.model.features.fake;

import com.brivivel.android.app.model.features.base.Feature;

/** Menu entry for the account's badges (made on the device, not in configs). */
public class BadgesFeature extends Feature {

    public BadgesFeature() {
        super("fake.badges", "Badges");
    }
}
