/*
 * Shows twitter4j statuses in a list through ImmutableListCustomViewAdapter, which asks newView
 * for a fresh row and bindView to fill it. newView creates a ViewHolder once per row and keeps it
 * in the view's tag, so each bind reads the holder instead of looking the views up again.
 * RecentTweetsViewHolder builds the same holder on the same layout.
 */
package com.brivivel.android.app.adapters.guide;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.utils.Utils;

import java.util.List;

import twitter4j.Status;

/**
 * Tweet rows: author, text and age.
 */
public class TwitterAdapter extends ImmutableListCustomViewAdapter<Status> {

    public TwitterAdapter(Context context, List<Status> tweets) {
        super(context, tweets);
    }

    @Override
    protected View newView(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.timeline_item_twitter, parent, false);
        ViewHolder holder = new ViewHolder();
        ButterKnife.inject(holder, view);
        view.setTag(holder);
        return view;
    }

    @Override
    protected void bindView(View view, Status status, int position) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.text.setText(status.getText());
        // Empty strings clear any text a recycled row kept from its previous tweet. A user with
        // screen name x shows as @x.
        holder.username.setText(status.getUser() == null ? "" : "@" + status.getUser().getScreenName());
        // The creation date goes in as epoch milliseconds and shows as a relative time.
        holder.time.setText(status.getCreatedAt() == null ? ""
                : Utils.getRelativeTimeSpanString(status.getCreatedAt().getTime()));
    }

    /**
     * The views of a tweet row (layout timeline_item_twitter); the timeline's recent items use it
     * too.
     */
    public static class ViewHolder {
        /**
         * ButterKnife.inject fills these fields, which is why they are non-private and not final.
         */
        @InjectView(R.id.text)
        public TextView text;
        @InjectView(R.id.username)
        public TextView username;
        @InjectView(R.id.time)
        public TextView time;
    }
}
