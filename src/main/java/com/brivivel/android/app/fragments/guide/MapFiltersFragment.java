/*
 * A checklist of a map feature's groups, filled once the application config has loaded. The
 * initial checks come from the arguments, or else from the target MapFragment, or all groups are
 * checked. Show gathers the checked group ids, requires at least one, calls the target's
 * onActivityResult directly and closes this screen. The caller must set a target fragment with a
 * request code for the result to arrive anywhere.
 */
package com.brivivel.android.app.fragments.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.guide.MapFeature;
import com.brivivel.android.app.model.features.items.Group;
import com.brivivel.android.app.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The groups of a map to check; Show hands the checked group ids to the map (the target
 * fragment) as an activity result with {@link #EXTRA_GROUP_IDS} and goes back to it.
 */
public class MapFiltersFragment extends BaseAppFragment {

    /**
     * Result key: an ArrayList of group ids, in the map's group order.
     */
    public static final String EXTRA_GROUP_IDS = "MapFiltersFragment.EXTRA_GROUP_IDS";

    private static final String PARAM_FEATURE_ID = "MapFiltersFragment.PARAM_FEATURE_ID";
    private static final String PARAM_TITLE = "MapFiltersFragment.PARAM_TITLE";
    private static final String PARAM_GROUP_IDS = "MapFiltersFragment.PARAM_GROUP_IDS";

    @InjectView(R.id.list)
    ListView mListView;

    /**
     * Starts empty, so a Show click before the config arrives collects no ids and only shows the
     * alert.
     */
    private List<Group> mGroups = Collections.emptyList();

    /**
     * @param groupIds the groups checked at first; null checks those the map shows
     * @param isList   whether the map shows its places as a list; the choice goes back to that
     *                 map, which keeps its form
     */
    public static MapFiltersFragment newInstance(String id, String title, ArrayList<String> groupIds, boolean isList) {
        Bundle args = new Bundle();
        args.putString(PARAM_FEATURE_ID, id);
        args.putString(PARAM_TITLE, title);
        args.putStringArrayList(PARAM_GROUP_IDS, groupIds);
        MapFiltersFragment fragment = new MapFiltersFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_map_filters;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String featureId = getArguments().getString(PARAM_FEATURE_ID);
        // Tied to the view, so a config that arrives after the view is gone is never delivered to
        // dead views.
        unsubscribeOnDestroyView(getBaseActivity().getHoustonProvider().getApplicationConfig()
                .subscribe(config -> {
                    Feature feature = config.data.getFeatureById(featureId);
                    // The config stream may emit more than once; only the first matching emission
                    // builds the list, so later ones do not reset the user's checks.
                    if (feature instanceof MapFeature && mListView.getAdapter() == null) {
                        showGroups((MapFeature) feature);
                    }
                }));
    }

    private void showGroups(MapFeature feature) {
        // A feature without groups gives an empty list, and Show will then always refuse.
        mGroups = feature.groups == null ? Collections.<Group>emptyList() : Arrays.asList(feature.groups);
        List<String> names = new ArrayList<>();
        for (Group group : mGroups) {
            names.add(group.name);
        }
        mListView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice, names));

        // Order of precedence: explicit ids, then the target map's current choice, then all
        // checked. Example: groups g1, g2, g3 with ids [g2] check only g2; with no ids and no map,
        // all three are checked.
        ArrayList<String> checkedIds = getArguments().getStringArrayList(PARAM_GROUP_IDS);
        Fragment target = getTargetFragment();
        // Reads the field straight from the MapFragment and does not copy it.
        if (checkedIds == null && target instanceof MapFragment) {
            checkedIds = ((MapFragment) target).mChosenGroupIds;
        }
        for (int i = 0; i < mGroups.size(); i++) {
            mListView.setItemChecked(i, checkedIds == null || checkedIds.contains(mGroups.get(i).id));
        }
    }

    @OnClick(R.id.map_filters_show_button)
    void onShowClick() {
        ArrayList<String> groupIds = new ArrayList<>();
        // Positions match mGroups indices because the adapter was built from mGroups in order; the
        // null guard covers a list whose choice mode does not record checked items.
        SparseBooleanArray checked = mListView.getCheckedItemPositions();
        for (int i = 0; i < mGroups.size(); i++) {
            if (checked != null && checked.get(i)) {
                groupIds.add(mGroups.get(i).id);
            }
        }
        // An empty choice is refused with an alert and the screen stays open.
        if (groupIds.isEmpty()) {
            Utils.showAlert(getActivity(), getString(R.string.map_filters_select_group));
            return;
        }
        Fragment target = getTargetFragment();
        if (target != null) {
            // The result goes straight to the target's onActivityResult with its own request code;
            // no activity is involved.
            target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,
                    new Intent().putStringArrayListExtra(EXTRA_GROUP_IDS, groupIds));
        }
        // Closes even when there is no target, so the result is then lost while the screen still
        // goes away.
        closeFragment();
    }

    @Override
    public String getTitle(Context context) {
        // The title given by the caller is used both as the action bar title and as this screen's
        // only header.
        return getArguments().getString(PARAM_TITLE);
    }
}
