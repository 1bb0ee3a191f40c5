/*
 * Builds one list of the user's bookmarked items for an event, grouped by feature. When the view
 * is created, it combines the application config, the attendee list and the set of visible
 * briefcase ids. Every combined emission rebuilds the whole list. Each bookmarkable feature from
 * the config, plus a synthetic "People" feature that wraps the attendees, is kept only if at least
 * one of its items has an id in the briefcase set. Each kept feature gets a title view and a
 * type-specific adapter limited to the bookmarked ids, and all of them are merged into one
 * MergeAdapter. Clicking an item opens its detail fragment in ModalEventActivity.
 */
package com.brivivel.android.app.fragments.bookmarks;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.BrivivelActivityModule;
import com.brivivel.android.app.BrivivelApplication;
import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.ModalEventActivity;
import com.brivivel.android.app.adapters.AttendeeAdapter;
import com.brivivel.android.app.adapters.base.AbstractCustomViewAdapter;
import com.brivivel.android.app.adapters.guide.ExhibitorsAdapter;
import com.brivivel.android.app.adapters.guide.PlacesAdapter;
import com.brivivel.android.app.adapters.guide.SessionsAdapter;
import com.brivivel.android.app.adapters.guide.SpeakersAdapter;
import com.brivivel.android.app.adapters.guide.SponsorsAdapter;
import com.brivivel.android.app.annotations.BriefcaseEventId;
import com.brivivel.android.app.annotations.EventId;
import com.brivivel.android.app.data.Identifiable;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.briefcase.BookmarkableBriefcase;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.config.ConfigDetails;
import com.brivivel.android.app.model.features.BookmarkableFeature;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.guide.MapFeature;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.guide.list.ExhibitorsFeature;
import com.brivivel.android.app.model.features.guide.list.SpeakersFeature;
import com.brivivel.android.app.model.features.guide.list.SponsorsFeature;
import com.brivivel.android.app.model.features.items.Exhibitor;
import com.brivivel.android.app.model.features.items.Place;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.model.features.items.Speaker;
import com.brivivel.android.app.model.features.items.Sponsor;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.utils.AppMetadataHelper;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.commonsware.cwac.merge.MergeAdapter;

import dagger.ObjectGraph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func3;

public class BookmarksFragment extends BaseAppFragment {

    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String APP_ID = "appId";
    private static final String EVENT_ID = "eventId";

    /**
     * Copied from the arguments in onCreate: appId selects the object graph, and both ids are
     * passed to ModalEventActivity when an item is opened.
     */
    private String appId;
    private String eventId;

    @Inject HoustonProvider mHoustonProvider;
    @Inject
    ReactiveDataFacade mReactiveDataFacade;
    @Inject HelperRepository mHelperRepository;
    @Inject AppMetadataHelper mAppMetadataHelper;

    /**
     * Injected from the graph built in onCreate and passed unchanged to every adapter built in
     * getAdapterFor.
     */
    @BriefcaseEventId
    @Inject String mBriefcaseEventId;

    /**
     * Injected event id; when it is null and the app metadata is not single, onViewCreated treats
     * the screen as multi-event and shows no attendees.
     */
    @EventId @Inject String mEventId;

