/*
 * Binds the feature's about items into a list: copies them, sorts the copy by priority, wraps it
 * in an AboutAdapter and routes clicks to a detail screen. Filtering by search and the empty-text
 * view come from the parent class.
 */
package com.brivivel.android.app.fragments.guide;

import com.brivivel.android.app.adapters.guide.AboutAdapter;
import com.brivivel.android.app.fragments.base.SearchableFeatureFragment;
import com.brivivel.android.app.model.features.guide.list.AboutFeature;
import com.brivivel.android.app.model.features.items.AboutItem;
import com.brivivel.android.app.utils.DataUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The pages of an about feature in priority order, filtered by the search text.
 */
public class AboutListFragment extends SearchableFeatureFragment<AboutItem, AboutFeature> {

    @Override
    public void bindList(List<AboutItem> items, AboutFeature feature) {
        // Set before the adapter, so an empty result shows the parent's empty text instead of a
        // blank list.
        mListView.setEmptyView(mEmptyTextView);
        // Sorts a copy so that the caller's list keeps its order.
        List<AboutItem> aboutItems = new ArrayList<>(items);
        Collections.sort(aboutItems, new DataUtils.PriorityComparator());
        AboutAdapter adapter = new AboutAdapter(getActivity(), aboutItems);
        adapter.setOnItemClickListener(this::onAboutItemClick);
        mListView.setAdapter(adapter);
    }

    private void onAboutItemClick(AboutItem item) {
        // The view is reported for analytics before navigating, keyed by this feature, the item
        // type and its id.
        getBaseActivity().getKeenHelper().reportObjectDetails(featureId, item.type, item.id);
        getBaseActivity().switchContent(AboutDetailsFragment.newInstance(item.title, item.content));
    }
}
