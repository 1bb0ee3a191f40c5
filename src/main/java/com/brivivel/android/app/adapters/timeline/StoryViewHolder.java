/*
 * Binds like and reply stories under the actor's badge. bindView uses the story's class to pick
 * the wording and describes the target post or photo through describeTarget. It also records
 * whether the story is a reply, so getTypeIconResource shows a comment or a like icon.
 */
package com.brivivel.android.app.adapters.timeline;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.model.attendee.AbstractStory;
import com.brivivel.android.app.model.attendee.ReplyStory;
import com.brivivel.android.app.model.timeline.AbstractTimeLineContentEntry;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.model.timeline.TimeLinePhotoContentEntry;
import com.brivivel.android.app.model.timeline.TimeLinePostContentEntry;

/**
 * A like or a reply: who did it, when, and on what, e.g. replied "Nice!" on "Hello all".
 */
public class StoryViewHolder extends BadgeContentViewHolder {

    @InjectView(R.id.story_text_view) TextView mStoryTextView;

    /**
     * Set by each bindView and read by getTypeIconResource, so the icon follows the last bound
     * story. Before any bind it is false, which gives the like icon.
     */
    private boolean mIsReply;

    public StoryViewHolder(BaseSocialContentAdapter baseSocialContentAdapter) {
        super(baseSocialContentAdapter);
    }

    @Override
    protected void bindView(TimeLineItem timeLineItem, Context context) {
        AbstractStory story = (AbstractStory) timeLineItem;
        mIsReply = story instanceof ReplyStory;
        // story.entry is read without a check, so every story must carry an entry. A null actor or
        // timestamp is left to bindBadge.
        bindBadge(story.entry.actor, story.timestamp, context);

        String target = describeTarget(story.entry.target);
        String text;
        if (mIsReply) {
            String reply = story.entry.object != null ? story.entry.object.text : null;
            // A reply without object text still gets its quotes, e.g. replied "" on a photo.
            text = String.format("replied \"%s\" on %s", reply != null ? reply : "", target);
        } else {
            text = String.format("liked %s", target);
        }
        mStoryTextView.setText(text);
    }

    /**
     * A post with text Hi gives "Hi" in quotes, and a post without text gives a post. A photo
     * titled Beach gives the photo "Beach", and an untitled one gives a photo. A null target or
     * any other type gives a post.
     */
    private static String describeTarget(AbstractTimeLineContentEntry target) {
        if (target instanceof TimeLinePostContentEntry) {
            TimeLinePostContentEntry post = (TimeLinePostContentEntry) target;
            if (post.attrs != null && !TextUtils.isEmpty(post.attrs.text)) {
                return String.format("\"%s\"", post.attrs.text);
            }
            return "a post";
        } else if (target instanceof TimeLinePhotoContentEntry) {
            TimeLinePhotoContentEntry photo = (TimeLinePhotoContentEntry) target;
            if (photo.attrs != null && !TextUtils.isEmpty(photo.attrs.title)) {
                return String.format("the photo \"%s\"", photo.attrs.title);
            }
            return "a photo";
        }
        return "a post";
    }

    @Override
    protected View inflateView(LayoutInflater baseInflater, ViewGroup parent) {
        return baseInflater.inflate(R.layout.timeline_story_view_holder, parent, false);
    }

    @Override
    protected int getTypeIconResource() {
        return mIsReply ? R.drawable.ic_timeline_icon_comment_active : R.drawable.ic_timeline_icon_like_active;
    }
}
