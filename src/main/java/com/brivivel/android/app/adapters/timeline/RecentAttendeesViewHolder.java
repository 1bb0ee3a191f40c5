/*
 * Builds the timeline card that lists recently joined attendees by overriding the hooks of
 * BaseRecentItemViewHolder: title text, type icon, bottom button label, last-page layout, item
 * view creation and item binding. createItemView inflates a bordered badge view with its time slot
 * blanked, and bindRecentView fills it from the attendee's badge attributes. Both the "Show All"
 * action and a tap on a single badge go through the adapter's container to the base activity's
 * switchContent.
 */
package com.brivivel.android.app.adapters.timeline;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.AttendeeActivityFragment;
import com.brivivel.android.app.fragments.AttendeeFragment;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.profile.Attributes;
import com.brivivel.android.app.model.timeline.recent.RecentItem;
import com.brivivel.android.app.utils.Utils;
import com.squareup.picasso.Picasso;

public class RecentAttendeesViewHolder extends BaseRecentItemViewHolder<Attendee> {

    public RecentAttendeesViewHolder(BaseSocialContentAdapter baseSocialContentAdapter) {
        super(baseSocialContentAdapter);
    }

    @Override
    protected int getTypeIconResource() {
        return R.drawable.ic_timeline_icon_recent_people;
    }

    @Override
    public String getTitle(RecentItem<Attendee> recentItem) {
        int size = recentItem.getItems().size();
        // Picks the singular only for exactly one item: 1 gives "1 Person Joined", 3 gives "3
        // People Joined", and an empty list gives "0 People Joined".
        String joinedCountPrefix = size == 1 ? "Person" : "People";
        return String.format("%d %s Joined", size, joinedCountPrefix);
    }

    @Override
    public String getBottomButtonText() {
        return "Show All";
    }

    @Override
    public int getMoreLayoutResource() {
        return R.layout.social2_item_recent_badges_last_page;
    }

    @Override
    public void handleMoreItemsClick() {
        // "Show All" replaces the current content with the full attendee list rather than paging
        // inside the card.
        AttendeeFragment fragment = AttendeeFragment.newInstance();
        getBaseSocialContentAdapter()
                .getSocialAdapterContainer()
                .getBaseActivity()
                .switchContent(fragment);
    }

    @Override
    public View createItemView(ViewGroup parent, int viewType) {
        View conv = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_timeline_badge, parent, false);

        // The small_margin dimension is applied as padding on all four sides, and the border
        // drawable frames each badge.
        int defaultMargin = parent.getContext().getResources().getDimensionPixelSize(R.dimen.small_margin);
        conv.setPadding(defaultMargin, defaultMargin, defaultMargin, defaultMargin);
        Utils.setupBackgroundResource(conv, R.drawable.border);
        View timeTextView = conv.findViewById(R.id.time_text_view);
        // INVISIBLE rather than GONE keeps the time view's space in the layout, so badges keep the
        // same shape while no time is shown.
        timeTextView.setVisibility(View.INVISIBLE);
        return conv;
    }

    @Override
    public void bindRecentView(View contentView, Attendee item) {
        TextView nameTextView = (TextView) contentView.findViewById(R.id.name_text_view);
        TextView positionTextView = (TextView) contentView.findViewById(R.id.position_text_view);
        TextView companyTextView = (TextView) contentView.findViewById(R.id.company_text_view);
        ImageView badgeIcon = (ImageView) contentView.findViewById(R.id.badge_icon);

        // When the attendee, its badge or the badge attributes are null, nothing is bound and no
        // listener is set, so the view keeps whatever it showed before.
        if (item != null && item.badge != null && item.badge.attrs != null) {
            Attributes attrs = item.badge.attrs;
            Utils.setValueOrHide(attrs.name, nameTextView);
            Utils.setValueOrHide(attrs.company, companyTextView);
            Utils.setValueOrHide(attrs.position, positionTextView);
            // The icon is loaded only for a non-empty URL; otherwise badgeIcon keeps its current
            // image.
            if (!TextUtils.isEmpty(attrs.icon)) {
                Picasso.with(contentView.getContext()).load(attrs.icon).into(badgeIcon);
            }
            contentView.setOnClickListener(v -> openAttendeeActivity(item, v));
        }
    }

    /**
     * Opens the activity screen for the attendee's id by swapping the base activity's content.
     */
    private void openAttendeeActivity(Attendee attendee, View view) {
        AttendeeActivityFragment fr = AttendeeActivityFragment.newInstance(attendee.id);
        mBaseSocialContentAdapter
                .getSocialAdapterContainer()
                .getBaseActivity()
                .switchContent(fr);
    }
}
