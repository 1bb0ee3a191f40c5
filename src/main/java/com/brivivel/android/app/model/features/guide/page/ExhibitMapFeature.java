/*
 * Gives the floor plan list through HasItems; unlike the bookmarkable features, its maps are not
 * offered for bookmarking.
 */
package com.brivivel.android.app.model.features.guide.page;

import com.brivivel.android.app.model.features.HasItems;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.items.ExhibitMap;

import java.util.List;

/** Floor plans, one page each. */
public class ExhibitMapFeature extends Feature implements HasItems<ExhibitMap> {
    /**
     * Null when the config leaves it out.
     */
    public List<ExhibitMap> maps;

    @Override
    public List<ExhibitMap> getItems() {
        return maps;
    }
}
