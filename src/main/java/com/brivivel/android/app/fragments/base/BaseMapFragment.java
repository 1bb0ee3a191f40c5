/*
 * Serves as the base for map screens that show one map feature from the application config. After
 * the view is created it looks up the feature named by the arguments, sets the action bar title,
 * calls onFeatureInitialized and then onFilterUpdated with either all groups or only those whose
 * ids were passed in. A passed-in group selection fixes the filter: the filter menu item and the
 * bottom navigation are hidden. Without it, the filter menu opens MapFiltersFragment with this
 * fragment as its target.
 */
package com.brivivel.android.app.fragments.base;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.guide.MapFiltersFragment;
import com.brivivel.android.app.model.features.guide.MapFeature;
import com.brivivel.android.app.model.features.items.Group;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.android.observables.AndroidObservable;

public abstract class BaseMapFragment extends BaseAppFragment {
    public static final String PARAM_FEATURE_ID = "MapFragment.PARAM_FEATURE_ID";
    public static final String PARAM_FEATURE_TITLE = "MapFragment.PARAM_FEATURE_TITLE";
    /**
     * Optional list of group ids; when present the selection is fixed and cannot be changed from
     * this screen.
     */
    public static final String PARAM_SELETECTED_GROUPS = "MapFragment.PARAM_SELETECTED_GROUPS";

    // Common UI
    @InjectView(R.id.bottom_navigation_container)
    View bottomNavigationContainer;

    /**
     * Stays null until the config lookup finds the feature; the filter menu checks for that.
     */
    protected MapFeature mMapFeature;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mMapFeature across configuration changes.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        unsubscribeOnDestroy(
                AndroidObservable.bindFragment(this, getBaseActivity().getHoustonProvider().getApplicationConfig())
                        .subscribe(appStageConfigResponse -> {
                            // A missing id yields null and the screen stays uninitialized; the
                            // cast assumes the feature with this id is a map feature.
                            MapFeature mapFeature = (MapFeature)appStageConfigResponse.data.getFeatureById(getArguments().getString(PARAM_FEATURE_ID));

                            if (mapFeature != null) {
                                mMapFeature = mapFeature;
                                if (getArguments().getStringArrayList(PARAM_SELETECTED_GROUPS) != null) {
                                    bottomNavigationContainer.setVisibility(View.GONE);
                                }
                                getBaseActivity().getSupportActionBar().setTitle(mapFeature.name);
                                getBaseActivity().getSupportActionBar().setSubtitle(null);
                                onFeatureInitialized();

                                ArrayList<String> selectedGroupIds = getArguments().getStringArrayList(PARAM_SELETECTED_GROUPS);
                                if (selectedGroupIds == null) {
                                    onFilterUpdated(Arrays.asList(mMapFeature.groups));
                                } else {
                                    // Example: feature groups A, B, C with ids "1", "2", "3" and
                                    // selected ids ["3", "1"] give [A, C], in feature order, not
                                    // argument order; ids not in the feature are ignored.
                                    List<Group> selectedGroups = new ArrayList<>();
                                    for (Group g : mMapFeature.groups) {
                                        if (selectedGroupIds.contains(g.id)) {
                                            selectedGroups.add(g);
                                        }
                                    }
                                    onFilterUpdated(selectedGroups);
                                }

                            }

                        })
        );
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.filter, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Shows the filter item only when no fixed selection was passed in.
        menu.findItem(R.id.menu_filter).setVisible(getArguments().getStringArrayList(PARAM_SELETECTED_GROUPS) == null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_filter:
                // Nothing to filter until the feature is found.
                if (mMapFeature == null) {
                    break;
                }
                MapFiltersFragment fragment = MapFiltersFragment.newInstance(
                        mMapFeature.id,
                        getArguments().getString(PARAM_FEATURE_TITLE),
                        getArguments().getStringArrayList(PARAM_SELETECTED_GROUPS),
                        isList()
                );
                // Lets MapFiltersFragment reach this fragment through getTargetFragment, with
                // request code 0.
                fragment.setTargetFragment(this, 0);
                getBaseActivity().switchContent(fragment);
                break;
        }
        // Every item, including the filter item after it is handled, is still passed to the
        // superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getTitle(Context context) {
        return getArguments().getString(PARAM_FEATURE_TITLE);
    }

    /**
     * Called once the feature is found, before the first onFilterUpdated.
     */
    protected abstract void onFeatureInitialized();

    /**
     * Receives the groups to display, in the feature's group order.
     */
    protected abstract void onFilterUpdated(List<Group> selectedGroups);

    /**
     * Passed to MapFiltersFragment to say whether this screen shows a list instead of a map.
     */
    protected abstract boolean isList();
}
