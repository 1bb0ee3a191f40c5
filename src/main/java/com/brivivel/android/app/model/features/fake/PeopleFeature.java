package com.brivivel.android.app.model.features.fake;

import com.brivivel.android.app.model.features.base.Feature;

/** Menu entry for people, messages and notifications (made on the device, not in configs). */
public class PeopleFeature extends Feature {

    public PeopleFeature() {
        super("fake.people", "People");
    }
}
