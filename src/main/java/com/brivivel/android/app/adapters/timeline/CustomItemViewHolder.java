/*
 * Holder for timeline items with no dedicated view type. TimeLineAdapter falls back to it for any
 * entry type it does not list. It shows whatever the item's toString returns in one text view,
 * with the custom type icon.
 */
package com.brivivel.android.app.adapters.timeline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.timeline.TimeLineItem;

/**
 * A row a build adds through TimeLineCustomItemsProvider: it shows the item's own text
 * (toString).
 */
public class CustomItemViewHolder extends TimelineViewHolder {

    @InjectView(R.id.custom_item_text_view) TextView mTextView;

    public CustomItemViewHolder(BaseSocialContentAdapter baseSocialContentAdapter) {
        super(baseSocialContentAdapter);
    }

    @Override
    protected void bindView(TimeLineItem timeLineItem, Context context) {
        // An item that does not override toString shows Object's class name and hash.
        mTextView.setText(timeLineItem.toString());
    }

    @Override
    protected View inflateView(LayoutInflater baseInflater, ViewGroup parent) {
        return baseInflater.inflate(R.layout.custom_item_view_holder, parent, false);
    }

    @Override
    protected int getTypeIconResource() {
        return R.drawable.ic_timeline_icon_custom;
    }
}
