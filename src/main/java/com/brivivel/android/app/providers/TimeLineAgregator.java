/*
 * Builds one newest-first list of timeline items from six live streams: posts with badges
 * refreshed from the attendee list, recent attendees, tweets and news, custom items, the current
 * attendee, and ads linked to their sponsor or exhibitor targets and sessions. agregate combines
 * the latest value of each stream, drops hidden content through filterHidden and sorts by
 * timestamp. Two PublishSubjects act as triggers. loadNewer pushes into contentUpdates to refetch
 * recents, and hideAd pushes into hiddenAdsUpdates so the ads re-emit without the ids kept in
 * mHiddenAdIds. Recent items are kept in memory and stored as JSON in SharedPreferences, so a new
 * subscription can show them before a fresh fetch finishes.
 */
package com.brivivel.android.app.providers;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;

import com.brivivel.android.app.model.Hidden;
import com.brivivel.android.app.model.ads.AdsTarget;
import com.brivivel.android.app.model.ads.Advertisement;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.guide.list.ExhibitorsFeature;
import com.brivivel.android.app.model.features.guide.list.SponsorsFeature;
import com.brivivel.android.app.model.features.items.Day;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.model.profile.Badge;
import com.brivivel.android.app.model.requestademo.SocialSettings;
import com.brivivel.android.app.model.timeline.AbstractTimeLineContentItem;
import com.brivivel.android.app.model.timeline.TimeLineDisplayGroup;
import com.brivivel.android.app.model.timeline.TimeLineItem;
import com.brivivel.android.app.model.timeline.TimeLinePhoto;
import com.brivivel.android.app.model.timeline.TimeLinePost;
import com.brivivel.android.app.model.timeline.UserTimelineContent;
import com.brivivel.android.app.model.timeline.quickpoll.QuickPollTimeLineItem;
import com.brivivel.android.app.model.timeline.recent.RecentAttendeeItem;
import com.brivivel.android.app.model.timeline.recent.RecentItem;
import com.brivivel.android.app.model.timeline.recent.RecentNewsItem;
import com.brivivel.android.app.model.timeline.recent.RecentTwitterItem;
import com.brivivel.android.app.utils.Utils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import rx.Observable;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.util.async.Async;

import timber.log.Timber;

@Singleton
public class TimeLineAgregator {

    /**
     * The filtered recent attendees are stored under this preference key as a JSON array, and
     * cachedRecentItems reads them back with an empty array as the default.
     */
    public static final String RECENT_ATTENDEES_KEY = "recent_attendees";

    private final HoustonProvider mHoustonProvider;
    private final ReactiveDataFacade mReactiveDataFacade;
    private final SocialProvider mSocialProvider;
    private final TimeLineCustomItemsProvider mCustomItemsProvider;
    private final SharedPreferences mPreferences;
    private final ObjectMapper mMapper;

    /**
     * loadNewer pushes null here. agregate combines this with the social settings, so each push
     * requests the recent items again.
     */
    private final PublishSubject<Object> contentUpdates = PublishSubject.create();
    /**
     * hideAd pushes null here so that the ads stream emits again and the newly hidden id is
     * filtered out.
     */
    private final PublishSubject<Object> hiddenAdsUpdates = PublishSubject.create();
    /**
     * hideAd writes this set from the caller's thread, while agregate's filter reads it inside a
     * pipeline that partly runs on the computation scheduler. Ids are only ever added.
     */
    private final Set<String> mHiddenAdIds = Collections.synchronizedSet(new HashSet<>());
    /**
     * Holds the last recent-items list that agregate emitted. When it is non-empty, agregate emits
     * it first instead of reading the stored copy.
     */
    private List<RecentItem> cacheRecents = Collections.emptyList();

    /**
     * Holds the latest value from each of the five combined streams, so the flatMap in agregate
     * can filter and merge them in one place.
     */
    static class AgregationBundle {
        private final List<AbstractTimeLineContentItem> mEntries;
        private final List<RecentItem> mRecentItems;
        private final List<TimeLineItem> mCustomItems;
        private final Attendee mAttendeeMe;
        private final List<Advertisement> mAdvertisements;

