/*
 * Keeps the guide list adapter's binding (the initial badge in the app colour, plus the name) and
 * only swaps in the tile layout through getItemLayoutResource.
 */
package com.brivivel.android.app.adapters;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.base.BaseAppActivity;

/**
 * Tiles of one page of the guide dashboard: the features as in the list form, laid out as tiles.
 */
public class FeaturesGridAdapter extends FeaturesGuideListAdapter {

    public FeaturesGridAdapter(BaseAppActivity activity) {
        super(activity);
    }

    @Override
    protected int getItemLayoutResource() {
        return R.layout.adapter_item_feature_grid;
    }
}
