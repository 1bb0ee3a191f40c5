/*
 * Binds features for the guide in list form. A subclass changes only the layout returned by
 * getItemLayoutResource, which newView inflates. The app colour is read once from the activity and
 * painted onto the badge when a row is created. bindView writes the badge letter and the name on
 * every bind.
 */
package com.brivivel.android.app.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.model.features.base.Feature;

/**
 * Rows of the guide in list form: each feature's initial on the app's colour and its name.
 */
public class FeaturesGuideListAdapter extends ImmutableListCustomViewAdapter<Feature> {

    /**
     * Read in the constructor, so a later change to the activity's colour does not reach this
     * adapter.
     */
    private final int mAppColor;

    public FeaturesGuideListAdapter(BaseAppActivity activity) {
        super(activity, null);
        mAppColor = activity.getAppColor();
    }

    /**
     * A hook for subclasses; the layout must hold feature_icon_text_view and
     * feature_name_text_view as TextViews, because newView and bindView find them by those ids.
     */
    protected int getItemLayoutResource() {
        return R.layout.adapter_item_feature_guide_list;
    }

    @Override
    protected View newView(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(getItemLayoutResource(), parent, false);
        // Painted only when the row is created: every row gets the same colour, so a recycled row
        // already has it.
        view.findViewById(R.id.feature_icon_text_view).setBackgroundColor(mAppColor);
        return view;
    }

    /**
     * The badge is the first character upper-cased, so "agenda" shows "A"; a null or empty name
     * gives an empty badge instead of a substring error.
     */
    @Override
    protected void bindView(View view, Feature feature, int position) {
        ((TextView) view.findViewById(R.id.feature_icon_text_view))
                .setText(TextUtils.isEmpty(feature.name) ? "" : feature.name.substring(0, 1).toUpperCase());
        ((TextView) view.findViewById(R.id.feature_name_text_view)).setText(feature.name);
    }
}
