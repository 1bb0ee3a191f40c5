/*
 * Lists a thread's replies. The constructor filters the given list once into a new list of visible
 * replies and hands it to ImmutableListCustomViewAdapter, which then calls newView and bindView
 * for each row. Each row's views are found once by ButterKnife, in a ViewHolder kept in the view's
 * tag.
 */
package com.brivivel.android.app.adapters.timeline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.model.profile.Attributes;
import com.brivivel.android.app.model.timeline.TimelineDetails;
import com.brivivel.android.app.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Replies of a post or photo thread, in the thread's order: the author's avatar
 * and name, the text and the time. Hidden replies are left out.
 */
public class RepliesAdapter extends ImmutableListCustomViewAdapter<TimelineDetails.Reply> {

    public RepliesAdapter(Context context, List<TimelineDetails.Reply> replies) {
        super(context, visible(replies));
    }

    /**
     * Keeps the order and drops only replies whose hidden object is present with status true. A
     * reply with no hidden object counts as visible, and a null list gives an empty one. For
     * example a, b (status true), c (status false) gives a, c.
     */
    private static List<TimelineDetails.Reply> visible(List<TimelineDetails.Reply> replies) {
        // A new list, so later changes to the caller's list do not reach the adapter.
        List<TimelineDetails.Reply> visible = new ArrayList<>();
        if (replies != null) {
            for (TimelineDetails.Reply reply : replies) {
                if (reply.hidden == null || !reply.hidden.status) {
                    visible.add(reply);
                }
            }
        }
        return visible;
    }

    @Override
    protected View newView(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.replies_adapter_item, parent, false);
        view.setTag(new ViewHolder(view));
        return view;
    }

    @Override
    protected void bindView(View view, TimelineDetails.Reply reply, int position) {
        ViewHolder holder = (ViewHolder) view.getTag();
        // A missing owner, badge or attrs becomes null fields below. The avatar and name then fall
        // back instead of showing a recycled row's author.
        Attributes attrs = reply.owner != null && reply.owner.badge != null ? reply.owner.badge.attrs : null;
        Utils.loadAvatarOrDefault(getContext(), attrs != null ? attrs.icon : null, holder.avatar);
        Utils.setValueOrHide(attrs != null ? attrs.name : null, holder.name);
        // Set even when null, which clears the previous row's text.
        holder.text.setText(reply.text);
        Utils.setValueOrHide(reply.createdAt != null
                ? Utils.getRelativeTimeSpanString(reply.createdAt.getTime()).toString() : null, holder.time);
    }

    static class ViewHolder {
        @InjectView(R.id.reply_avatar_image_view) ImageView avatar;
        @InjectView(R.id.reply_name_text_view) TextView name;
        @InjectView(R.id.reply_text_view) TextView text;
        @InjectView(R.id.reply_time_text_view) TextView time;

        ViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }
}
