/*
 * Lists every session, across all days of a schedule feature, that the briefcase helper reports as
 * in my schedule, or shows an empty view with a long-press hint when there are none. onViewCreated
 * subscribes to the combined config and briefcase streams. Each main-thread emission gathers the
 * matching sessions, sorts them, and fills the sticky-header list. It creates the adapter on the
 * first non-empty result and swaps items into it afterwards. onPause keeps the list state in
 * mState for the next adapter creation.
 */
package com.brivivel.android.app.fragments.schedule;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.guide.SessionsAdapter;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.items.Day;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.persistance.BriefcaseHelper;
import com.brivivel.android.app.utils.DataUtils;
import com.brivivel.android.app.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import timber.log.Timber;

public class MyScheduleFragment extends BaseAppFragment {
    @InjectView(R.id.list)
    StickyListHeadersListView mListView;
    @InjectView(R.id.empty)
    View mEmpty;
    @InjectView(R.id.long_press_to_bookmark)
    TextView longPressToBookmark;

    private static final String PARAM_FEATURE_ID = "MyScheduleFragment.PARAM_FEATURE_ID";

    /**
     * This is the list state saved in onPause. It lives on the fragment rather than the view, so
     * it is applied only when an adapter is first created on a later view.
     */
    private Parcelable mState;

    /**
     * There is no explicit constructor; the default one serves framework recreation, and the
     * feature id stays in the arguments.
     */
    public static MyScheduleFragment newInstance(String featureID) {
        MyScheduleFragment myScheduleFragment = new MyScheduleFragment();
        myScheduleFragment.setArguments(Utils.fromStringPair(PARAM_FEATURE_ID, featureID));
        return myScheduleFragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_my_schedule;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("onCreate()");
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The string resource holds HTML markup, which Html.fromHtml turns into styled text.
        longPressToBookmark.setText(Html.fromHtml(getString(R.string.long_press_to_save_sessions)));

        String featureID = getArguments().getString(PARAM_FEATURE_ID);

        Observable<Pair<AppStageConfig, List<String>>> appStageConfigObservable = Observable.combineLatest(
                getBaseActivity().getHoustonProvider().getApplicationConfig(), getBaseActivity().getBriefcaseHelper().getBriefcaseObservable(),
                (config, briefcase) -> Pair.create(config, (List<String>)briefcase));

        // Each briefcase change re-emits, so adding or removing a session from the schedule
        // refreshes this list without the config changing.
        unsubscribeOnDestroyView(appStageConfigObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribe(modelPair -> {
                    ScheduleFeature feature = (ScheduleFeature) modelPair.first.data.getFeatureById(featureID);

                    // Membership is decided by asking the helper at emission time; the briefcase
                    // list in the pair is never read.
                    BriefcaseHelper briefcaseHelper = getBaseActivity().getBriefcaseHelper();

                    List<Session> sessions = new ArrayList<>();

                    for (Day day : feature.days) {
                        for (Session session : day.sessions) {
                            if (briefcaseHelper.isInMySchedule(session)) {
                                sessions.add(session);
                            }
                        }
                    }

                    // With no matches only the visibility flips: an existing adapter keeps its
                    // previous items while hidden, and no adapter is created until a non-empty
                    // result arrives.
                    if (sessions.isEmpty()) {
                        mListView.setVisibility(View.GONE);
                        mEmpty.setVisibility(View.VISIBLE);
                    } else {
                        mListView.setVisibility(View.VISIBLE);
                        mEmpty.setVisibility(View.GONE);

                        // Both sorts are stable: start time decides the order, priority only
                        // breaks ties, as in DayFragment.
                        Collections.sort(sessions, new DataUtils.PriorityComparator());
                        Collections.sort(sessions, (session, other) -> session.startTime.compareTo(other.startTime));

                        if (mListView.getAdapter() == null) {
                            SessionsAdapter adapter = new SessionsAdapter(getActivity(), sessions, getBaseActivity().getBriefcaseEventId(), SessionsAdapter.Mode.MY_SCHEDULE, getBaseActivity().getHelperRepository());
                            adapter.setOnItemClickListener(item -> getBaseActivity().switchContent(SessionFragment.newInstance(item.id)));
                            mListView.setAdapter(adapter);
                            if (mState != null) {
                                mListView.onRestoreInstanceState(mState);
                            }
                        } else {
                            // The swap is followed by recomputing the section starts and a
                            // data-set-changed notice, so the headers and rows match the new list.
                            SessionsAdapter adapter = (SessionsAdapter) mListView.getAdapter();
                            adapter.swap(sessions);
                            adapter.onBookmarksNeedInvalidate();
                            adapter.initializeFirstItemsInSections();
                            adapter.notifyDataSetChanged();
                        }
                    }
                }));
    }

    @Override
    public void onPause() {
        super.onPause();
        mState = mListView.onSaveInstanceState();
    }
}
