/*
 * Runs a live search over the event's guide features and attendees, and shows the matches as
 * titled sections in one list. Each query from searchObs is lowercased and passed to search.
 * search reads the application config once, sorts its features by priority, and filters each
 * item-bearing feature's items with match, wrapping the hits in a feature-specific adapter paired
 * with the feature name. Attendee hits follow as a "People" section, and every non-empty section
 * is added to a MergeAdapter after a title view. Tapping a row opens that item's detail fragment
 * through handleObjectClick.
 */
package com.brivivel.android.app.fragments.slidingmenu;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import butterknife.InjectView;
import butterknife.OnItemClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.base.BaseActivity;
import com.brivivel.android.app.adapters.AttendeeAdapter;
import com.brivivel.android.app.adapters.TracksAdapter;
import com.brivivel.android.app.adapters.base.ImmutableListCustomViewAdapter;
import com.brivivel.android.app.adapters.guide.AboutAdapter;
import com.brivivel.android.app.adapters.guide.ExhibitorsAdapter;
import com.brivivel.android.app.adapters.guide.PlacesAdapter;
import com.brivivel.android.app.adapters.guide.SessionsAdapter;
import com.brivivel.android.app.adapters.guide.SpeakersAdapter;
import com.brivivel.android.app.adapters.guide.SponsorsAdapter;
import com.brivivel.android.app.annotations.BriefcaseEventId;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.base.SearchableFragment;
import com.brivivel.android.app.model.features.HasItems;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.guide.MapFeature;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.guide.list.AboutFeature;
import com.brivivel.android.app.model.features.guide.list.ExhibitorsFeature;
import com.brivivel.android.app.model.features.guide.list.SpeakersFeature;
import com.brivivel.android.app.model.features.guide.list.SponsorsFeature;
import com.brivivel.android.app.model.features.items.SearchableItem;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.utils.DataUtils;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.commonsware.cwac.merge.MergeAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class SearchFragment extends SearchableFragment implements Injectable {

    /**
     * Supplies the attendee snapshot that search turns into the final "People" section.
     */
    @Inject ReactiveDataFacade mReactiveDataFacade;
    /**
     * Passed to every adapter except the About and Tracks ones.
     */
    @BriefcaseEventId @Inject String mBriefcaseEventId;

    @InjectView(R.id.list) ListView mListView;

    @Override
    protected int getLayoutResource() {
        return R.layout.list;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // switchMap drops the running search when a newer query arrives, so a slow earlier search
        // cannot replace newer results. An empty query emits null, which setAdapter receives,
        // leaving the list with no adapter. The query is lowercased here because match lowercases
        // only the candidate strings: "Ann" becomes "ann", which is found in "anna smith".
        // observeOn moves the result to the main thread, since the search work runs on the
        // computation scheduler.
        Observable<MergeAdapter> obs = searchObs
                    .switchMap(query -> {
                        if (TextUtils.isEmpty(query)) {
                            return Observable.just(null);
                        }
                        else {
                            return search(query.toLowerCase());
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread());

        // The subscription lives until the view is destroyed. An error reaches userError and ends
        // this subscription under Rx rules, so later queries are not processed on this view.
        unsubscribeOnDestroyView(obs.subscribe(mListView::setAdapter,
                ex -> Utils.userError(getActivity(), ex, "Fail", "Fail")));
    }

    @Override
    public String getTitle(Context context) {
        return "Search";
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Expands the search action view each time the menu is prepared, so the search field is
        // open while this fragment shows.
        MenuItemCompat.expandActionView(menu.findItem(R.id.action_search));
    }

    /**
     * Trims the query but does not lowercase it, so callers pass it lowercased. Null or empty
     * fields are skipped, and one containing field is enough. Example: " ann " trims to "ann", and
     * searchBy of ["Anna Smith", null] matches through "anna smith". A query of only spaces passes
     * the isEmpty check in onViewCreated but trims to "", which every non-empty field contains.
     */
    public static boolean match(String query, SearchableItem item) {
        query = query.trim();
        for (String s: item.searchBy()) {
            if (!TextUtils.isEmpty(s) && s.toLowerCase().contains(query)) {
                return true;
            }
        }
        return false;
    }

    /**
     * feature supplies the section name and hasItems supplies the list, so the schedule can offer
     * sessions and tracks under its own name. A null list gives no section. Otherwise toList emits
     * exactly one pair even when nothing matches, and the merge step later drops the empty
     * adapter.
     */
    private static <I extends SearchableItem> Observable<Pair<String, BaseAdapter>> getAdaptersForFeature(
        Feature feature,
        HasItems<I> hasItems,
        Func1<List<I>, ImmutableListCustomViewAdapter> adapterFactory,
        String query,
        BaseActivity activity
    ) {
        final String name = feature.name;

        final List<I> items = hasItems.getItems();
        if (items == null) {
            return Observable.empty();
        }

        return Observable.from(items)
                .filter(s -> match(query, s))
                .toList()
                .map(adapterFactory)
                .map(adapter -> {
                    // Clicks that the adapter reports are routed to the same detail navigation as
                    // list-row clicks.
                    adapter.setOnItemClickListener(item -> handleObjectClick(item, activity));
                    return Pair.<String, BaseAdapter>create(name, adapter);
                });
    }

    /**
     * Emits one MergeAdapter, and only after both the feature and attendee sources complete,
     * because toList waits for the whole concatenation.
     */
    protected Observable<MergeAdapter> search(final String query) {

        // Captured once and shared by every adapter factory lambda in this search.
        final Context ctx = getBaseActivity();

        // houston features
        Observable<Pair<String, BaseAdapter>> houstonItems = getBaseActivity().getHoustonProvider()
                .getApplicationConfig()
                .first()
                .observeOn(Schedulers.computation())
                .flatMap(cfg -> {

                    // A null feature list is treated as empty, so the config alone yields no
                    // sections.
                    ArrayList<Feature> features;
                    if (cfg.data.features != null) {
                        features = new ArrayList<>(cfg.data.features);
                    } else {
                        features = new ArrayList<>();
                    }

                    // Sorting a copy leaves the config's own list in its order. The sorted order
                    // becomes the order of the sections on screen.
                    Collections.sort(features, new DataUtils.PriorityComparator());

                    // Only features that carry items can be searched. flatMap may interleave
                    // sections from different features, because each feature's source completes on
                    // its own.
                    return Observable.from(features)
                            .filter(f -> f instanceof HasItems)
                            .flatMap(f -> {
                                // Each listed feature is both the Feature and its own HasItems, so
                                // it is passed twice.
                                if (f instanceof SpeakersFeature) {
                                    SpeakersFeature speakers = (SpeakersFeature) f;
                                    return getAdaptersForFeature(
                                            speakers,
                                            speakers,
                                            list -> new SpeakersAdapter(ctx, list, getBaseActivity().getHelperRepository(), mBriefcaseEventId),
                                            query,
                                            getBaseActivity()
                                    );
                                }

                                else if (f instanceof SponsorsFeature) {
                                    SponsorsFeature sponsors = (SponsorsFeature) f;
                                    return getAdaptersForFeature(
                                            sponsors,
                                            sponsors,
                                            list -> new SponsorsAdapter(ctx, list, getBaseActivity().getHelperRepository(), mBriefcaseEventId),
                                            query,
                                            getBaseActivity()
                                    );
                                }

                                else if (f instanceof ExhibitorsFeature) {
                                    ExhibitorsFeature exhibitors = (ExhibitorsFeature) f;
                                    return getAdaptersForFeature(
                                            exhibitors,
                                            exhibitors,
                                            list -> new ExhibitorsAdapter(ctx, list, getBaseActivity().getHelperRepository(), mBriefcaseEventId),
                                            query,
                                            getBaseActivity()
                                    );
                                }

                                else if (f instanceof AboutFeature) {
                                    // The About adapter takes only the context and the list.
                                    AboutFeature about = (AboutFeature) f;
                                    return getAdaptersForFeature(
                                            about,
                                            about,
                                            list -> new AboutAdapter(ctx, list),
                                            query,
                                            getBaseActivity()
                                    );
                                }

                                else if (f instanceof MapFeature) {
                                    MapFeature map = (MapFeature) f;
                                    return getAdaptersForFeature(
                                            map,
                                            map,
                                            list -> new PlacesAdapter(ctx, list, getBaseActivity().getHelperRepository(), mBriefcaseEventId),
                                            query,
                                            getBaseActivity()
                                    );
                                }

                                else if (f instanceof ScheduleFeature) {

                                    ScheduleFeature schedule = (ScheduleFeature) f;

                                    // Sessions come from the schedule's bookmarkable items rather
                                    // than from a getItems of its own. Raw types and casts let
                                    // this lambda and the factory below fit the generic signature.
                                    HasItems sessionsHasItems = () -> schedule.getBookmarkableItems();

                                    Observable<Pair<String, BaseAdapter>> result = getAdaptersForFeature(
                                            schedule,
                                            sessionsHasItems,
                                            (Func1) list -> new SessionsAdapter(ctx, (List) list, mBriefcaseEventId, SessionsAdapter.Mode.SESSIONS_IN_SPEAKER, getBaseActivity().getHelperRepository()),
                                            query,
                                            getBaseActivity()
                                    );

                                    // A missing settings object or flag counts as false, so tracks
                                    // are searched only when multiTrack is set.
                                    Boolean isMultiTrack = Utils.nullSafe(() -> schedule.settings.multiTrack, false);
                                    if (isMultiTrack) {
                                        HasItems tracksHasItems = () -> schedule.tracks;
                                        // concatWith puts the tracks section directly after the
                                        // sessions section of the same schedule, both titled with
                                        // the schedule's name.
                                        result = result.concatWith(getAdaptersForFeature(
                                                schedule,
                                                tracksHasItems,
                                                (Func1) list -> new TracksAdapter(ctx, (List) list),
                                                query,
                                                getBaseActivity()
                                        ));
                                    }

                                    return result;
                                }

                                else {
                                    // Item-bearing features not listed above add no section.
                                    return Observable.empty();
                                }
                            })
                            .filter(RxUtils.notNull);
                });

        // bill attendee feature
        Observable<Pair<String, BaseAdapter>> socialItems = mReactiveDataFacade.getAttendeeAllUpdates()
                .first()
                .lift(RxUtils.flatten())
                .filter(a -> match(query, a))
                .toList()
                .map(attendees -> {
                    // first() takes one attendee snapshot, flatten emits its elements one by one,
                    // and matches collect into a single list, so this section is always emitted
                    // and always comes last.
                    AttendeeAdapter adapter = new AttendeeAdapter(getActivity(), attendees, getBaseActivity().getHelperRepository(), mBriefcaseEventId);
                    adapter.setOnItemClickListener(item -> handleObjectClick(item, getBaseActivity()));
                    return Pair.<String, BaseAdapter>create("People", adapter);
                });

        // concat houston and bill items
        // and fill MergeAdapter with obs.toList()
        return houstonItems.concatWith(socialItems)
                .toList()
                .map(items -> {
                    // A section with no rows is skipped entirely, so no title appears without
                    // results under it.
                    MergeAdapter mergeAdapter = new MergeAdapter();
                    for (Pair<String, BaseAdapter> section: items) {
                        if (!section.second.isEmpty()) {
                            mergeAdapter.addView(generateTitle(section.first));
                            mergeAdapter.addAdapter(section.second);
                        }
                    }
                    return mergeAdapter;
                });
    }

    @OnItemClick(R.id.list)
    protected void onItemClick(int position) {
        // Positions count the title views too, since the MergeAdapter holds them, so getItem
        // resolves the position across titles and sections.
        Object item = mListView.getAdapter().getItem(position);
        handleObjectClick(item, getBaseActivity());
    }

    private static void handleObjectClick(Object item, BaseActivity activity) {
        // When no detail fragment is found for the item, the click does nothing.
        BaseAppFragment fragment = Utils.getItemDetailsFragment(item);
        if (fragment != null) {
            activity.switchContent(fragment);
        }
    }
}
