/*
 * Shows the app's events sorted by start date and opens one on tap. onViewCreated listens to the
 * event-tuple stream, drops hidden events the user has not attended, sorts the rest, fills the
 * adapter and then starts a reload. A tap on an already checked-in event starts it directly. A
 * first-time Eventbrite event goes to the ticket screen, with this fragment as its target and the
 * event held in mPendingEvent until onEventbriteResponse. Any other event is checked in and then
 * started. Starting means launching MainActivity with the app id and the event id.
 */
package com.brivivel.android.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnItemClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.annotations.AppId;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.eventbrite.EventbriteAttendeeReceiver;
import com.brivivel.android.app.fragments.eventbrite.EventbriteLoginFragment;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.model.eventbrite.EventbriteAttendee;
import com.brivivel.android.app.model.events.Event;
import com.brivivel.android.app.model.events.EventCard;
import com.brivivel.android.app.model.profile.Badge;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

import static com.brivivel.android.app.utils.Utils.nullSafe;

/**
 * The events of the app. Hidden events are left out until the user has attended them (e.g.
 * unlocked with an event code). Opening an event checks the signed-in user in with their badge
 * when needed, through the Eventbrite ticket check for events sold there, and starts the event.
 */
public class EventsListFragment extends BaseAppFragment implements Injectable, EventbriteAttendeeReceiver {

    /**
     * Request code for the target-fragment link to the ticket screen.
     */
    private static final int REQUEST_EVENTBRITE = 97;

    @InjectView(R.id.list)
    ListView mListView;

    @InjectView(R.id.empty_text)
    TextView mEmptyTextView;

    @InjectView(R.id.progress_bar)
    View mProgressBar;

    /**
     * Put into the MainActivity intent together with the event id.
     */
    @AppId
    @Inject
    String mAppId;

    @Inject
    ReactiveDataFacade mReactiveDataFacade;

    @Inject
    SocialProvider mSocialProvider;

    @Inject
    KeenHelper mKeenHelper;

    private EventsAdapter mAdapter;

    /**
     * The event whose Eventbrite ticket is being checked.
     */
    private Event mPendingEvent;

