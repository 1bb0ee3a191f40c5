/*
 * Backs a ListView with timeline items. swap and update replace the whole list, and
 * getItemViewType maps each item's entry type to its enum ordinal. getView creates a holder of
 * that type for each new row and binds the item on every call. The adapter also tracks the
 * signed-in attendee: a changed id rebinds the rows and emits on a PublishSubject, which the
 * screen subscribes to in order to fetch again.
 */
package com.brivivel.android.app.adapters.timeline;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivivel.android.app.adapters.timeline.ads.AdsViewHolder;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.FlowUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * Rows of the timeline and of an attendee's activity: posts, photo groups, quick polls, stories,
 * the recent people / tweets / news cards, ads and custom items, one view type (and holder)
 * per {@link TimeLineItem.EntryType}.
 */
public class TimeLineAdapter extends BaseSocialContentAdapter {

    /**
     * Cached once because values() returns a new array on each call. Its length is the view type
     * count, and each ordinal is a view type id.
     */
    private static final TimeLineItem.EntryType[] TYPES = TimeLineItem.EntryType.values();

    private final boolean mOpensProfiles;
    /**
     * A PublishSubject only delivers to current subscribers, so a change made before the screen
     * subscribes is not replayed.
     */
    private final PublishSubject<String> mUpdatesRequests = PublishSubject.create();

    private List<TimeLineItem> mItems = new ArrayList<>();
    private String mMyAttendeeId;

    /**
     * @param opensProfiles true where a tap on an author's badge opens that person's activity
     *                      (the timeline); false on an activity screen, which already is it
     */
    public TimeLineAdapter(SocialProvider socialProvider, ObjectMapper mapper, boolean opensProfiles,
                           SocialAdapterContainer container, ReactiveDataFacade reactiveDataFacade,
                           FlowUtils flowUtils) {
        super(container);
        mOpensProfiles = opensProfiles;
    }

    public boolean isOpeningProfiles() {
        return mOpensProfiles;
    }

    /**
     * Sets the signed-in attendee (null when signed out). A change asks the screen to fetch the
     * rows in view again, for the new user.
     */
    public void setCurrentAttendeeId(String attendeeId) {
        // null to null and equal ids are no change. null to "a", "a" to "b" and "a" to null all
        // count as changes.
        boolean changed = mMyAttendeeId == null ? attendeeId != null : !mMyAttendeeId.equals(attendeeId);
        mMyAttendeeId = attendeeId;
        if (changed) {
            notifyDataSetChanged();
            // getUpdatesRequests exposes this as Observable<?>, so callers see only that an update
            // is due, not the id.
            mUpdatesRequests.onNext(attendeeId);
        }
    }

    /**
     * Emits whenever the rows in view should be fetched again.
     */
    public Observable<?> getUpdatesRequests() {
        return mUpdatesRequests;
    }

    @Override
    public String getMyAttendeeId() {
        return mMyAttendeeId;
    }

    /**
     * Shows the given rows in place of the current ones.
     */
    public void swap(List<TimeLineItem> items) {
        // The list is kept as given, not copied, so a caller that changes it must call swap again.
        // null shows no rows.
        mItems = items != null ? items : new ArrayList<>();
        notifyDataSetChanged();
    }

    /**
     * Shows the latest full list of an activity stream; the same as {@link #swap}.
     */
    public void update(List<TimeLineItem> items) {
        swap(items);
    }

    public List<TimeLineItem> getItems() {
        return mItems;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public TimeLineItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable across a swap.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // One view type per enum constant, even for the three ad types that share a holder class.
        // A recycled row therefore always matches its holder.
        return TYPES.length;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getEntryType().ordinal();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TimeLineItem item = getItem(position);
        View view = convertView;
        // ListView only hands back a convertView of the same view type, so an existing row already
        // holds the right holder; only new rows create one.
        if (view == null) {
            // createView must leave the holder in the view's tag, since the bind step reads it
            // from there on every call.
            view = createViewHolder(item.getEntryType())
                    .createView(LayoutInflater.from(parent.getContext()), parent);
        }
        ((TimelineViewHolder) view.getTag()).bind(item, parent.getContext());
        return view;
    }

    private TimelineViewHolder createViewHolder(TimeLineItem.EntryType type) {
        // Any entry type not listed here falls to CustomItemViewHolder. The three ad types share
        // AdsViewHolder, which receives the type to tell them apart.
        switch (type) {
            case POST:
                return new TimeLinePostViewHolder(this);
            case PHOTOS:
                return new TimeLinePhotosViewHolder(this);
            case QUICK_POLL:
                return new QuickPollViewHolder(this);
            case STORY:
                return new StoryViewHolder(this);
            case RECENT_ATTENDEES:
                return new RecentAttendeesViewHolder(this);
            case RECENT_TWEETS:
                return new RecentTweetsViewHolder(this);
            case RECENT_NEWS:
                return new RecentNewsViewHolder(this);
            case SPONSOR_ADS_SIMPLE:
            case SPONSOR_ADS_GALLERY:
            case SPONSOR_ADS_SESSION:
                return new AdsViewHolder(this, type);
            default:
                return new CustomItemViewHolder(this);
        }
    }
}