        private AgregationBundle(List<AbstractTimeLineContentItem> entries,
                                 List<RecentItem> recentItems,
                                 List<TimeLineItem> customItems,
                                 Attendee attendeeMe,
                                 List<Advertisement> advertisements) {
            mEntries = entries;
            mRecentItems = recentItems;
            mCustomItems = customItems;
            mAttendeeMe = attendeeMe;
            mAdvertisements = advertisements;
        }
    }

    @Inject
    public TimeLineAgregator(HoustonProvider houstonProvider, ReactiveDataFacade reactiveDataFacade,
                             SocialProvider socialProvider,
                             TimeLineCustomItemsProvider customItemsProvider,
                             SharedPreferences preferences,
                             ObjectMapper mapper) {
        this.mHoustonProvider = houstonProvider;
        this.mReactiveDataFacade = reactiveDataFacade;
        this.mSocialProvider = socialProvider;
        this.mCustomItemsProvider = customItemsProvider;
        this.mPreferences = preferences;
        this.mMapper = mapper;
    }

    /**
     * The returned stream emits a fully rebuilt list each time any source emits. The first list
     * appears only after all five combined sources have emitted at least once, because
     * combineLatest waits for all of them.
     */
    public Observable<List<TimeLineItem>> agregate() {
        // depends on SocialSettings feature on/off
        final Observable<List<RecentItem>> recentItemsObservable =
                (cacheRecents.isEmpty() ? cachedRecentItems() : Observable.just(cacheRecents))
                .concatWith(Observable.combineLatest(
                        mReactiveDataFacade.getSocialSettings(),
                        // starts with null so recents load without waiting for a content update
                        Observable.<Object>just(null).concatWith(contentUpdates),
                        TimeLineAgregator::passThroughSettings)
                        .flatMap(this::mergeRecentItems))
                .doOnNext(list -> updateCacheRecents((List) list));

        final Observable<List<TimeLineItem>> customItems = mCustomItemsProvider.customItemUpdates();

        // Each full attendee list becomes a map from id to badge. switchMap below drops the
        // previous timeline subscription, so posts are always rebadged with the newest map.
        Observable<Map<String, Badge>> updatedBadgesObservable = mReactiveDataFacade.getAttendeeAllUpdates()
                .doOnNext(TimeLineAgregator::logAllAttendeesLoaded)
                .flatMap(TimeLineAgregator::attendeeBadgeMap);

        Observable<List<AbstractTimeLineContentItem>> timeline =
                updatedBadgesObservable.switchMap(this::timelineWithBadges);

        Observable<Attendee> attendeeObs = mReactiveDataFacade.getMyAttendeeUpdates();

        // publish shares one subscription to the app config between the two switchMaps inside
        // loadAdsAndSessionMaps.
        final Observable<Pair<Map<String, AdsTarget>, Map<String, Session>>>
                sponsorsMap = mHoustonProvider
                .getApplicationConfig()
                .observeOn(Schedulers.computation())
                .publish(TimeLineAgregator::loadAdsAndSessionMaps);

        final Observable<List<Advertisement>> adsObs = Observable.combineLatest(
                sponsorsMap,
                mReactiveDataFacade.getAdsAllUpdates(),
                (Pair<Map<String, AdsTarget>, Map<String, Session>> adsTargetAndSessions,
                 List<Advertisement> advertisements) -> {

            Map<String, AdsTarget> adsTargetMap = adsTargetAndSessions.first;
            Map<String, Session> sessionMap = adsTargetAndSessions.second;

            // The advertisements are changed in place. A target is set only when the target id
            // matches a sponsor or exhibitor item. Session ads get their session, which is null
            // for an unknown id, and filterHidden later drops those ads.
            for (Advertisement ads : advertisements) {
                AdsTarget target = adsTargetMap.get(ads.targetId);
                if (target != null) {
                    ads.entities.target = target;
                }
                if (ads.type.equals("ads.session")) {
                    ads.attrs.session = sessionMap.get(ads.attrs.sessionId);
                }
            }
            return advertisements;
        });

        Observable<List<AbstractTimeLineContentItem>> loggedTimeline = timeline
                .doOnNext(items -> Timber.d("timeline loaded"));

        return Observable.combineLatest(
                loggedTimeline,
                recentItemsObservable,
                customItems,
                attendeeObs,
                // a hidden ad leaves at once: the ads come again, and the hidden ones are left out below
                Observable.combineLatest(adsObs, Observable.<Object>just(null).concatWith(hiddenAdsUpdates),
                        (ads, any) -> ads),
                AgregationBundle::new)
                .flatMap(bundle -> {
                    // Recent groups that hold no items are dropped.
                    Observable<RecentItem> notEmptyRecents = Observable.from(bundle.mRecentItems)
                            .filter(item -> item.getItems().size() > 0);
                    // Owner-hidden posts and photos stay visible only to their owner. When there
                    // is no current attendee, an empty id is passed.
                    Observable<TimeLineItem> filteredTimeline = Observable.from(
                            filterHidden(bundle.mEntries, bundle.mAttendeeMe != null
                                    ? bundle.mAttendeeMe.id : "")
                    );
                    // The concat order does not decide placement. toSortedList compares the other
                    // item's timestamp with this item's, which gives newest first: timestamps 5,
                    // 9, 7 come out as 9, 7, 5. One sorted list is emitted per bundle.
                    return Observable.concat(
                            filteredTimeline,
                            notEmptyRecents,
                            Observable.from(filterHidden(bundle.mAdvertisements, null))
                                    .filter(ad -> !mHiddenAdIds.contains(ad.getId())),
                            Observable.from(bundle.mCustomItems))
                            .toSortedList((timeLineItem, other) ->
                                    other.getTimeStamp().compareTo(timeLineItem.getTimeStamp()));
                });
    }

