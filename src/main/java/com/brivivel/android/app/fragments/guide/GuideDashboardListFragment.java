/*
 * Lists the app's features in priority order, with the same config-driven header styling as the
 * paged dashboard. Tapping a row asks LeftMenuFragment for that feature's fragment and switches
 * the activity's content to it. Both config subscriptions end when the view is destroyed.
 */
package com.brivivel.android.app.fragments.guide;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import butterknife.InjectView;
import butterknife.OnItemClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.FeaturesGuideListAdapter;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.base.BaseFragment;
import com.brivivel.android.app.fragments.slidingmenu.LeftMenuFragment;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.model.config.AppConfigDetails;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.utils.DataUtils;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.HeaderView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class GuideDashboardListFragment extends BaseAppFragment implements Injectable {

    @InjectView(R.id.list)
    ListView mListView;

    @InjectView(R.id.header_view)
    HeaderView mHeaderView;

    @Inject
    KeenHelper mKeenHelper;

    @Inject
    HoustonProvider mHoustonProvider;

    public static GuideDashboardListFragment newInstance() {
        return new GuideDashboardListFragment();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_guide_dashboard_list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Any exception from the cast or from styling hides the header instead of failing the
        // screen.
        unsubscribeOnDestroyView(mHoustonProvider.getApplicationConfig().subscribe(config -> {
            try {
                mHeaderView.setApperence(((AppConfigDetails) config.data).appearance);
                mHeaderView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                mHeaderView.setVisibility(View.GONE);
            }
        }));

        unsubscribeOnDestroyView(mHoustonProvider.getApplicationConfig().map(cfg -> {
            // Sorting a copy keeps the config's own list untouched, and a null feature list
            // becomes empty.
            List<Feature> features = cfg.data.features != null ? new ArrayList<>(cfg.data.features) : new ArrayList<Feature>();
            Collections.sort(features, new DataUtils.PriorityComparator());
            return features;
        }).subscribe(features -> {
            // A new adapter is built for each config emission and given the sorted features
            // through swap.
            FeaturesGuideListAdapter adapter = new FeaturesGuideListAdapter(getBaseActivity());
            adapter.swap(features);
            mListView.setAdapter(adapter);
        }));
    }

    @OnItemClick(R.id.list)
    protected void featureClick(int position) {
        // The tapped item is read from whichever adapter is currently set, and cast to Feature.
        final Feature feature = (Feature) mListView.getAdapter().getItem(position);
        // Any exception while building or opening the feature's fragment is printed and shown as
        // an alert. The empty-string concatenation turns a null message into the text "null".
        try {
            BaseFragment fragment = LeftMenuFragment.getFeatureFragment(mKeenHelper, feature, getBaseActivity());
            getBaseActivity().switchContent(fragment);
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showAlert(getActivity(), "" + e.getLocalizedMessage());
        }
    }
}