    public static EventsListFragment newInstance() {
        final EventsListFragment fragment = new EventsListFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_events_list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAdapter = new EventsAdapter(getActivity());
        mListView.setAdapter(mAdapter);

        // Each emitted list is filtered and sorted into a new list. Through nullSafe, a missing
        // card or start date makes the two tuples compare as equal (0) instead of throwing.
        unsubscribeOnDestroyView(mReactiveDataFacade.getEventTuplesListUpdates()
                .filter(list -> list != null)
                .flatMap(list -> Observable.from(list)
                        .filter(EventsListFragment::isListed)
                        .toSortedList((lhs, rhs) -> nullSafe(() ->
                                lhs.second.startDate.compareTo(rhs.second.startDate), 0)))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    mProgressBar.setVisibility(View.GONE);
                    // Clearing and then adding replaces the rows with each emission. An empty
                    // result shows the empty text.
                    mAdapter.clear();
                    mAdapter.addAll(list);
                    mEmptyTextView.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
                }));
        // The reload's value is ignored because it reaches the list through the stream above. Only
        // its failure is handled here.
        unsubscribeOnDestroyView(mReactiveDataFacade.updateEventTuplesList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> { },
                        ex -> {
                            mProgressBar.setVisibility(View.GONE);
                            Utils.userError(getActivity(), ex, "Can not load events", "events loading failed");
                        }));
    }

    /**
     * A hidden event is listed only once the user has attended it.
     */
    private static boolean isListed(ReactiveDataFacade.EventCardTuple tuple) {
        // For example, a card with visibility "hidden" and attended false is dropped, and the same
        // card with attended true is kept. A missing card or visibility counts as not hidden.
        return !nullSafe(() -> tuple.second.visibility.equals("hidden"), false) || tuple.first.attended;
    }

    @OnItemClick(R.id.list)
    public void onEventClick(int position) {
        final ReactiveDataFacade.EventCardTuple tuple = mAdapter.getItem(position);
        final Event event = tuple.first;
        final String eventbriteEventId = nullSafe(() -> tuple.second.eventbriteEventId, null);
        // checkedIn is read through nullSafe, so an event with no attendee record goes to one of
        // the other branches.
        if (nullSafe(() -> event.attendee.checkedIn, false)) {
            startEvent(event.id);
        } else if (!TextUtils.isEmpty(eventbriteEventId) && event.attendee == null) {
            // A ticket is checked before the first check-in. The ticket screen closes itself and
            // answers through onEventbriteResponse.
            mPendingEvent = event;
            final EventbriteLoginFragment fragment = EventbriteLoginFragment.newInstance(event.id, eventbriteEventId);
            fragment.setTargetFragment(this, REQUEST_EVENTBRITE);
            getBaseActivity().switchContent(fragment);
        } else {
            // Plain check-in, for events without an Eventbrite id and for Eventbrite events that
            // already have an attendee record but are not checked in.
            checkinAndStart(event, badgeId -> mSocialProvider.checkin(event.id, badgeId));
        }
    }

    @Override
    public void onEventbriteResponse(EventbriteAttendee attendee) {
        // Cleared before checking in, so a second response with no pending event does nothing.
        final Event event = mPendingEvent;
        if (event != null) {
            mPendingEvent = null;
            // The demo ticket of the ticket screen has neither order nor barcode to show.
            final boolean noTicket = attendee.orderId == null && attendee.barcode == null;
            // An attendee with an order or a barcode is checked in through Eventbrite with those
            // details. With both orderId and barcode null, a plain checkin is used instead.
            checkinAndStart(event, badgeId -> noTicket
                    ? mSocialProvider.checkin(event.id, badgeId)
                    : mSocialProvider.eventbriteCheckin(badgeId, attendee.email, attendee.orderId, attendee.barcode, event.id));
        }
    }

    /**
     * A signed-in user with a badge is checked in with their first badge, the check-in reported
     * and the events reloaded (the menu then lists the event). Without a profile or a badge the
     * event just opens.
     */
    private void checkinAndStart(Event event, Func1<String, Observable<?>> checkin) {
        // Read before any check-in: an event without an attendee record is reported as a first
        // check-in.
        final boolean firstTime = event.attendee == null;
        // first() takes only the current profile, so later profile changes do not run the check-in
        // again.
        unsubscribeOnDestroy(mReactiveDataFacade.getProfileUpdates().first()
                .flatMap(profile -> profile == null
                        ? Observable.<List<Badge>>just(null)
                        : mReactiveDataFacade.updateMyBadges())
                .flatMap(badges -> badges == null || badges.isEmpty()
                        ? Observable.just(false)
                        : checkin.call(badges.get(0).id).map(ok -> true))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(checkedIn -> {
                            if (checkedIn) {
                                mKeenHelper.reportCheckin(event.id, firstTime);
                                mReactiveDataFacade.updateEventTuplesList();
                            }
                            // Reached both with and without a check-in. When the check-in fails,
                            // the error handler runs and the event is not opened.
                            startEvent(event.id);
                        },
                        ex -> Utils.userError(getActivity(), ex, "Can not check in now", "checkin failed")));
    }

    private void startEvent(String eventId) {
        final Intent intent = new Intent(getActivity(), MainActivity.class);
        BaseAppActivity.putArgs(intent, mAppId, eventId);
        startActivity(intent);
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.events_list_title);
    }

    private static class EventsAdapter extends ArrayAdapter<ReactiveDataFacade.EventCardTuple> {

        /**
         * One formatter per adapter, shared by every getView call.
         */
        private final DateFormat mDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

        EventsAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_events_list_item, parent, false);
            }
            // The card may be null; the name then falls back to "", the icon to null, and the
            // dates view is given null.
            final EventCard card = getItem(position).second;
            final String icon = nullSafe(() -> card.icon.getURL(), null);
            ((TextView) convertView.findViewById(R.id.event_name_text_view)).setText(nullSafe(() -> card.name, ""));
            Utils.setValueOrHide(card != null ? formatDates(card.startDate, card.endDate) : null,
                    (TextView) convertView.findViewById(R.id.event_dates_text_view));
            // An empty icon string becomes null, because Picasso throws on an empty path but shows
            // the placeholder for null.
            Picasso.with(getContext())
                    .load(TextUtils.isEmpty(icon) ? null : icon)
                    .placeholder(R.drawable.menu_event_adapter_icon)
                    .error(R.drawable.menu_event_adapter_icon)
                    .fit()
                    .into((ImageView) convertView.findViewById(R.id.event_icon_image_view));
            return convertView;
        }

        /**
         * "Jun 1, 2015", or "Jun 1, 2015 - Jun 3, 2015" for an event of several days.
         */
        private String formatDates(Date start, Date end) {
            if (start == null) {
                return null;
            }
            final String from = mDateFormat.format(start);
            final String to = end != null ? mDateFormat.format(end) : from;
            // The dates are compared as formatted text, so a start and end on the same day give
            // one date even when their times differ. A null end also gives one date.
            return from.equals(to) ? from : from + " - " + to;
        }
    }
}
