/*
 * Base holder for timeline rows that start with an author's badge and the content's time;
 * subclasses call bindBadge from their bindView. It fills name, position, company, avatar and
 * relative time from the person's badge attributes. Whether the badge can be tapped depends on the
 * owning TimeLineAdapter's setting.
 */
package com.brivivel.android.app.adapters.timeline;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.AttendeeActivityFragment;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.profile.Attributes;
import com.brivivel.android.app.utils.Utils;

import java.util.Date;

/**
 * A row headed by a person's badge (layout_timeline_badge, included as badge_layout) with the
 * time of the content.
 */
public abstract class BadgeContentViewHolder extends TimelineViewHolder {

    @InjectView(R.id.badge_layout) View mBadgeLayout;
    @InjectView(R.id.badge_icon) ImageView mBadgeIcon;
    @InjectView(R.id.name_text_view) TextView mNameTextView;
    @InjectView(R.id.position_text_view) TextView mPositionTextView;
    @InjectView(R.id.company_text_view) TextView mCompanyTextView;
    @InjectView(R.id.time_text_view) TextView mTimeTextView;

    public BadgeContentViewHolder(BaseSocialContentAdapter baseSocialContentAdapter) {
        super(baseSocialContentAdapter);
    }

    /**
     * Shows the person's badge and the time. Where the adapter opens profiles, a tap on the badge
     * opens the person's activity screen.
     */
    protected void bindBadge(Attendee person, Date time, Context context) {
        // A missing person, badge or attrs leaves attrs null. Every field below is then passed
        // null, so it is cleared instead of keeping a recycled row's values.
        Attributes attrs = person != null && person.badge != null ? person.badge.attrs : null;
        Utils.setValueOrHide(attrs != null ? attrs.name : null, mNameTextView);
        Utils.setValueOrHide(attrs != null ? attrs.position : null, mPositionTextView);
        Utils.setValueOrHide(attrs != null ? attrs.company : null, mCompanyTextView);
        Utils.loadAvatarOrDefault(context, attrs != null ? attrs.icon : null, mBadgeIcon);
        Utils.setValueOrHide(time != null
                ? Utils.getRelativeTimeSpanString(time.getTime()).toString() : null, mTimeTextView);

        // The TimeLineAdapter cast runs only after both null checks pass. It throws if the holder
        // was made with any other BaseSocialContentAdapter.
        boolean opensProfile = person != null && person.id != null
                && ((TimeLineAdapter) mBaseSocialContentAdapter).isOpeningProfiles();
        if (opensProfile) {
            // The lambda captures this person's id, so each rebind must replace the listener.
            mBadgeLayout.setOnClickListener(v -> getBaseSocialContentAdapter()
                    .getSocialAdapterContainer()
                    .getBaseActivity()
                    .switchContent(AttendeeActivityFragment.newInstance(person.id)));
        } else {
            // Recycled rows must not keep another person's click.
            mBadgeLayout.setOnClickListener(null);
            // setOnClickListener makes a view clickable, and clearing the listener does not undo
            // that. Without this line the badge would still take taps and show press feedback.
            mBadgeLayout.setClickable(false);
        }
    }
}
