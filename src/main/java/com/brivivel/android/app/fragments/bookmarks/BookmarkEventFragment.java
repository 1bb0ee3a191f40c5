/*
 * Shows how many visible bookmarks exist for each checked-in event, plus one row for the app
 * itself, and reloads the counts on pull to refresh. onViewCreated sets up the adapter and then
 * two subscriptions. The first turns each briefcase list into a map of event id to bookmark count,
 * combines it with the app config and the event tuple updates, and renders the rows in
 * onBookmarksLoaded. The second runs a briefcase sync each time refresh pushes a value into
 * updates. That subject is shared, so a refresh also resubscribes the display chain after it has
 * failed. Tapping a row opens BookmarksFragment for that event, or with a null event for the app
 * row.
 */
package com.brivivel.android.app.fragments.bookmarks;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.BrivivelActivityModule;
import com.brivivel.android.app.BrivivelApplication;
import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.BookmarkEventsAdapter;
import com.brivivel.android.app.annotations.AppId;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.briefcase.BookmarkableBriefcase;
import com.brivivel.android.app.model.briefcase.Briefcase;
import com.brivivel.android.app.model.config.AppConfigDetails;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.events.EventCard;
import com.brivivel.android.app.persistance.BriefcaseHelper;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.utils.AppMetadataHelper;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;

import dagger.ObjectGraph;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.observables.GroupedObservable;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.util.async.Async;

import timber.log.Timber;

/**
 * Shows the number of bookmarks per checked-in event and for the app itself.
 */

public class BookmarkEventFragment extends BaseAppFragment implements Injectable {

    @InjectView(R.id.list)
    ListView mListView;
    @InjectView(R.id.empty)
    View mEmptyView;
    @InjectView(R.id.long_press_to_bookmark)
    TextView mLongPressToBookmark;
    @InjectView(R.id.swipe_layout)
    SwipeRefreshLayout mSwipeRefreshLayout;

    @AppId
    @Inject
    String mAppId;

    @Inject
    ReactiveDataFacade mReactiveDataFacade;
    @Inject
    AppMetadataHelper mAppMetadataHelper;

    private BookmarkEventsAdapter mEventCardAdapter;

    /**
     * Values pushed here are only signals and are never read. refresh emits null. Because it is a
     * PublishSubject, only subscribers that are present at the time receive each signal.
     */
    private PublishSubject<Object> updates = PublishSubject.create();

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_briefcase_events;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLongPressToBookmark.setText(Html.fromHtml(getString(R.string.long_press_to_bookmark)));

        mEventCardAdapter = new BookmarkEventsAdapter(getBaseActivity(),
                new ArrayList<BookmarkEventsAdapter.BookmarkedEvent>(),
                Uri.fromFile(AppMetadataHelper.getFileForIcon(mAppId, getActivity())));
        mListView.setAdapter(mEventCardAdapter);
        mListView.setEmptyView(mEmptyView);
        mListView.setFooterDividersEnabled(true);
        mListView.setDivider(new ColorDrawable(getResources().getColor(R.color.default_item_border)));
        // Converts one density-independent pixel to pixels: at density 2.0 the divider is 2 px
        // high, and at 1.5 the cast truncates it to 1 px.
        mListView.setDividerHeight((int) (1f * getResources().getDisplayMetrics().density));
        mListView.setCacheColorHint(Color.WHITE);
        mListView.setBackgroundColor(Color.WHITE);
        mListView.setSelector(R.drawable.list_selector_events_list);

        // Switches between the empty view and the swipe layout whenever the adapter's data
        // changes, based on its row count.
        mEventCardAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if(mEventCardAdapter.getCount() == 0) {
                    mEmptyView.setVisibility(View.VISIBLE);
                    mSwipeRefreshLayout.setVisibility(View.GONE);
                } else {
                    mEmptyView.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        mSwipeRefreshLayout.setOnRefreshListener(this::refresh);
        mSwipeRefreshLayout.setColorScheme(R.color.appearance_light_blue,
                R.color.appearance_green, R.color.appearance_yellow, R.color.appearance_red);

        BriefcaseHelper bh = getBaseActivity().getBriefcaseHelper();

        Observable<List<Briefcase>> briefcasesObs = bh.getBriefcaseObservable();
        Observable<Map<String,Integer>> eventsMapObs = briefcasesObs.flatMap(BookmarkEventFragment::countBookmarksByEvent);

        // Async.start calls getHoustonProvider on the io scheduler, then fetches the application
        // config and casts its data to AppConfigDetails.
        Observable<AppConfigDetails> appConfigDetailsObservable = Async.start(this::getHoustonProvider, Schedulers.io())
                .flatMap(HoustonProvider::getApplicationConfig)
                .map(BookmarkEventFragment::toAppConfigDetails);

        // switchMap drops the combination built from an older map whenever a new briefcase list
        // arrives. After an error, doOnError reports it and the next pull to refresh resubscribes,
        // so the screen keeps updating.
        unsubscribeOnDestroyView(eventsMapObs.switchMap(eventBookmarksCountMap ->
                        combineEventsWithBookmarks(appConfigDetailsObservable, eventBookmarksCountMap))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(this::onSyncError)
                .retryWhen(errors -> errors.flatMap(error -> updates.first()))
                .subscribe(this::onBookmarksLoaded)
        );

        // Each refresh starts a sync. A newer refresh unsubscribes from a sync that is still
        // running. finallyDo clears the spinner on completion, error or unsubscribe. A failed sync
        // is reported and ends alone, so that the next refresh syncs again.
        unsubscribeOnDestroyView(updates.switchMap(trigger -> syncBriefcases(bh, trigger))
                .subscribe(BookmarkEventFragment::logSynced, this::onUpdateError));
    }

