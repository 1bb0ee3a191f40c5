/*
 * Shows the sessions of a schedule feature that belong to any of a chosen set of tracks, merged
 * over all days into one sticky-header list. newInstance stores the schedule id and the selected
 * track ids as arguments. On each main-thread emission of the combined config and briefcase
 * streams, onViewCreated picks the selected tracks and collects their sessions without duplicates.
 * It then sorts them and builds or refreshes the adapter. onPause saves the list state, which the
 * first adapter creation restores.
 */
package com.brivivel.android.app.fragments.schedule;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Pair;
import android.view.View;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.guide.SessionsAdapter;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.items.Day;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.model.features.items.Track;
import com.brivivel.android.app.utils.DataUtils;
import com.brivivel.android.app.utils.Injectable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ScheduleFilteredByTracksFragment extends BaseAppFragment implements Injectable{
    @InjectView(R.id.list)
    StickyListHeadersListView mListView;

    private static final String PARAM_SCHEDULE_ID = "ScheduleFilteredByTracksFragment.PARAM_SCHEDULE_ID";
    private static final String PARAM_SELECTED_TRACKS = "ScheduleFilteredByTracksFragment.PARAM_SELECTED_TRACKS";
    private Parcelable mState;

    public ScheduleFilteredByTracksFragment(){}

    public static ScheduleFilteredByTracksFragment newInstance(String scheduleID, ArrayList<String> selectedTracks){
        Bundle args = new Bundle();
        args.putString(PARAM_SCHEDULE_ID, scheduleID);
        args.putStringArrayList(PARAM_SELECTED_TRACKS, selectedTracks);
        ScheduleFilteredByTracksFragment scheduleFilteredByTracksFragment = new ScheduleFilteredByTracksFragment();
        scheduleFilteredByTracksFragment.setArguments(args);
        return scheduleFilteredByTracksFragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_day;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The schedule id is passed to getFeatureById, so it must be the id of a ScheduleFeature;
        // otherwise the cast below throws ClassCastException.
        String paramFeatureID = getArguments().getString(PARAM_SCHEDULE_ID);
        ArrayList<String> selectedTracks = getArguments().getStringArrayList(PARAM_SELECTED_TRACKS);


        Observable<Pair<AppStageConfig, List<String>>> appStageConfigObservable = Observable.combineLatest(
                getBaseActivity().getHoustonProvider().getApplicationConfig(), getBaseActivity().getBriefcaseHelper().getBriefcaseObservable(),
                (config, briefcase) -> Pair.create(config, (List<String>)briefcase));

        unsubscribeOnDestroyView(
                appStageConfigObservable.observeOn(AndroidSchedulers.mainThread()).subscribe(modelPair -> {
                    ScheduleFeature feature = (ScheduleFeature) modelPair.first.data.getFeatureById(paramFeatureID);

                    List<Track> tracks = new ArrayList<>();
                    // Tracks not in selectedTracks are dropped, and selected ids with no matching
                    // track in the feature are simply ignored.
                    for (Track t : feature.tracks){
                        if (selectedTracks.contains(t.id))
                            tracks.add(t);
                    }

                    // Title order only sets the order in which sessions are added. That order
                    // survives the later stable sorts only between sessions with the same start
                    // time and equal priority.
                    Collections.sort(tracks, (track, other) -> track.title.compareTo(other.title));

                    List<Session> sessions = new ArrayList<>();

                    // Loop order is day, then track, then session; a session matching two selected
                    // tracks is added once, under the first of them.
                    for (Day day : feature.days) {
                        for (Track t : tracks) {
                            for (Session session : day.sessions) {
                                // The contains check scans the list built so far, so a session
                                // matching several selected tracks is added only once.
                                if (session.track.contains(t.id) && !sessions.contains(session)){
                                    sessions.add(session);
                                }
                            }
                        }
                    }

                    // Both sorts are stable, so start time is the main key and priority the
                    // tie-break: for example, two 14:00 sessions stay in priority order, and both
                    // come after any 13:00 session.
                    Collections.sort(sessions, new DataUtils.PriorityComparator());
                    Collections.sort(sessions, (session, other) -> session.startTime.compareTo(other.startTime));

                    // An empty result still gets an adapter here; this code sets no separate empty
                    // view.
                    if (mListView.getAdapter() == null) {
                        SessionsAdapter adapter = new SessionsAdapter(getActivity(), sessions, getBaseActivity().getBriefcaseEventId(), SessionsAdapter.Mode.MY_SCHEDULE, getBaseActivity().getHelperRepository());
                        adapter.setOnItemClickListener(item -> getBaseActivity().switchContent(SessionFragment.newInstance(item.id)));
                        mListView.setAdapter(adapter);
                        if (mState != null) {
                            mListView.onRestoreInstanceState(mState);
                        }
                    } else {
                        // Later emissions reuse the adapter, swapping in the new list and
                        // recomputing section starts before notifying, rather than setting a new
                        // adapter.
                        SessionsAdapter adapter = (SessionsAdapter) mListView.getAdapter();
                        adapter.swap(sessions);
                        adapter.onBookmarksNeedInvalidate();
                        adapter.initializeFirstItemsInSections();
                        adapter.notifyDataSetChanged();
                    }
                }));
    }

    @Override
    public void onPause() {
        super.onPause();
        mState = mListView.onSaveInstanceState();
    }
}
