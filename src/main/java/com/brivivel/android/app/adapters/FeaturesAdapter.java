/*
 * Lists features in the left menu and marks one row as selected. The list starts empty and is
 * filled through swap. setSelectedIndex stores an index and redraws, and bindView compares each
 * row's position with it to set both the text's selected state and the row background. The mark
 * belongs to a position, not to a feature, so after a swap it stays on whatever row now sits at
 * that index.
 */
package com.brivivel.android.app.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.model.features.base.Feature;

/**
 * Left menu rows for the features (built-in entries and config features). The row at the selected
 * index is marked.
 */
public class FeaturesAdapter extends ImmutableListCustomViewAdapter<Feature> {

    /**
     * The value -1 matches no position, so no row is marked until setSelectedIndex is called.
     */
    private int mSelectedIndex = -1;

    public FeaturesAdapter(Context context) {
        // The null list becomes an empty list in the base class, so the menu is empty until swap.
        super(context, null);
    }

    public void setSelectedIndex(int index) {
        mSelectedIndex = index;
        // The redraw removes the background from the previously marked row and gives it to the new
        // one.
        notifyDataSetChanged();
    }

    @Override
    protected View newView(LayoutInflater inflater, ViewGroup parent) {
        final View view = inflater.inflate(R.layout.features_adapter_item, parent, false);
        view.setTag(new ViewHolder(view));
        return view;
    }

    @Override
    protected void bindView(View view, Feature feature, int position) {
        final ViewHolder holder = (ViewHolder) view.getTag();
        final boolean selected = position == mSelectedIndex;
        holder.mNameTextView.setText(feature.name);
        holder.mNameTextView.setSelected(selected);
        // Transparent is set explicitly because a recycled row may still carry the selected colour
        // from its last position.
        view.setBackgroundColor(selected
                ? mContext.getResources().getColor(R.color.features_adapter_selected)
                : Color.TRANSPARENT);
    }

    /**
     * Keeps the looked-up text view on the row's tag, so bindView needs no findViewById on each
     * bind.
     */
    static class ViewHolder {
        @InjectView(R.id.feature_name_text_view)
        TextView mNameTextView;

        ViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }
}
