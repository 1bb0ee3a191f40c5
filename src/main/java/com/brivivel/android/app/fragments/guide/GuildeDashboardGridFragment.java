/*
 * Shows one page of up to nine features from the application config in a grid and opens the
 * fragment of the tapped feature. newInstance stores the starting index. On each config emission
 * the features are sorted with DataUtils.PriorityComparator and cut to the nine-item window
 * starting there. A tap builds the feature's fragment through LeftMenuFragment, marks it as opened
 * from the guide and switches to it, turning any exception into an alert.
 */
package com.brivivel.android.app.fragments.guide;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import butterknife.InjectView;
import butterknife.OnItemClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.FeaturesGridAdapter;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.base.BaseFragment;
import com.brivivel.android.app.fragments.slidingmenu.LeftMenuFragment;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.utils.DataUtils;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class GuildeDashboardGridFragment extends BaseAppFragment implements Injectable {

    private final static String PARAM_START_FROM = "GuildeDashboardGridFragment.PARAM_START_FROM";

    /**
     * startFrom is an index into the priority-sorted features; for example, 9 starts the grid at
     * the tenth feature.
     */
    public static GuildeDashboardGridFragment newInstance(int startFrom) {
        Bundle args = new Bundle();
        args.putInt(PARAM_START_FROM, startFrom);
        GuildeDashboardGridFragment fragment = new GuildeDashboardGridFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @InjectView(R.id.grid_view)
    GridView mGridView;

    @Inject
    HoustonProvider mHoustonProvider;

    @Inject
    KeenHelper mKeenHelper;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_guide_dashboard_grid;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        unsubscribeOnDestroyView(mHoustonProvider.getApplicationConfig().subscribe(stageConfig -> {
            int startFrom = getArguments().getInt(PARAM_START_FROM);

            // Copied so sorting does not reorder the config's own list. No features give an empty
            // grid.
            List<Feature> featuresToShow = stageConfig.data.features != null ? new ArrayList<>(stageConfig.data.features) : new ArrayList<>();

            Collections.sort(
                    featuresToShow,
                    new DataUtils.PriorityComparator()
            );


            // Takes at most nine items from startFrom: with 12 features and startFrom 9 the range
            // is 9 to 12, three cells. startFrom must not exceed the number of features, or
            // subList throws.
            featuresToShow = featuresToShow.subList(
                    startFrom, Math.min(featuresToShow.size(), startFrom + 9)
            );

            FeaturesGridAdapter gridAdapter = new FeaturesGridAdapter(getBaseActivity());
            gridAdapter.swap(featuresToShow);

            mGridView.setAdapter(gridAdapter);
        }));
    }

    @OnItemClick(R.id.grid_view)
    public void onItemClick(int pos) {
        Feature feature = (Feature) mGridView.getAdapter().getItem(pos);
        try {

            BaseFragment fragment = LeftMenuFragment.getFeatureFragment(
                    mKeenHelper,
                    feature,
                    getBaseActivity()
            );

            // The feature fragment must already carry an argument bundle; the inherited
            // PARAM_IS_LAUNCHED_FROM_GUIDE flag is added to it before switching.
            Bundle args = fragment.getArguments();
            args.putBoolean(PARAM_IS_LAUNCHED_FROM_GUIDE, true);
            fragment.setArguments(args);
            getBaseActivity().switchContent(fragment);
        } catch (Exception e) {
            e.printStackTrace();
            // Prefixing an empty string turns a null message into the text "null" instead of
            // passing null to the alert.
            Utils.showAlert(getActivity(), "" + e.getLocalizedMessage());
        }
    }

}
