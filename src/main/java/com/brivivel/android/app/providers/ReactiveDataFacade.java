/*
 * Gives each kind of server data a Store: a behavior subject plus a load function over
 * SocialProvider calls. The first subscriber starts the load, and the next one restarts it if it
 * failed before any value arrived. Timeline and chat pages are merged into facade-wide maps by id,
 * so each page adds to or replaces what is known, and the store emits the whole sorted set.
 * Derived streams (one attendee, one badge, the event list, one conversation) map over these
 * stores. Loads that need a signed-in person yield null, or an empty chat, when signed out.
 */
package com.brivivel.android.app.providers;

import android.util.Pair;

import com.brivivel.android.app.model.AttendeeActivityItem;
import com.brivivel.android.app.model.ItemsResponse;
import com.brivivel.android.app.model.ads.Advertisement;
import com.brivivel.android.app.model.attendee.AbstractStory;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.chat.Message;
import com.brivivel.android.app.model.events.Event;
import com.brivivel.android.app.model.events.EventCard;
import com.brivivel.android.app.model.profile.Badge;
import com.brivivel.android.app.model.profile.Profile;
import com.brivivel.android.app.model.requestademo.CommonSettings;
import com.brivivel.android.app.model.requestademo.SocialSettings;
import com.brivivel.android.app.model.timeline.AbstractTimeLineContentItem;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import rx.Observable;
import rx.functions.Func0;
import rx.subjects.BehaviorSubject;

import timber.log.Timber;

/**
 * The server's data as streams. Each getXUpdates() replays the latest value (null where there
 * is none, e.g. signed out) and loads it on first use; each updateX() starts its request at
 * once, pushes the result into its stream and returns it.
 */
@Singleton
public class ReactiveDataFacade {

    /** An event of the app: the signed-in person's state in it and its card. */
    public static class EventCardTuple extends Pair<Event, EventCard> {
        /**
         * first is the Event and second its card, which may be null.
         */
        public EventCardTuple(Event event, EventCard card) {
            super(event, card);
        }
    }

    /**
     * The latest value of one kind of data. The first subscriber starts the first load; a
     * failed first load is tried again by the next one.
     */
    private static class Store<T> {
        /**
         * Replays the latest value to each subscriber; it stays empty until the first load emits.
         */
        private final BehaviorSubject<T> mSubject = BehaviorSubject.create();
        private final Func0<Observable<T>> mLoad;
        private final String mName;
        private boolean mStarted;
        /**
         * Written in push on whatever thread the load emits on, and read under the lock in
         * onLoadError, hence volatile.
         */
        private volatile boolean mHasValue;

        Store(String name, Func0<Observable<T>> load) {
            mName = name;
            mLoad = load;
        }

        synchronized Observable<T> update() {
            // Each call builds a new request from the load function and runs it, even when a value
            // already exists.
            return update(mLoad.call());
        }

        /** Runs the load now; its value becomes the latest. */
        synchronized Observable<T> update(Observable<T> load) {
            mStarted = true;
            // Every value the load emits is pushed. cache shares that one run between the internal
            // subscription and the returned observable, so the caller's subscription does not
            // repeat the request.
            final Observable<T> result = load.doOnNext(this::push).cache();
            // Subscribing here starts the load now, whether or not the caller subscribes.
            result.subscribe(value -> { }, this::onLoadError);
            return result;
        }

        synchronized Observable<T> updates() {
            // Only the first subscriber, or the first after a failed load with no value, triggers
            // a load; the others get the replayed value or wait for it.
            if (!mStarted) {
                update();
            }
            return mSubject;
        }

        private void push(T value) {
            mHasValue = true;
            mSubject.onNext(value);
        }

        private synchronized void onLoadError(Throwable ex) {
            Timber.e(ex, "%s load failed", mName);
            // With a value already present, a failure is only logged; without one, the next
            // updates() call loads again.
            if (!mHasValue) {
                mStarted = false;
            }
        }
    }

