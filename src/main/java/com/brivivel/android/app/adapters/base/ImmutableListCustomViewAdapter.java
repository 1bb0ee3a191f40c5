/*
 * Keeps the adapter's items in an unmodifiable copy. The constructor and swap both go through
 * copyOf, and getCount and getItem read only that copy.
 */
package com.brivivel.android.app.adapters.base;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A {@link AbstractCustomViewAdapter} over a list that it copies and never changes itself; a new
 * list replaces it as a whole through {@link #swap}.
 */
public abstract class ImmutableListCustomViewAdapter<T> extends AbstractCustomViewAdapter<T> {

    protected List<T> mItems;

    public ImmutableListCustomViewAdapter(Context context, List<T> items) {
        super(context);
        mItems = copyOf(items);
    }

    /**
     * Copies and then wraps, so later changes to the caller's list do not reach the adapter and
     * callers of getItems cannot change it. A null list gives an empty one, so getCount is 0.
     */
    private static <T> List<T> copyOf(List<T> items) {
        return items == null
                ? Collections.<T>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(items));
    }

    /**
     * Replaces the items and redraws the list.
     */
    public void swap(List<T> items) {
        mItems = copyOf(items);
        // SessionsAdapter overrides swap and rebuilds its section table after calling this.
        notifyDataSetChanged();
    }

    public List<T> getItems() {
        return mItems;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public T getItem(int position) {
        // A position out of range throws IndexOutOfBoundsException from the list.
        return mItems.get(position);
    }
}