    private void refresh() {
        updates.onNext(null);
    }

    private Observable<List<Briefcase>> syncBriefcases(BriefcaseHelper bh, Object trigger) {
        // Errors are reported and replaced by an empty completion inside this inner stream, so the
        // outer updates subscription never terminates. finallyDo hides the spinner on the main
        // thread.
        return bh.sync()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(this::onUpdateError)
                .onErrorResumeNext(Observable.<List<Briefcase>>empty())
                .finallyDo(this::stopRefreshing);
    }

    private void stopRefreshing() {
        mSwipeRefreshLayout.setRefreshing(false);
    }

    private static void logSynced(List ok) {
        Timber.d("breifcases synced");
    }

    private void onUpdateError(Throwable error) {
        Utils.userError(getActivity(), error,
                "Can not update bookmarks", "Briefcases sync error");
    }

    /**
     * Keeps only BookmarkableBriefcase instances that are not hidden, groups them by event id,
     * counts each group and collects the counts into a map. For example, visible briefcases with
     * ids A, A, B give {A=2, B=1}. Ids whose briefcases are all hidden are absent. The app's row
     * is read from the entry keyed by mAppId.
     */
    private static Observable<Map<String, Integer>> countBookmarksByEvent(List<Briefcase> briefcases) {
        return Observable.from(briefcases).ofType(BookmarkableBriefcase.class)
            .filter(BookmarkEventFragment::isNotHidden)
            .groupBy(BookmarkableBriefcase::getEventId)
            .flatMap(BookmarkEventFragment::countPerEvent)
            .toMap(BookmarkEventFragment::keyOf, BookmarkEventFragment::countOf);
    }

    private static Boolean isNotHidden(BookmarkableBriefcase briefcase) {
        return !briefcase.isBriefcaseHidden();
    }

    private static Pair<String, Integer> toEventCountPair(GroupedObservable<String, BookmarkableBriefcase> obs, Integer count) {
        return Pair.create(obs.getKey(), count);
    }

    private static Observable<Pair<String, Integer>> countPerEvent(GroupedObservable<String, BookmarkableBriefcase> obs) {
        // count emits once, when the group completes, so toMap receives exactly one pair per event
        // id.
        return obs.count()
            .map(count -> toEventCountPair(obs, count));
    }

    private static String keyOf(Pair<String, Integer> p) {
        return p.first;
    }

    private static Integer countOf(Pair<String, Integer> p) {
        return p.second;
    }

    private HoustonProvider getHoustonProvider() {
        // The provider is taken from the object graph registered for mAppId, extended with an
        // activity module.
        ObjectGraph appObjectGraph = BrivivelApplication.getApp(getActivity())
                .getObjectGraph(mAppId).plus(new BrivivelActivityModule(null));
        return appObjectGraph.get(HoustonProvider.class);
    }

    private static AppConfigDetails toAppConfigDetails(AppStageConfig config) {
        return (AppConfigDetails) config.data;
    }

    private Observable<Pair<Map<String, Integer>, Pair<AppConfigDetails, List<ReactiveDataFacade.EventCardTuple>>>> combineEventsWithBookmarks(
            Observable<AppConfigDetails> appConfigDetailsObservable, final Map<String, Integer> eventBookmarksCountMap) {
            // get all events
        return Observable.combineLatest(appConfigDetailsObservable,
                    mReactiveDataFacade.getEventTuplesListUpdates()
                            .flatMap(eventTuples -> filterBookmarkedTuples(eventBookmarksCountMap, eventTuples)),
                    (configDetails, checkedEventTuples) -> zipBookmarks(eventBookmarksCountMap, configDetails, checkedEventTuples)
                );
    }