    private static final TypeReference<List<Badge>> BADGES = new TypeReference<List<Badge>>() { };
    private static final TypeReference<List<Attendee>> ATTENDEES = new TypeReference<List<Attendee>>() { };
    private static final TypeReference<List<Advertisement>> ADS = new TypeReference<List<Advertisement>>() { };
    private static final TypeReference<List<AttendeeActivityItem>> STORIES =
            new TypeReference<List<AttendeeActivityItem>>() { };
    private static final TypeReference<List<Message>> MESSAGES = new TypeReference<List<Message>>() { };
    private static final TypeReference<List<AbstractTimeLineContentItem>> TIMELINE =
            new TypeReference<List<AbstractTimeLineContentItem>>() { };

    /** Newest first; items without a date last. */
    private static final Comparator<AbstractTimeLineContentItem> NEWEST_FIRST = (lhs, rhs) -> {
        Date l = lhs.getTimeStamp();
        Date r = rhs.getTimeStamp();
        // Compares r to l to reverse the natural date order, and a null date sorts after any date:
        // 12:00, null, 10:00 sort to 12:00, 10:00, null.
        return l == null ? (r == null ? 0 : 1) : (r == null ? -1 : r.compareTo(l));
    };

    private final SocialProvider mSocialProvider;
    private final ObjectMapper mMapper;

    private final Store<Profile> mProfile;
    private final Store<Attendee> mMyAttendee;
    private final Store<List<Badge>> mMyBadges;
    private final Store<List<Attendee>> mAttendeeAll;
    private final Store<List<EventCardTuple>> mEventTuples;
    private final Store<SocialSettings> mSocialSettings;
    private final Store<CommonSettings> mCommonSettings;
    private final Store<List<AbstractTimeLineContentItem>> mTimeline;
    private final Store<List<Advertisement>> mAdsAll;
    private final Store<List<AbstractStory>> mNotifications;
    private final Store<List<Message>> mChat;

    /** All timeline items loaded so far, by id. */
    private final Map<String, AbstractTimeLineContentItem> mTimelineItems = new HashMap<>();
    /** All messages loaded so far, by id. */
    private final Map<String, Message> mMessages = new HashMap<>();

    @Inject
    public ReactiveDataFacade(SocialProvider socialProvider, ObjectMapper mapper) {
        mSocialProvider = socialProvider;
        mMapper = mapper;

        // Each lambda runs once per load, and signedIn checks the login state when that load is
        // subscribed, not once here.
        mProfile = new Store<>("profile", () -> signedIn(socialProvider.call(Profile.class, "profileGet")));
        mMyAttendee = new Store<>("my attendee", () -> signedIn(socialProvider.call(Attendee.class, "attendeeMe")));
        mMyBadges = new Store<>("my badges", () -> signedIn(socialProvider.call(BADGES, "badgeList")));
        // Not wrapped in signedIn, so these loads run whether or not anyone is signed in.
        mAttendeeAll = new Store<>("attendees", () -> socialProvider.call(ATTENDEES, "attendeeList"));
        mEventTuples = new Store<>("events", () -> socialProvider.call("eventList").map(this::toTuples));
        mSocialSettings = new Store<>("social settings", () -> socialProvider.call(SocialSettings.class, "socialSettings"));
        mCommonSettings = new Store<>("common settings", () -> socialProvider.call(CommonSettings.class, "commonSettings"));
        // The first timeline load fetches the newest 30 items and merges them into the shared map.
        mTimeline = new Store<>("timeline", () -> timelinePage(null, null, 30).map(this::mergeTimeline));
        mAdsAll = new Store<>("ads", () -> socialProvider.call(ADS, "adsList"));
        // Signed out, the store gets a null list, and stories passes that null on.
        mNotifications = new Store<>("notifications", () -> signedIn(socialProvider.call(STORIES, "notificationList")
                .map(ReactiveDataFacade::stories)));
        // The first chat load fetches the newest 20 messages, or an empty list when signed out.
        mChat = new Store<>("chat", () -> chatPage(null, null, 20).map(this::mergeMessages));
    }

    /** The call when signed in, else a single null. */
    private <T> Observable<T> signedIn(Observable<T> call) {
        // Signed out, the store receives a null value, which counts as a value and stops further
        // automatic reloads.
        return Observable.defer(() -> mSocialProvider.isLoggedIn() ? call : Observable.<T>just(null));
    }

    public Observable<Profile> getProfileUpdates() {
        return mProfile.updates();
    }

    public Observable<Profile> updateProfile() {
        return mProfile.update();
    }