    /**
     * This combiner ignores the contentUpdates value. Its only role is to re-emit the current
     * settings on every trigger.
     */
    private static SocialSettings passThroughSettings(SocialSettings settings, Object stub) {
        return settings;
    }

    /**
     * Recent attendees are always fetched; tweets and news are fetched only when the settings
     * enable them. The streams are merged and collected into one list inside the social provider's
     * transaction. If an error occurs, the merge ends early and toList emits the items already
     * received instead of failing agregate.
     */
    private Observable mergeRecentItems(SocialSettings socialSettings) {
        // always show attendees
        Observable mergedRecentItems = mSocialProvider.recentAttendees()
                .flatMap((recentAttendeeResponse) -> Observable.from(recentAttendeeResponse.items)
                                .filter((attendee) -> {
                                            // Attendees whose badge name is null, empty or
                                            // whitespace are left out, and so are banned
                                            // attendees. For example, a name of three spaces trims
                                            // to empty and is dropped.
                                            String name = attendee.badge.attrs.name;
                                            boolean hasName = name != null && !name.trim().equals("");
                                            return hasName && !attendee.isBanned();
                                        }
                                )
                                .toList()
                                .doOnNext((attendees) -> {
                                    // The filtered list is saved so that cachedRecentItems can
                                    // show it on a later call. A serialization failure is logged
                                    // and the pipeline carries on.
                                    try {
                                        mPreferences.edit().putString(RECENT_ATTENDEES_KEY,
                                                mMapper.writeValueAsString(attendees)).apply();
                                    } catch (JsonProcessingException e) {
                                        Timber.e(e, "Unable to save recent attendees");
                                    }
                                })
                                .map(RecentAttendeeItem::new));

        if (socialSettings.recentTweets) {
            mergedRecentItems = mergedRecentItems.mergeWith(
                    mSocialProvider.recentTweets()
                            .map((recentTweetsResponse) -> new RecentTwitterItem(recentTweetsResponse.items))
            );
        }
        if (socialSettings.recentNews) {
            mergedRecentItems = mergedRecentItems.mergeWith(
                    mSocialProvider.recentNews()
                            .map((recentNewsResponse) -> new RecentNewsItem(recentNewsResponse.items))
            );
        }
        return mSocialProvider.inTransaction(
                mergedRecentItems.onErrorResumeNext(throwable -> Observable.empty()).toList());
    }

    /**
     * doOnNext calls this with each emitted list, and the field takes that same list reference.
     */
    private void updateCacheRecents(List list) {
        cacheRecents = list;
    }

    private static void logAllAttendeesLoaded(List attendees) {
        Timber.d("Attendee all loaded, ", attendees);
    }

