/*
 * Pages a schedule feature by day, with the user's own schedule as the last page. Each config
 * updates mFeature and refreshes the options menu, but the days adapter is built from the first
 * matching config only. The Tracks menu item appears only when the schedule has tracks and its
 * settings mark it multi-track; choosing a track opens ScheduleFilteredByTracksFragment for that
 * single track.
 */
package com.brivivel.android.app.fragments.schedule;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.TracksAdapter;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.items.Day;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.NonSwipeableViewPager;
import com.brivivel.android.app.widget.PagerNavigator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A schedule feature: one page per day, then the user's own schedule; in a multi-track schedule
 * the Tracks item picks a track whose sessions are shown across all days.
 */
public class ScheduleRootFragment extends BaseAppFragment {

    private static final String PARAM_FEATURE_ID = "ScheduleRootFragment.PARAM_FEATURE_ID";
    private static final String PARAM_FEATURE_NAME = "ScheduleRootFragment.PARAM_FEATURE_NAME";

    @InjectView(R.id.pager_navigator)
    PagerNavigator mPagerNavigator;

    @InjectView(R.id.pager)
    NonSwipeableViewPager mPager;

    /**
     * Null until a config holds a schedule feature with this id; both the menu check and the track
     * picker read it.
     */
    private ScheduleFeature mFeature;

    public static ScheduleRootFragment newInstance(Feature feature) {
        Bundle args = new Bundle();
        args.putString(PARAM_FEATURE_ID, feature.id);
        args.putString(PARAM_FEATURE_NAME, feature.name);
        ScheduleRootFragment fragment = new ScheduleRootFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_schedule_root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the fragment's menu callbacks are never called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String featureId = getArguments().getString(PARAM_FEATURE_ID);
        unsubscribeOnDestroyView(getBaseActivity().getHoustonProvider().getApplicationConfig()
                .subscribe(config -> {
                    Feature feature = config.data.getFeatureById(featureId);
                    if (feature instanceof ScheduleFeature) {
                        mFeature = (ScheduleFeature) feature;
                        // Prepares the menu again so the Tracks item reflects the new feature.
                        getBaseActivity().supportInvalidateOptionsMenu();
                        // The days are paged once per view; the pages follow later configs
                        // themselves.
                        if (mPager.getAdapter() == null) {
                            // The day ids and titles are copied when the adapter is built, so days
                            // added in later configs do not appear as pages while this view lives.
                            mPager.setAdapter(new DaysAdapter(getChildFragmentManager(), featureId, mFeature.days));
                            mPagerNavigator.updaterUpdateed();
                        }
                    }
                }));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_schedule_root, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Needs a non-empty track list and the settings flag, which is read through Utils.nullSafe
        // with false as the fallback value.
        boolean multiTrack = mFeature != null && mFeature.tracks != null && !mFeature.tracks.isEmpty()
                && Utils.nullSafe(() -> mFeature.settings.multiTrack, false);
        menu.findItem(R.id.action_tracks).setVisible(multiTrack);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_tracks) {
            showTrackPicker();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showTrackPicker() {
        // The id is captured now, so the click handler does not read mFeature again later.
        final String featureId = mFeature.id;
        final TracksAdapter tracksAdapter = new TracksAdapter(getActivity(), mFeature.tracks);
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.schedule_tracks)
                .setAdapter(tracksAdapter, (dialog, which) -> getBaseActivity().switchContent(
                        ScheduleFilteredByTracksFragment.newInstance(featureId,
                                new ArrayList<>(Collections.singletonList(tracksAdapter.getItem(which).id)))))
                .show();
    }

    @Override
    public String getTitle(Context context) {
        return getArguments().getString(PARAM_FEATURE_NAME);
    }

    /**
     * A page per day, titled by the day's title or else its date, and the user's schedule last.
     */
    private class DaysAdapter extends FragmentPagerAdapter {

        private final String mFeatureId;
        /**
         * Day ids and titles are parallel lists, but the titles list has one extra entry for the
         * user's schedule.
         */
        private final List<String> mDayIds = new ArrayList<>();
        private final List<String> mTitles = new ArrayList<>();

        DaysAdapter(FragmentManager fragmentManager, String featureId, List<Day> days) {
            super(fragmentManager);
            mFeatureId = featureId;
            if (days != null) {
                for (Day day : days) {
                    mDayIds.add(day.id);
                    // The index passed is the day's position, since the titles list so far holds
                    // one title per earlier day.
                    mTitles.add(getDayTitle(day, mTitles.size()));
                }
            }
            // Added after the days, so the user's schedule is always the last page.
            mTitles.add(getString(R.string.schedule_my_schedule));
        }

        private String getDayTitle(Day day, int index) {
            if (!TextUtils.isEmpty(day.title)) {
                return day.title;
            }
            // Falls back to the first session's start time when the day has no date; with neither,
            // the third day reads "Day 3".
            Date date = day.date != null ? day.date
                    : Utils.nullSafe(() -> day.sessions.get(0).startTime);
            return date == null ? "Day " + (index + 1)
                    : DateUtils.formatDateTime(getActivity(), date.getTime(), DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_UTC);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions past the last day go to the user's schedule; with 3 days there are 4
            // pages, and position 3 is MyScheduleFragment.
            return position < mDayIds.size()
                    ? DayFragment.newInstance(mFeatureId, mDayIds.get(position))
                    : MyScheduleFragment.newInstance(mFeatureId);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitles.get(position);
        }

        @Override
        public int getCount() {
            // The count uses the titles list, so a schedule with no days still has one page, the
            // user's schedule.
            return mTitles.size();
        }
    }
}
