/*
 * Binds tracks to rows showing a title and a colour swatch; each track's colour string is parsed
 * with Color.parseColor on every bind.
 */
package com.brivivel.android.app.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.model.features.items.Track;

import java.util.List;

/**
 * Track rows: the track's colour and title.
 */
public class TracksAdapter extends ImmutableListCustomViewAdapter<Track> {

    public TracksAdapter(Context context, List<Track> tracks) {
        super(context, tracks);
    }

    @Override
    protected View newView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.adapter_item_track, parent, false);
    }

    @Override
    protected void bindView(View view, Track track, int position) {
        ((TextView) view.findViewById(R.id.track_title_text_view)).setText(track.title);
        int color;
        // parseColor reads forms such as "#RRGGBB" or "#AARRGGBB" ("#FF0000" gives opaque red). It
        // throws for unreadable text and for null, and both cases end in transparent.
        try {
            color = Color.parseColor(track.color);
        } catch (Exception e) {
            // no colour or an unreadable one
            color = Color.TRANSPARENT;
        }
        // Set on every bind, so a recycled row never keeps the previous track's colour.
        view.findViewById(R.id.track_color_view).setBackgroundColor(color);
    }
}