    /**
     * Builds a map from attendee id to badge. toMap keeps the last badge when two attendees share
     * an id.
     */
    private static Observable attendeeBadgeMap(List attendees) {
        return Observable.from(attendees)
                .toMap(
                        (attendee) -> ((Attendee) attendee).id,
                        (attendee) -> ((Attendee) attendee).badge
                );
    }

    /**
     * A badge from the map takes precedence over the attendee's own badge, and an attendee missing
     * from the map keeps its own.
     */
    private Observable timelineWithBadges(Map badgesMap) {
        Timber.d("badges map loaded, map size = %d", badgesMap.size());
        Func1<Attendee, Badge> badgeResolver = (attendee) -> {
            Badge badge = (Badge) badgesMap.get(attendee.id);
            if (badge == null) {
                badge = attendee.badge;
            }
            return badge;
        };
        // Posts whose trimmed text is empty are dropped, with false passed to nullSafe as the
        // fallback value. Items that are not posts always pass this filter.
        return mReactiveDataFacade.getTimelineUpdates()
                .flatMap(timeline -> Observable.from(timeline)
                        .filter(item -> item instanceof TimeLinePost
                                ? Utils.nullSafe(
                                () -> !TextUtils.isEmpty(((TimeLinePost) item).entry.attrs.text.trim()),
                                false)
                                : true)
                        .doOnNext(
                                item -> {
                                    // Only UserTimelineContent items get their badge replaced;
                                    // every other item type passes through unchanged.
                                    if (item instanceof UserTimelineContent) {
                                        ((UserTimelineContent) item).replaceBadge(badgeResolver);
                                    }
                                }
                        )
                        .toList());
    }

    /**
     * Turns the shared config stream into pairs of maps: sponsor and exhibitor items keyed by id,
     * and every session of every schedule day keyed by id. zip pairs the nth target map with the
     * nth session map, so both maps come from the same config emission. Sponsors come first in
     * concat, so an exhibitor with the same id replaces the sponsor in toMap.
     */
    private static Observable loadAdsAndSessionMaps(Observable<AppStageConfig> configObservable) {
        Observable<Map<String, AdsTarget>> adsTargetMap = configObservable
                .switchMap(config -> {
                    List sponsorFeatures =
                            config.data.getFeaturesByClass(SponsorsFeature.class);
                    List exhibitorsFeatures = config.data.getFeaturesByClass(
                            ExhibitorsFeature.class);
                    return Observable.concat(
                            Observable.from(sponsorFeatures)
                                    .flatMapIterable(feature ->
                                            ((SponsorsFeature) feature).getItems()),
                            Observable.from(exhibitorsFeatures)
                                    .flatMapIterable(feature ->
                                            ((ExhibitorsFeature) feature).getItems())
                    ).toMap(target -> ((AdsTarget) target).getId());
                });

        Observable<Map<String, Session>> sessionMap = configObservable
                .switchMap(config ->
                        Observable.from(config.data.getFeaturesByClass(ScheduleFeature.class))
                                .flatMapIterable(feature ->
                                        ((ScheduleFeature) feature).days)
                                .flatMapIterable(day -> ((Day) day).sessions)
                                .toMap(session -> ((Session) session).id));

        return Observable.zip(adsTargetMap, sessionMap, Pair::create);
    }

    public Observable<List<RecentItem>> cachedRecentItems() {
        // Reads and parses on the io scheduler. A missing key yields an empty JSON array, and any
        // read or parse exception yields an empty list.
        final Observable<List<Attendee>> cached = Async.start(() -> {
            List<Attendee> list;
            try {
                String recentAttendeesJson = mPreferences.getString(RECENT_ATTENDEES_KEY, "[]");
                list = mMapper.readValue(recentAttendeesJson,
                        mMapper.getTypeFactory().constructCollectionType(ArrayList.class, Attendee.class));
            } catch (Exception e) {
                list = Collections.emptyList();
            }
            return list;
        }, Schedulers.io());
        // All cached attendees go into a single RecentAttendeeItem, so the emitted list always has
        // exactly one element, even for an empty cache. agregate later drops that element if it
        // has no items.
        Observable<RecentItem> recentItemObservable = cached.map(attendees -> new RecentAttendeeItem(attendees));
        return recentItemObservable.toList();
    }


