/*
 * Gives subclasses the row recycling of a ListView adapter. getView reuses the convertView or asks
 * newView for a new one, then calls bindView with the item at that position and wires the row's
 * click. All rows share one item click listener, and setting it redraws the list so each visible
 * row is rewired. Subclasses supply getItem, getCount, newView and bindView.
 */
package com.brivivel.android.app.adapters.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Base adapter whose rows are built by {@link #newView} and filled by {@link #bindView}. A click on
 * a row is handed to the listener set with {@link #setOnItemClickListener} together with the row's
 * item; without a listener the row stays unclickable, so the list's own item click still works.
 *
 * @param <T> type of the items
 */
public abstract class AbstractCustomViewAdapter<T> extends BaseAdapter {

    /**
     * Told which item was tapped.
     */
    public interface OnItemClickListener<T> {
        void onItemClick(T item);
    }

    protected final Context mContext;
    protected final LayoutInflater mInflater;
    /**
     * While this is null, rows are made unclickable in getView.
     */
    private OnItemClickListener<T> mOnItemClickListener;

    public AbstractCustomViewAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    public void setOnItemClickListener(OnItemClickListener<T> onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
        // The redraw makes rows already on screen pick up the new listener or drop the old one.
        notifyDataSetChanged();
    }

    public OnItemClickListener<T> getOnItemClickListener() {
        return mOnItemClickListener;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public abstract T getItem(int position);

    @Override
    public long getItemId(int position) {
        // Ids are positions and are not stable: after the items change, the same id can name a
        // different item.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // newView runs only when there is no view to recycle, so bindView must reset everything it
        // sets, since a recycled view keeps its last item's state.
        final View view = convertView != null ? convertView : newView(mInflater, parent);
        // Captured here so the click hands over the item bound now, even if the list changes
        // before the tap.
        final T item = getItem(position);
        bindView(view, item, position);
        if (mOnItemClickListener != null) {
            view.setOnClickListener(v -> {
                // Checked again at tap time because the field can change between binding and the
                // tap.
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(item);
                }
            });
        } else {
            // setOnClickListener makes the view clickable even when given null, so
            // setClickable(false) must follow. A clickable row would take the tap, and the
            // ListView's own item click would never fire.
            view.setOnClickListener(null);
            view.setClickable(false);
        }
        return view;
    }

    /**
     * Creates the view of a row; it is filled by {@link #bindView} right after.
     */
    protected abstract View newView(LayoutInflater inflater, ViewGroup parent);

    /**
     * Fills a new or recycled row with the item at the given position.
     */
    protected abstract void bindView(View view, T item, int position);
}