    public Observable<Attendee> getMyAttendeeUpdates() {
        return mMyAttendee.updates();
    }

    public Observable<Attendee> updateMyAttendee() {
        return mMyAttendee.update();
    }

    public Observable<List<Badge>> getMyBadgesUpdates() {
        return mMyBadges.updates();
    }

    public Observable<List<Badge>> updateMyBadges() {
        return mMyBadges.update();
    }

    /** My badge of that id, null when I have none such. */
    public Observable<Badge> getBadgesUpdates(String badgeId) {
        // Searches the latest list on each update; a null list (signed out) or an id not in it
        // gives null.
        return getMyBadgesUpdates().map(badges -> {
            if (badges != null) {
                for (Badge badge : badges) {
                    if (badgeId.equals(badge.id)) {
                        return badge;
                    }
                }
            }
            return null;
        });
    }

    public Observable<List<Attendee>> getAttendeeAllUpdates() {
        return mAttendeeAll.updates();
    }

    public Observable<List<Attendee>> updateAttendeeAll() {
        return mAttendeeAll.update();
    }

    /**
     * The attendee of that id as the attendee list has it, with each list update; fetched
     * alone when the list lacks it.
     */
    public Observable<Attendee> getAttendeeUpdates(String attendeeId) {
        // A newer list drops an unfinished fetch for an id missing from the list, and each list
        // update that still lacks the id starts a new fetch.
        return getAttendeeAllUpdates().switchMap(attendees -> {
            for (Attendee attendee : attendees) {
                if (attendeeId.equals(attendee.id)) {
                    return Observable.just(attendee);
                }
            }
            return mSocialProvider.attendeeFetch(attendeeId);
        });
    }

    /** The attendee of that id, once. */
    public Observable<Attendee> getAttendee(String attendeeId) {
        // Takes the first value the attendee stream emits for this id.
        return getAttendeeUpdates(attendeeId).first();
    }

    public Observable<List<EventCardTuple>> getEventTuplesListUpdates() {
        return mEventTuples.updates();
    }

    public Observable<List<EventCardTuple>> updateEventTuplesList() {
        return mEventTuples.update();
    }

    /** The events of the app as {"items": [Event]}. */
    public Observable<ItemsResponse<Event>> getEventListUpdates() {
        // Keeps only the events, in the same order as the tuples.
        return getEventTuplesListUpdates().map(tuples -> {
            final ItemsResponse<Event> events = new ItemsResponse<>();
            events.items = new ArrayList<>(tuples.size());
            for (EventCardTuple tuple : tuples) {
                events.items.add(tuple.first);
            }
            return events;
        });
    }

    /**
     * Reads the eventList answer's items and cards arrays as two lists paired by index.
     */
    private List<EventCardTuple> toTuples(JsonNode eventList) {
        final List<Event> events = mMapper.convertValue(eventList.path("items"),
                new TypeReference<List<Event>>() { });
        final List<EventCard> cards = mMapper.convertValue(eventList.path("cards"),
                new TypeReference<List<EventCard>>() { });
        final List<EventCardTuple> tuples = new ArrayList<>();
        // Events and cards are paired by position: missing cards give null and extra cards are
        // dropped. Three events and two cards give the third tuple a null card; a null events list
        // gives no tuples.
        for (int i = 0; events != null && i < events.size(); i++) {
            tuples.add(new EventCardTuple(events.get(i),
                    cards != null && i < cards.size() ? cards.get(i) : null));
        }
        return tuples;
    }

    public Observable<SocialSettings> getSocialSettings() {
        return mSocialSettings.updates();
    }

    public Observable<SocialSettings> updateSocialSettings() {
        return mSocialSettings.update();
    }

    public Observable<CommonSettings> getCommonSettings() {
        return mCommonSettings.updates();
    }

    public Observable<CommonSettings> updateCommonSettings() {
        return mCommonSettings.update();
    }

    /** Every timeline item loaded so far, newest first. */
    public Observable<List<AbstractTimeLineContentItem>> getTimelineUpdates() {
        return mTimeline.updates();
    }

