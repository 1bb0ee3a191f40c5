/*
 * Lists about pages by title. The row layout's root is itself the TextView, so bindView casts the
 * whole row instead of looking up a child.
 */
package com.brivivel.android.app.adapters.guide;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.model.features.items.AboutItem;

import java.util.List;

/**
 * Rows of an about feature: the titles of its pages.
 */
public class AboutAdapter extends ImmutableListCustomViewAdapter<AboutItem> {

    public AboutAdapter(Context context, List<AboutItem> items) {
        super(context, items);
    }

    @Override
    protected View newView(LayoutInflater inflater, ViewGroup parent) {
        // The root of adapter_item_about must be a TextView, or the cast in bindView fails for
        // every row.
        return inflater.inflate(R.layout.adapter_item_about, parent, false);
    }

    @Override
    protected void bindView(View view, AboutItem item, int position) {
        ((TextView) view).setText(item.title);
    }
}
