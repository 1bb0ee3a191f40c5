/*
 * Shows one row per bookmarked event from an immutable list of BookmarkedEvent values. newView
 * inflates the row layout, and bindView loads the icon with Picasso and writes the name and the
 * count. A row whose iconUrl equals the APP_ICON marker loads the Uri given to the constructor
 * instead of a url, so the app's own row can sit in the same list as the events.
 */
package com.brivivel.android.app.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Rows of the bookmarks screen: per event (and for the app itself) its icon, name and number of
 * bookmarks.
 */
public class BookmarkEventsAdapter extends ImmutableListCustomViewAdapter<BookmarkEventsAdapter.BookmarkedEvent> {

    /**
     * The icon url of the app's own row: its icon is the app icon given to the adapter.
     */
    public static final String APP_ICON = "APP_ICOIN";

    /**
     * Loaded for every row marked with APP_ICON, because those items carry only the marker string
     * and not a loadable address.
     */
    private final Uri mAppIcon;

    public BookmarkEventsAdapter(Context context, List<BookmarkedEvent> events, Uri appIcon) {
        super(context, events);
        mAppIcon = appIcon;
    }

    @Override
    protected View newView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.adapter_item_bookmark_event, parent, false);
    }

    @Override
    protected void bindView(View view, BookmarkedEvent event, int position) {
        ImageView iconImageView = (ImageView) view.findViewById(R.id.event_icon_image_view);
        // The comparison is called on the constant, so a null iconUrl goes to the url branch
        // rather than throwing here.
        if (APP_ICON.equals(event.iconUrl)) {
            // In both branches fit and centerCrop scale to the image view's size, and the launcher
            // icon shows while loading and when the load fails.
            Picasso.with(mContext).load(mAppIcon).fit().centerCrop()
                    .placeholder(R.drawable.ic_launcher).error(R.drawable.ic_launcher).into(iconImageView);
        } else {
            Picasso.with(mContext).load(event.iconUrl).fit().centerCrop()
                    .placeholder(R.drawable.ic_launcher).error(R.drawable.ic_launcher).into(iconImageView);
        }
        ((TextView) view.findViewById(R.id.event_name_text_view)).setText(event.name);
        ((TextView) view.findViewById(R.id.bookmarks_count_text_view)).setText(String.valueOf(event.count));
    }

    /**
     * An immutable row value whose count is shown as its decimal text, so 3 becomes "3".
     */
    public static class BookmarkedEvent {
        public final String iconUrl;
        public final String name;
        public final int count;

        public BookmarkedEvent(String iconUrl, String name, int count) {
            this.iconUrl = iconUrl;
            this.name = name;
            this.count = count;
        }
    }
}
