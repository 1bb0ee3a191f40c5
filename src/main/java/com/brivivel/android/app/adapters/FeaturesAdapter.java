package com.brivivel.android.app.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.features.base.Feature;

import java.util.Collections;
import java.util.List;

/**
 * Left menu rows for the features (built-in entries and config features). The row at the selected
 * index is marked.
 */
public class FeaturesAdapter extends BaseAdapter {

    private final Context mContext;
    private List<Feature> mFeatures = Collections.emptyList();
    private int mSelectedIndex = -1;

    public FeaturesAdapter(Context context) {
        mContext = context;
    }

    public void swap(List<Feature> features) {
        mFeatures = features != null ? features : Collections.<Feature>emptyList();
        notifyDataSetChanged();
    }

    public void setSelectedIndex(int index) {
        mSelectedIndex = index;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mFeatures.size();
    }

    @Override
    public Feature getItem(int position) {
        return mFeatures.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.features_adapter_item, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        final boolean selected = position == mSelectedIndex;
        holder.mNameTextView.setText(getItem(position).name);
        holder.mNameTextView.setSelected(selected);
        convertView.setBackgroundColor(selected
                ? mContext.getResources().getColor(R.color.features_adapter_selected)
                : Color.TRANSPARENT);
        return convertView;
    }

    static class ViewHolder {
        @InjectView(R.id.feature_name_text_view)
        TextView mNameTextView;

        ViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }
}
