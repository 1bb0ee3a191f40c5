/*
 * Binds RSS entries, which arrive through swap because the constructor starts empty. bindView
 * shows or hides the image view per entry, sets the title, and hands both the snippet and a
 * relative age string to Utils.setValueOrHide.
 */
package com.brivivel.android.app.adapters.guide;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.model.rss.RssFeed;
import com.brivivel.android.app.utils.Utils;
import com.squareup.picasso.Picasso;

/**
 * Rows of a news feed: the entry's first image, title, snippet and age.
 */
public class NewsAdapter extends ImmutableListCustomViewAdapter<RssFeed.RssEntry> {

    public NewsAdapter(Context context) {
        super(context, null);
    }

    @Override
    protected View newView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.adapter_item_news, parent, false);
    }

    @Override
    protected void bindView(View view, RssFeed.RssEntry entry, int position) {
        ImageView imageView = (ImageView) view.findViewById(R.id.news_image_view);
        if (entry.imageURL == null) {
            // Cancelled first because a recycled row may still be loading an earlier entry's
            // image, which would otherwise land in this row when done.
            Picasso.with(mContext).cancelRequest(imageView);
            imageView.setVisibility(View.GONE);
        } else {
            // Made visible again because a recycled row may have been hidden for an entry without
            // an image.
            imageView.setVisibility(View.VISIBLE);
            Picasso.with(mContext).load(entry.imageURL).fit().centerCrop().into(imageView);
        }
        ((TextView) view.findViewById(R.id.news_title_text_view)).setText(entry.title);
        Utils.setValueOrHide(entry.contentSnippet, (TextView) view.findViewById(R.id.news_snippet_text_view));
        // A null date passes null; otherwise the date's epoch milliseconds go to
        // Utils.getRelativeTimeSpanString.
        Utils.setValueOrHide(entry.publishedDate == null ? null
                : Utils.getRelativeTimeSpanString(entry.publishedDate.getTime()).toString(),
                (TextView) view.findViewById(R.id.news_date_text_view));
    }
}
