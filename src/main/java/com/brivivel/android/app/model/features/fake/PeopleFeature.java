/*
 * Also the Jackson target for "people"; JSON values replace the preset id and name, and absent
 * ones keep them.
 */
package com.brivivel.android.app.model.features.fake;

import com.brivivel.android.app.model.features.base.Feature;

/** Menu entry for the people of the event (a config's "people" feature). */
public class PeopleFeature extends Feature {

    public PeopleFeature() {
        super("fake.people", "People");
    }
}
