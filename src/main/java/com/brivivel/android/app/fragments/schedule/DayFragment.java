/*
 * Shows one day's sessions of a schedule feature in a sticky-header list, and a tap opens that
 * session's detail. newInstance stores the feature and day ids as arguments. On each emission of
 * the combined config and briefcase streams, onViewCreated looks up the day, sorts its sessions,
 * and either builds the adapter or swaps the new items into it. onPause saves the list state in
 * mState, and the next adapter creation restores it.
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
import com.brivivel.android.app.utils.DataUtils;

import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class DayFragment extends BaseAppFragment {
    @InjectView(R.id.list)
    StickyListHeadersListView mListView;

    private static final String PARAM_FEATURE_ID = "ScheduleRootFragment.PARAM_FEATURE_ID";
    private static final String PARAM_DAY_ID = "ScheduleRootFragment.PARAM_DAY_ID";
    private Parcelable mState;

    /**
     * Fragments are recreated through a public no-argument constructor, so the ids travel in the
     * arguments Bundle from newInstance rather than as constructor parameters.
     */
    public DayFragment(){}

    public static DayFragment newInstance(String featureID, String dayID){
        Bundle args = new Bundle();
        args.putString(PARAM_FEATURE_ID, featureID);
        args.putString(PARAM_DAY_ID, dayID);
        DayFragment dayFragment = new DayFragment();
        dayFragment.setArguments(args);
        return dayFragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_day;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String paramFeatureID = getArguments().getString(PARAM_FEATURE_ID);
        String paramDayID = getArguments().getString(PARAM_DAY_ID);

        // combineLatest emits once both sources have emitted, then again whenever either one
        // changes; only the config half is read below, so the briefcase stream's job is to re-run
        // the block when it changes.
        Observable<Pair<AppStageConfig, List<String>>> appStageConfigObservable = Observable.combineLatest(
                getBaseActivity().getHoustonProvider().getApplicationConfig(), getBaseActivity().getBriefcaseHelper().getBriefcaseObservable(),
                (config, briefcase) -> Pair.create(config, (List<String>)briefcase));

        // The block touches mListView and the adapter, so it is observed on the main thread and
        // its subscription is handed to unsubscribeOnDestroyView.
        unsubscribeOnDestroyView(
                appStageConfigObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribe(modelPair -> {
                    ScheduleFeature feature = (ScheduleFeature) modelPair.first.data.getFeatureById(paramFeatureID);

                    // paramDayID must name a day of this feature; if ids repeat, the last match
                    // wins.
                    Day selectedDay = null;
                    for (Day day : feature.days) {
                        if (day.id.equals(paramDayID))
                            selectedDay = day;
                    }

                    List<Session> items = selectedDay.getItems();

                    // Collections.sort is stable, so sorting by priority first and start time
                    // second makes start time the main key and priority the tie-break: a 9:00
                    // session precedes every 10:00 one, while two 10:00 sessions keep their
                    // priority order.
                    Collections.sort(items, new DataUtils.PriorityComparator());
                    Collections.sort(items, (session, other) -> session.startTime.compareTo(other.startTime));

                    // The first emission builds the adapter and applies any list state saved in
                    // onPause; later emissions reuse that adapter instead of setting a new one.
                    if (mListView.getAdapter() == null) {
                        SessionsAdapter adapter = new SessionsAdapter(getActivity(), items, getBaseActivity().getBriefcaseEventId(), SessionsAdapter.Mode.SCHEDULE_FEATURE, getBaseActivity().getHelperRepository());
                        adapter.setOnItemClickListener(item -> getBaseActivity().switchContent(SessionFragment.newInstance(item.id)));
                        mListView.setAdapter(adapter);
                        if (mState != null) {
                            mListView.onRestoreInstanceState(mState);
                        }
                    } else {
                        SessionsAdapter adapter = (SessionsAdapter)mListView.getAdapter();
                        adapter.swap(items);
                        adapter.onBookmarksNeedInvalidate();
                    }
        }));
    }

    @Override
    public void onPause() {
        super.onPause();
        mState = mListView.onSaveInstanceState();
    }
}
