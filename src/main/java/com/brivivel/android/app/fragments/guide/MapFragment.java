/*
 * Shows the places of a map feature as one list, grouped under a title per group. The base class
 * supplies the feature and calls onFilterUpdated with the groups to show. Each call builds a fresh
 * merged adapter, and the ids chosen on the filter screen narrow those groups further. The filter
 * button opens MapFiltersFragment with this fragment as its target, and onActivityResult keeps the
 * returned ids for the next rebuild.
 */
package com.brivivel.android.app.fragments.guide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.guide.PlacesAdapter;
import com.brivivel.android.app.fragments.base.BaseMapFragment;
import com.brivivel.android.app.model.features.items.Group;
import com.brivivel.android.app.model.features.items.Place;
import com.brivivel.android.app.utils.DataUtils;
import com.commonsware.cwac.merge.MergeAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A map feature as a list: the places of the shown groups, under a title per group. The filter
 * screen's choice narrows the groups shown.
 */
public class MapFragment extends BaseMapFragment {

    @InjectView(R.id.list)
    ListView mListView;

    @InjectView(R.id.empty_text)
    TextView mEmptyTextView;

    /**
     * The group ids chosen on the filter screen; null while nothing was chosen.
     */
    ArrayList<String> mChosenGroupIds;

    /**
     * The two argument keys are the base class's, so it reads the feature id and title from them.
     */
    public static MapFragment newInstance(String id, String title) {
        Bundle args = new Bundle();
        args.putString(PARAM_FEATURE_ID, id);
        args.putString(PARAM_FEATURE_TITLE, title);
        MapFragment fragment = new MapFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_map;
    }

    @Override
    protected void onFeatureInitialized() {
        // The empty text appears whenever the merged adapter has no rows, for example when no
        // shown group has any places.
        mListView.setEmptyView(mEmptyTextView);
    }

    @Override
    protected void onFilterUpdated(List<Group> selectedGroups) {
        MergeAdapter adapter = new MergeAdapter();
        for (Group group : selectedGroups) {
            // A null id list lets every selected group through; otherwise only chosen ids pass, so
            // choosing ["a"] with groups a and b shows only a.
            if (mChosenGroupIds != null && !mChosenGroupIds.contains(group.id)) {
                continue;
            }
            List<Place> places = new ArrayList<>();
            // A feature without places gives every group an empty list, so no titles are added at
            // all.
            if (mMapFeature.places != null) {
                for (Place place : mMapFeature.places) {
                    // TextUtils.equals tolerates a null group on a place, which then matches no
                    // group.
                    if (TextUtils.equals(place.group, group.id)) {
                        places.add(place);
                    }
                }
            }
            // Groups with no places are skipped entirely, so no title stands over an empty
            // section.
            if (!places.isEmpty()) {
                Collections.sort(places, new DataUtils.PriorityComparator());
                // The false marks the title row as not enabled, so it cannot be clicked or
                // selected.
                adapter.addView(generateTitle(group.name), false);
                PlacesAdapter placesAdapter = new PlacesAdapter(getActivity(), places,
                        getBaseActivity().getHelperRepository(), getBaseActivity().getBriefcaseEventId());
                placesAdapter.setOnItemClickListener(this::onPlaceClick);
                adapter.addAdapter(placesAdapter);
            }
        }
        mListView.setAdapter(adapter);
    }

    private void onPlaceClick(Place place) {
        // Places without a description ignore the click instead of opening an empty details page.
        if (!TextUtils.isEmpty(place.description)) {
            getBaseActivity().switchContent(AboutDetailsFragment.newInstance(place.name, place.description));
        }
    }

    @Override
    protected boolean isList() {
        return true;
    }

    @OnClick(R.id.map_filter_button)
    void onFilterClick() {
        // Before the feature has loaded, the button does nothing.
        if (mMapFeature != null) {
            MapFiltersFragment fragment = MapFiltersFragment.newInstance(mMapFeature.id,
                    getArguments().getString(PARAM_FEATURE_TITLE), mChosenGroupIds, isList());
            // Makes this fragment the target with request code 0, which onActivityResult below
            // does not check.
            fragment.setTargetFragment(this, 0);
            getBaseActivity().switchContent(fragment);
        }
    }

    /**
     * The filter screen's choice; the list shows it when its view is made again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && data != null) {
            // A result without the extra returns null here, which clears the narrowing so that all
            // selected groups show again.
            mChosenGroupIds = data.getStringArrayListExtra(MapFiltersFragment.EXTRA_GROUP_IDS);
        }
    }
}
