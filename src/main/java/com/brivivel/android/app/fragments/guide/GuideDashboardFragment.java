/*
 * Builds a paged dashboard of the app's features from two separate subscriptions to the
 * application config. One styles the header from the config's appearance and hides the header if
 * that fails. The other copies the feature list, sorts it by priority and feeds it to a
 * PagerDashboardAdapter. The resulting page count decides whether the circle indicator shows. Both
 * subscriptions end when the view is destroyed.
 */
package com.brivivel.android.app.fragments.guide;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.pager.PagerDashboardAdapter;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.config.AppConfigDetails;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.utils.DataUtils;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.widget.HeaderView;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class GuideDashboardFragment extends BaseAppFragment implements Injectable {

    @InjectView(R.id.view_pager)
    ViewPager mViewPager;

    @InjectView(R.id.pager_indicator)
    CirclePageIndicator mCirclePageIndicator;

    @InjectView(R.id.header_view)
    HeaderView mHeaderView;

    @Inject
    HoustonProvider mHoustonProvider;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_guide_dashboard;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        unsubscribeOnDestroyView(mHoustonProvider.getApplicationConfig().subscribe(config -> {
            // The cast to AppConfigDetails or the header styling can throw. Any exception hides
            // the header instead of breaking the screen.
            try {
                mHeaderView.setApperence(((AppConfigDetails) config.data).appearance);
                mHeaderView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                mHeaderView.setVisibility(View.GONE);
            }
        }));

        unsubscribeOnDestroyView(mHoustonProvider
                .getApplicationConfig()
                .map(config -> {
                    // Sorting a copy leaves the config's own list in its order. A null list
                    // becomes an empty one.
                    List<Feature> features = config.data.features != null ? new ArrayList<>(config.data.features) : new ArrayList<>();
                    Collections.sort(features, new DataUtils.PriorityComparator());
                    return features;
                })
                .subscribe(features -> {
                    PagerDashboardAdapter adapter = new PagerDashboardAdapter(getChildFragmentManager(), features);

                    mViewPager.setAdapter(adapter);

                    // Exactly one page hides the indicator. Any other count, zero included, takes
                    // the other branch, which shows the indicator and attaches it to the pager.
                    if (mViewPager.getAdapter().getCount() == 1) {
                        mCirclePageIndicator.setVisibility(View.GONE);
                    } else {
                        mCirclePageIndicator.setVisibility(View.VISIBLE);
                        mCirclePageIndicator.setViewPager(mViewPager);

                        final float density = getResources().getDisplayMetrics().density;

                        //Set circle indicator style
                        mCirclePageIndicator.setBackgroundColor(Color.TRANSPARENT);
                        // The radius is 5 dp converted to pixels. For example, density 2.0 gives
                        // 10 px.
                        mCirclePageIndicator.setRadius(5 * density);
                        // These are opaque ARGB greys: the darker one fills the current page dot
                        // and the lighter one the others. There is no outline stroke.
                        mCirclePageIndicator.setFillColor(0xFF8C8C8C);
                        mCirclePageIndicator.setPageColor(0xFFCCCCCC);
                        mCirclePageIndicator.setStrokeWidth(0);
                    }
                }));
    }
}
