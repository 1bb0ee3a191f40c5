/*
 * Holds the SocialAdapterContainer that row holders reach through their adapter, and takes the
 * adapter's Context from the container's activity. Subclasses supply the signed-in attendee's id.
 */
package com.brivivel.android.app.adapters.timeline;

import android.content.Context;
import android.widget.BaseAdapter;

/**
 * Base of the adapters whose rows are {@link TimelineViewHolder}s. The holders reach the hosting
 * screen and the signed-in attendee through it.
 */
public abstract class BaseSocialContentAdapter extends BaseAdapter {

    private final SocialAdapterContainer mSocialAdapterContainer;

    protected BaseSocialContentAdapter(SocialAdapterContainer socialAdapterContainer) {
        mSocialAdapterContainer = socialAdapterContainer;
    }

    public SocialAdapterContainer getSocialAdapterContainer() {
        return mSocialAdapterContainer;
    }

    public Context getContext() {
        // The activity serves as the Context, so the container must have an activity whenever rows
        // are built.
        return mSocialAdapterContainer.getBaseActivity();
    }

    /**
     * @return the signed-in attendee's id, or null while nobody is signed in
     */
    public abstract String getMyAttendeeId();
}
