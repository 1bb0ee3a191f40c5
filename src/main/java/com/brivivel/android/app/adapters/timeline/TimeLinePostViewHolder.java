/*
 * Shows a text post in a timeline row: the author's badge with a time, and the message text. The
 * base holder builds the row frame, injects mMessageTextView, and sets the comment icon after
 * bindView.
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
import com.brivivel.android.app.model.timeline.TimeLinePost;

/**
 * A text post: the author's badge, the time and the text. A tap on the row is the screen's (it
 * opens the thread).
 */
public class TimeLinePostViewHolder extends BadgeContentViewHolder {

    @InjectView(R.id.message_text_view) TextView mMessageTextView;

    public TimeLinePostViewHolder(BaseSocialContentAdapter baseSocialContentAdapter) {
        super(baseSocialContentAdapter);
    }

    @Override
    protected void bindView(TimeLineItem timeLineItem, Context context) {
        TimeLinePost post = (TimeLinePost) timeLineItem;
        // The entry's own createdAt is preferred, and the post's timestamp is used when the entry
        // has none.
        bindBadge(post.entry.owner, post.entry.createdAt != null ? post.entry.createdAt : post.timestamp, context);
        // Without attrs the view is given null, so any text from an earlier bind is cleared.
        mMessageTextView.setText(post.entry.attrs != null ? post.entry.attrs.text : null);
    }

    @Override
    protected View inflateView(LayoutInflater baseInflater, ViewGroup parent) {
        // attachToRoot is false because TimelineViewHolder.createView adds the returned view to
        // the row's content frame itself.
        return baseInflater.inflate(R.layout.timeline_post_view_holder, parent, false);
    }

    @Override
    protected int getTypeIconResource() {
        return R.drawable.ic_timeline_icon_comment_normal;
    }
}
