/*
 * Splits the guide's feature list into dashboard pages of nine and creates a grid fragment for
 * each page, passing only the index of that page's first feature.
 */
package com.brivivel.android.app.adapters.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.brivivel.android.app.fragments.guide.GuildeDashboardGridFragment;
import com.brivivel.android.app.model.features.base.Feature;

import java.util.List;

/**
 * Pages of the guide dashboard, nine features a page; each page reads its features itself.
 */
public class PagerDashboardAdapter extends FragmentPagerAdapter {

    private static final int FEATURES_PER_PAGE = 9;

    private final int mCount;

    public PagerDashboardAdapter(FragmentManager fragmentManager, List<Feature> features) {
        super(fragmentManager);
        // Rounds up: 9 features give 1 page, 10 give (10+8)/9 = 2, and none give 0. The count is
        // fixed at construction, so a changed list needs a new adapter.
        mCount = (features.size() + FEATURES_PER_PAGE - 1) / FEATURES_PER_PAGE;
    }

    @Override
    public Fragment getItem(int page) {
        // Page 0 starts at feature 0, page 1 at feature 9.
        return GuildeDashboardGridFragment.newInstance(page * FEATURES_PER_PAGE);
    }

    @Override
    public int getCount() {
        return mCount;
    }
}