    /**
     * Keeps the ad out of the timeline, at once and for as long as this agregator lives.
     */
    public void hideAd(Advertisement ad) {
        mHiddenAdIds.add(ad.getId());
        hiddenAdsUpdates.onNext(null);
    }

    public Observable<List<AbstractTimeLineContentItem>> loadOlder(String lastEntryId) {
        // Passes lastEntryId as the first argument with a limit of 30, the same limit updateItems
        // uses when one end is open.
        return mReactiveDataFacade.updateTimeline(lastEntryId, null, 30);
    }

    public Observable<List<AbstractTimeLineContentItem>> loadNewer(String firstEntryId) {
        return (Observable) mSocialProvider.inTransaction(() -> {
            // The trigger fires before the fetches start, so agregate requests recents again
            // alongside the timeline update. A failed ads refresh becomes null and is ignored, and
            // zip keeps only the timeline result.
            contentUpdates.onNext(null);
            return Observable.zip(
                    mReactiveDataFacade.updateTimeline(null, firstEntryId, -1),
                    mReactiveDataFacade.updateAdsAll().onErrorReturn(throwable -> null),
                    (timeline, ads) -> timeline
            );
        });
    }

    /**
     * Requests a timeline update between the given entries.
     * @param first first entry id
     * @param last last entry id
     */
    public void updateItems(String first, String last) {
        // The limit stays 30 when either end is null and becomes -1 when both are given. For
        // example, (a, null) gives 30 and (a, b) gives -1.
        int lim = 30;
        if (first != null && last != null) {
            lim = -1;
        }
        mReactiveDataFacade.updateTimeline(first, last, lim);
    }

    /**
     * Returns a new list. Posts, photo groups, quick polls and ads are checked against their
     * Hidden flag, and any other item passes through.
     */
    public static List<TimeLineItem> filterHidden(List<? extends TimeLineItem> all, String attendeeId) {
        // An item is visible when it is not hidden, or when it was hidden by "owner" and the owner
        // id equals attendeeId. For example, a post hidden by its owner 42 shows for attendee 42
        // but not for attendee 7. Quick polls and ads pass a null owner, so any hidden one is
        // dropped.
        final Func2<Hidden, String, Boolean> shouldShowFunc = (hidden, ownerId) -> hidden == null
                || !hidden.status
                || ("owner".equals(hidden.by) && ownerId != null && ownerId.equals(attendeeId));

        final List<TimeLineItem> filtered = new ArrayList<>(all.size());
        for (TimeLineItem item : all) {
            if (item instanceof TimeLinePost) {
                TimeLinePost post = (TimeLinePost) item;
                if (shouldShowFunc.call(post.entry.hidden, post.entry.owner.id)) {
                    filtered.add(item);
                }
            } else if (item instanceof TimeLineDisplayGroup) {
                final TimeLineDisplayGroup group = (TimeLineDisplayGroup) item;
                final List<TimeLinePhoto> filteredEntries = new ArrayList<>(group.entry.size());
                for (TimeLinePhoto photo : group.entry) {
                    if (shouldShowFunc.call(photo.entry.hidden, photo.entry.owner.id)) {
                        filteredEntries.add(photo);
                    }
                }
                if (filteredEntries.size() > 0) {
                    // The group object itself is changed to keep only its visible photos, and a
                    // group with no photos left is dropped.
                    group.entry = filteredEntries;
                    filtered.add(group);
                }
            } else if (item instanceof QuickPollTimeLineItem) {
                final QuickPollTimeLineItem qp = (QuickPollTimeLineItem) item;
                if (shouldShowFunc.call(qp.entry.hidden, null)) {
                    filtered.add(item);
                }
            } else if (item instanceof Advertisement) {
                Advertisement ad = (Advertisement) item;
                // Session ads without a resolved session, and ads whose publish value is not
                // "now", are skipped before the hidden check runs.
                if (("ads.session".equals(ad.type) && ad.attrs.session == null)
                        || !"now".equals(ad.publish)) {
                    continue;
                }
                if (shouldShowFunc.call(ad.hidden, null)) {
                    filtered.add(item);
                }
            } else {
                filtered.add(item);
            }
        }
        return filtered;
    }

}