    private static Observable<List<ReactiveDataFacade.EventCardTuple>> filterBookmarkedTuples(
            Map<String, Integer> eventBookmarksCountMap, List<ReactiveDataFacade.EventCardTuple> eventTuples) {
        return Observable.from(eventTuples)
                         .filter(tuple -> isBookmarkedCheckedIn(eventBookmarksCountMap, tuple))
                         .toList();
    }

    private static Boolean isBookmarkedCheckedIn(Map eventBookmarksCountMap, ReactiveDataFacade.EventCardTuple tuple) {
        // A tuple passes only if its event has an entry in the count map and its attendee is
        // checked in. Utils.nullSafe is given false as the fallback for the attendee lookup.
        return eventBookmarksCountMap.keySet().contains(tuple.first.id)
                && Utils.nullSafe(() -> isCheckedIn(tuple), false);
    }

    private static Boolean isCheckedIn(ReactiveDataFacade.EventCardTuple tuple) {
        return tuple.first.attendee.checkedIn;
    }

    private static Pair<Map<String, Integer>, Pair<AppConfigDetails, List<ReactiveDataFacade.EventCardTuple>>> zipBookmarks(
            Map<String, Integer> eventBookmarksCountMap, AppConfigDetails configDetails,
            List<ReactiveDataFacade.EventCardTuple> checkedEventTuples) {
        return Pair.create(eventBookmarksCountMap, Pair.create(configDetails, checkedEventTuples));
    }

    private void onSyncError(Throwable error) {
        Utils.userError(getActivity(), error, "Can not sync bookmarks", "briefcase sync error");
    }

    /**
     * The argument is Pair(countMap, Pair(config, tuples)). Event rows are built in tuple order
     * and the app row is appended last, so list positions match indexes in eventTuples.
     */
    private void onBookmarksLoaded(Pair resultTriple) {
        mSwipeRefreshLayout.setRefreshing(false);

        Map eventBookmarksCountMap = (Map) resultTriple.first;
        AppConfigDetails appConfigDetails = (AppConfigDetails) ((Pair) resultTriple.second).first;
        List eventTuples = (List) ((Pair)resultTriple.second).second;
        List<BookmarkEventsAdapter.BookmarkedEvent> bookmarksPerEvent = new ArrayList(eventTuples.size());

        for(ReactiveDataFacade.EventCardTuple tuple: (List<ReactiveDataFacade.EventCardTuple>) eventTuples) {
            final EventCard card = tuple.second;
            // Each tuple here passed isBookmarkedCheckedIn, which requires its id to be a key of
            // the map.
            final int count = (int) eventBookmarksCountMap.get(tuple.first.id);
            final BookmarkEventsAdapter.BookmarkedEvent bookmarkedEvent = new BookmarkEventsAdapter.BookmarkedEvent(
                    Utils.nullSafe(() -> getIconUrl(card)),
                    card.name,
                    count);
            bookmarksPerEvent.add(bookmarkedEvent);
        }

        // add bookmarks for the app
        if(eventBookmarksCountMap.containsKey(mAppId)) {
            final BookmarkEventsAdapter.BookmarkedEvent app =
                    new BookmarkEventsAdapter.BookmarkedEvent(BookmarkEventsAdapter.APP_ICON,
                            mAppMetadataHelper.getApplicationName(), (int) eventBookmarksCountMap.get(mAppId));
            bookmarksPerEvent.add(app);
        }

        mEventCardAdapter.swap(bookmarksPerEvent);

        // The listener is set again on each load so that clicks index into the latest tuple list.
        mListView.setOnItemClickListener((parent, child, position, id) ->
                onEventClicked(eventTuples, parent, child, position, id));
    }

    private static String getIconUrl(EventCard card) {
        return card.icon.origin.cropUrl;
    }

    private void onEventClicked(List eventTuples, AdapterView parent, View child, int position, long id) {
        // Any position at or beyond the tuple count is the appended app row and maps to a null
        // event id. For example, with two events the app row is at position 2, which gives null.
        String eventId = (position >= eventTuples.size()) ?
                null : ((ReactiveDataFacade.EventCardTuple) eventTuples.get(position)).first.id;
        getBaseActivity().switchContent(BookmarksFragment.newInstance(mAppId, eventId));
    }

    @Override
    public String getTitle(Context context) {
        return "Bookmarks";
    }

    public static BookmarkEventFragment newInstance() {
        return new BookmarkEventFragment();
    }

}