    public BookmarksFragment() {}

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_bookmarks;
    }

    @InjectView(R.id.empty)
    View mEmptyView;

    @InjectView(R.id.list)
    ListView mListView;

    @InjectView(R.id.long_press_to_bookmark)
    TextView mLongPressToBookmark;

    /**
     * Use this factory rather than the bare constructor: onCreate calls getArguments().getString,
     * which throws a NullPointerException if no argument bundle was set.
     */
    public static BookmarksFragment newInstance(String appId, String eventId) {
        BookmarksFragment bookmarksFragment = new BookmarksFragment();

        Bundle b = new Bundle();
        b.putString(EVENT_ID, eventId);
        b.putString(APP_ID, appId);

        bookmarksFragment.setArguments(b);
        return bookmarksFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appId = getArguments().getString(APP_ID);
        eventId = getArguments().getString(EVENT_ID);

        // Extends the appId's graph with an activity module for eventId and injects this fragment,
        // so every @Inject field stays null until onCreate has run; onViewCreated depends on them.
        ObjectGraph objectGraph = BrivivelApplication.getApp(getActivity())
                .getObjectGraph(appId)
                .plus(new BrivivelActivityModule(eventId));
        objectGraph.inject(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The string resource holds HTML markup, which Html.fromHtml turns into styled text.
        mLongPressToBookmark.setText(Html.fromHtml(getString(R.string.long_press_to_bookmark)));

        // In multi-event mode the attendee source is a single empty list, so the synthetic People
        // feature has no items and is always dropped by getBookmarkedFeatures.
        boolean multiEvent = mEventId == null && !mAppMetadataHelper.isSingle();
        Observable<List<Attendee>> attendeesObservable = multiEvent ? Observable.just(Collections.<Attendee>emptyList())
                : mReactiveDataFacade.getAttendeeAllUpdates();

        // Each emission of the briefcase list is turned into a set of visible bookmark ids; the
        // inner observable emits exactly one set and then completes.
        Observable<Set<String>> briefcaseIds =
                getBaseActivity().getBriefcaseHelper().getBriefcaseObservable()
                    .flatMap(new Func1<List, Observable<Set<String>>>() {
                        @Override
                        public Observable<Set<String>> call(List objects) {
                            return visibleBriefcaseIds(objects);
                        }
                    });

        // combineLatest waits until each of the three sources has emitted once, then emits again
        // whenever any of them changes, pairing the change with the latest values of the others;
        // nothing is shown until all three have produced a value.
        Observable<BookmarksDataBundle> bookmarksData = Observable.combineLatest(mHoustonProvider.getApplicationConfig(),
                attendeesObservable,
                briefcaseIds,
                new Func3<AppStageConfig, List<Attendee>, Set<String>, BookmarksDataBundle>() {
                    @Override
                    public BookmarksDataBundle call(AppStageConfig config, List<Attendee> people, Set<String> briefcaseIds) {
                        return new BookmarksDataBundle(config, people, briefcaseIds);
                    }
                });

        // Results are delivered on the main thread because updateContent touches views; the
        // subscription is handed to unsubscribeOnDestroyView.
        unsubscribeOnDestroyView(
                bookmarksData
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<BookmarksDataBundle>() {
                            @Override
                            public void call(final BookmarksDataBundle bookmarksDataBundle) {
                                updateContent(bookmarksDataBundle);
                            }
                        })
        );
    }

    /**
     * Non-BookmarkableBriefcase entries are removed by ofType, hidden ones are filtered out, and
     * the remaining ids are collected into a set, so duplicate ids collapse. Example: A (status
     * false), B (status true) and C (hidden null) yield {A}.
     */
    private static Observable<Set<String>> visibleBriefcaseIds(List briefcases) {
        return Observable.from(briefcases)
                .ofType(BookmarkableBriefcase.class)
                .filter(new Func1<BookmarkableBriefcase, Boolean>() {
                    @Override
                    public Boolean call(BookmarkableBriefcase briefcase) {
                        return isVisibleBriefcase(briefcase);
                    }
                })
                .map(new Func1<BookmarkableBriefcase, String>() {
                    @Override
                    public String call(BookmarkableBriefcase briefcase) {
                        return briefcase.getId();
                    }
                })
                .toList()
                .map(new Func1<List<String>, Set<String>>() {
                    @Override
                    public Set<String> call(List<String> ids) {
                        return new HashSet<>(ids);
                    }
                });
    }

    /**
     * An entry counts as visible only when its hidden object exists and its status is false; a
     * missing hidden object makes it invisible.
     */
    private static Boolean isVisibleBriefcase(BookmarkableBriefcase b) {
        return b.hidden != null && !b.hidden.status;
    }

    /**
     * Uses config.data, the ConfigDetails inside the stage config, together with the other two
     * values of the snapshot.
     */
    private void updateContent(BookmarksDataBundle data) {
        fillContent(data.config.data, data.people, data.briefcaseIds);
    }

    /**
     * Features appear in the order getBookmarkedFeatures returns them: config features first, then
     * People last. Each feature contributes a title view followed by its filtered adapter.
     */
    private <T extends Feature & BookmarkableFeature> void fillContent(ConfigDetails config,
                                                                       List<Attendee> people,
                                                                       Set<String> briefcaseIds) {
        List<T> features = getBookmarkedFeatures(config, people, briefcaseIds);
        MergeAdapter adapter = new MergeAdapter();

        for (T feature : features) {
            adapter.addView(generateTitle(feature.name));
            AbstractCustomViewAdapter featureAdapter = getAdapterFor(feature, briefcaseIds);
            // getAdapterFor returns null for features without a matching adapter
            Utils.nullSafe(() -> {
                featureAdapter.setOnItemClickListener(item -> handleItemClick(item));
                adapter.addAdapter(featureAdapter);
            });
        }


        // Update listview
        mListView.setAdapter(adapter);
        // The MergeAdapter count includes title views, so it is zero only when no feature matched
        // any bookmark. In that case the empty view replaces the list.
        if (adapter.getCount() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        } else {
            mEmptyView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Utils.getItemDetailsFragment picks the detail screen for the item; when it returns null, the
     * click does nothing.
     */
    private void handleItemClick(Object item) {
        BaseAppFragment fragment = Utils.getItemDetailsFragment(item);
        if (fragment != null) {
            startActivity(ModalEventActivity.intent(getActivity(), appId, eventId, fragment));
        }
    }

    @Override
    protected View generateTitle(String title) {
        TextView v = (TextView) getBaseActivity().getLayoutInflater()
                .inflate(R.layout.title_text_view, mListView, false);
        v.setText(title);
        return v;
    }

    /**
     * Returns the features with at least one item whose id is in briefcaseIds.
     */
    private <T extends Feature & BookmarkableFeature<?>> List<T> getBookmarkedFeatures(ConfigDetails config, List<Attendee> people, Set<String> briefcaseIds) {
        List<T> resultFeatures = new ArrayList<>();

        List<Feature> allFeatures;
        // The features are copied into a new list so that appending the synthetic feature does not
        // change config.features; a null features list leaves only the People feature.
        if (config.features != null) {
            allFeatures = new ArrayList<>(config.features);
        } else {
            allFeatures = new ArrayList<>();
        }

        allFeatures.add(new FakeAttnedeeFeature(people));

        for (Feature feature : allFeatures) {
            if (feature instanceof BookmarkableFeature) {
                // Unchecked cast: T is erased at runtime, so this line cannot fail; only the
                // instanceof check above actually filters.
                T bookmarkableFeature = (T) feature;
                List<? extends Identifiable> items = bookmarkableFeature.getBookmarkableItems();
                // A feature with a null item list is skipped. An empty list gives an empty id set,
                // so the feature is dropped a few lines below.
                if (items == null) {
                    continue;
                }
                // Observable.from over a list emits synchronously, so blocking for the single
                // collected list returns at once.
                Set<String> itemIds = new HashSet<>(Observable.from(items)
                        .map(new Func1<Identifiable,String>() {
                            @Override
                            public String call(Identifiable identifiable) {
                                return identifiable.getId();
                            }
                        }).toList().toBlocking().single());

                // returns `true` if collection is empty
                boolean empty = Observable.from(briefcaseIds)
                        .filter(f -> itemIds.contains(f))
                        .isEmpty()
                        .toBlocking().single();

                // Example: item ids {s1, s2} and briefcase ids {s2, x9} let s2 through the filter,
                // so empty is false and the feature is kept.
                if (!empty) {
                    resultFeatures.add(bookmarkableFeature);
                }
            }
        }
        return resultFeatures;
    }

    /**
     * The instanceof checks run in order and the first match wins. A feature that matches none of
     * them gets a null adapter, which fillContent has to tolerate.
     */
    private AbstractCustomViewAdapter getAdapterFor(BookmarkableFeature feature, Set<String> briefcaseIds) {

        AbstractCustomViewAdapter adapter = null;
        List<? extends Identifiable> items = feature.getBookmarkableItems();
        // perform the actual filtration
        items = RxUtils.traverse(items, itemsObs -> filterItemsByIds(briefcaseIds, itemsObs));

        if (feature instanceof SponsorsFeature) {
            adapter = new SponsorsAdapter(getBaseActivity(), (List<Sponsor>)items, mHelperRepository, mBriefcaseEventId);
        } else if (feature instanceof SpeakersFeature) {
            adapter = new SpeakersAdapter(getBaseActivity(), (List<Speaker>) items, mHelperRepository, mBriefcaseEventId);
        } else if (feature instanceof ExhibitorsFeature) {
            adapter = new ExhibitorsAdapter(getBaseActivity(), (List<Exhibitor>) items, mHelperRepository, mBriefcaseEventId);
        } else if (feature instanceof ScheduleFeature) {
            // Sessions use the BOOKMARKS mode of the adapter, and their clicks are routed through
            // onSessionClick.
            adapter = new SessionsAdapter(getActivity(), (List<Session>) items, mBriefcaseEventId, SessionsAdapter.Mode.BOOKMARKS, mHelperRepository);
            ((SessionsAdapter) adapter).setOnItemClickListener(session -> onSessionClick(session));
        } else if (feature instanceof MapFeature) {
            adapter = new PlacesAdapter(getActivity(), (List<Place>) items, mHelperRepository, mBriefcaseEventId);
        } else if (feature instanceof FakeAttnedeeFeature) {
            // Unlike the other adapters, AttendeeAdapter receives its filtered items through swap
            // instead of its constructor.
            AttendeeAdapter attendeeAdapter = new AttendeeAdapter(getActivity(), mHelperRepository, mBriefcaseEventId);
            attendeeAdapter.swap((List<Attendee>) items);
            adapter = attendeeAdapter;
        }
        return adapter;
    }

    /**
     * The raw Observable makes the element type unchecked; each item is cast to Identifiable when
     * the filter runs, which holds for lists from getBookmarkableItems.
     */
    private static Observable filterItemsByIds(final Set<String> itemIds, Observable itemsObs) {
        return itemsObs.filter(new Func1<Identifiable, Boolean>() {
            @Override
            public Boolean call(final Identifiable target) {
                return containsItemId(itemIds, target);
            }
        });
    }

    private static Boolean containsItemId(Set<String> ids, Identifiable item) {
        return ids.contains(item.getId());
    }

    /**
     * Sessions are opened through the same detail-fragment lookup as every other item.
     */
    private void onSessionClick(Session session) {
        handleItemClick(session);
    }

    @Override
    public String getTitle(Context ctx) {
        // The title is a fixed literal, and the context argument is not used.
        return "Bookmarks";
    }

    /**
     * Immutable snapshot of one combineLatest emission, holding the three latest values that
     * updateContent renders together.
     */
    static class BookmarksDataBundle {

        private final AppStageConfig config;
        private final List<Attendee> people;
        private final Set<String> briefcaseIds;

        public BookmarksDataBundle(AppStageConfig config, List<Attendee> people, Set<String> briefcaseIds) {
            this.config = config;
            this.people = people;
            this.briefcaseIds = briefcaseIds;
        }
    }

    /**
     * Wraps the attendee list as a Feature so that attendees go through the same matching, titling
     * and adapter code as config features. Its name, "People", becomes the section title.
     */
    private static class FakeAttnedeeFeature extends Feature implements BookmarkableFeature<Attendee> {

        public List<Attendee> attendees;

        private FakeAttnedeeFeature(List<Attendee> attendees) {
            this.attendees = attendees;
            this.name = "People";
        }

        @Override
        public List<Attendee> getBookmarkableItems() {
            return attendees;
        }
    }
}