    /**
     * Loads the items from the item fromId (null: the newest) down to the item toId (null: no
     * end), at most limit of them (-1: no limit), and adds them to the timeline. Emits the
     * items loaded.
     */
    public Observable<List<AbstractTimeLineContentItem>> updateTimeline(String fromId, String toId, int limit) {
        // cache shares the one request between the merge into the store and the stream returned to
        // the caller.
        final Observable<List<AbstractTimeLineContentItem>> page = timelinePage(fromId, toId, limit).cache();
        // The merged page replaces the store's latest value with the whole sorted timeline, while
        // the caller gets only this page.
        mTimeline.update(page.map(this::mergeTimeline));
        return page;
    }

    private Observable<List<AbstractTimeLineContentItem>> timelinePage(String fromId, String toId, int limit) {
        return mSocialProvider.call(TIMELINE, "timelineList", "from", fromId, "to", toId, "limit", limit);
    }

    private synchronized List<AbstractTimeLineContentItem> mergeTimeline(List<AbstractTimeLineContentItem> page) {
        for (AbstractTimeLineContentItem item : page) {
            // A repeated id replaces the older copy, so reloading a page never duplicates items;
            // items are never removed.
            mTimelineItems.put(item.id, item);
        }
        final List<AbstractTimeLineContentItem> all = new ArrayList<>(mTimelineItems.values());
        // Sorted again on every merge because the HashMap has no order.
        Collections.sort(all, NEWEST_FIRST);
        return all;
    }

    public Observable<List<Advertisement>> getAdsAllUpdates() {
        return mAdsAll.updates();
    }

    public Observable<List<Advertisement>> updateAdsAll() {
        return mAdsAll.update();
    }

    /** My notifications (stories of likes and replies), newest first; null when signed out. */
    public Observable<List<AbstractStory>> getNotificationsUpdates() {
        return mNotifications.updates();
    }

    public Observable<List<AbstractStory>> updateNotifications() {
        return mNotifications.update();
    }

    private static List<AbstractStory> stories(List<AttendeeActivityItem> items) {
        // Null means signed out and is passed on as null.
        if (items == null) {
            return null;
        }
        final List<AbstractStory> stories = new ArrayList<>(items.size());
        for (AttendeeActivityItem item : items) {
            // Only story items are kept; other activity kinds are dropped.
            if (item instanceof AbstractStory) {
                stories.add((AbstractStory) item);
            }
        }
        return stories;
    }

    /**
     * Loads my messages from the message fromId (null: the newest) down to toId (null: no end),
     * at most limit of them, and adds them to the conversations. Emits the messages loaded.
     */
    public Observable<List<Message>> updateChat(String fromId, String toId, int limit) {
        final Observable<List<Message>> page = chatPage(fromId, toId, limit).cache();
        mChat.update(page.map(this::mergeMessages));
        return page;
    }

    private Observable<List<Message>> chatPage(String fromId, String toId, int limit) {
        // Signed out yields an empty list rather than null, so mergeMessages can iterate over it.
        return signedIn(mSocialProvider.call(MESSAGES, "chatList", "from", fromId, "to", toId, "limit", limit))
                .map(messages -> messages != null ? messages : Collections.<Message>emptyList());
    }

    private synchronized List<Message> mergeMessages(List<Message> page) {
        for (Message message : page) {
            // A repeated id replaces the older copy; messages are only added or replaced, never
            // removed.
            mMessages.put(message.id, message);
        }
        final List<Message> all = new ArrayList<>(mMessages.values());
        // Ids sort in sending order: newest first.
        Collections.sort(all, (lhs, rhs) -> rhs.id.compareTo(lhs.id));
        return all;
    }

    /**
     * The messages loaded so far between me and the badge (sent by it or to it), newest first.
     */
    public Observable<List<Message>> getConversationUpdates(String badgeId) {
        // The filter runs again on each chat update; a message counts when the badge is its sender
        // or its recipient, and one without an entry is skipped.
        return mChat.updates().map(messages -> {
            final List<Message> conversation = new ArrayList<>();
            for (Message message : messages) {
                if (message.entry != null
                        && (isBadge(message.entry.fromBadge, badgeId) || isBadge(message.entry.toBadge, badgeId))) {
                    conversation.add(message);
                }
            }
            return conversation;
        });
    }

    private static boolean isBadge(Badge badge, String badgeId) {
        // A null badge or a null id never matches.
        return badge != null && badgeId != null && badgeId.equals(badge.id);
    }
}
