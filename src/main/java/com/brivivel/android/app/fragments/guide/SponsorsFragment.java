/*
 * Binds the searchable sponsor list for one sponsors feature. Non-empty items are grouped by
 * DataUtils.sortSponsors; a single manual group becomes one flat adapter, otherwise a MergeAdapter
 * stacks a title view before each group's adapter. Every sponsor click goes through
 * onSponsorClick, which reports the view and opens the details fragment.
 */
package com.brivivel.android.app.fragments.guide;

import android.widget.BaseAdapter;

import com.brivivel.android.app.adapters.guide.SponsorsAdapter;
import com.brivivel.android.app.fragments.base.SearchableFeatureFragment;
import com.brivivel.android.app.model.features.guide.list.SponsorsFeature;
import com.brivivel.android.app.model.features.items.Sponsor;
import com.brivivel.android.app.utils.DataUtils;
import com.commonsware.cwac.merge.MergeAdapter;

import java.util.ArrayList;
import java.util.List;

public class SponsorsFragment extends SearchableFeatureFragment<Sponsor, SponsorsFeature> {

	@Override
	public void bindList(List<Sponsor> items, SponsorsFeature sponsorsFeature) {
        // Set first so that an empty adapter, as in the else branch, shows the empty text instead
        // of a blank list.
        mListView.setEmptyView(mEmptyTextView);
        if (items != null && !items.isEmpty()) {
            DataUtils.SortedData<Sponsor> data = DataUtils.sortSponsors(items, sponsorsFeature);
            BaseAdapter adapter;
            // Only a lone group equal to MANUAL skips the headers; for example, groups Gold and
            // Silver instead give Gold title, Gold sponsors, Silver title, Silver sponsors in one
            // list.
            if (data.groups.size() == 1 && data.groups.get(0).equals(DataUtils.MANUAL)) {
                SponsorsAdapter sponsorsAdapter = new SponsorsAdapter(getActivity(),
                        data.data.get(data.groups.get(0)),
                        mHelperRepository,
                        mBriefcaseEventId);
                sponsorsAdapter.setOnItemClickListener(sponsor -> {
                    onSponsorClick(sponsor);
                });
                adapter = sponsorsAdapter;
            } else {
                // Top padding is removed only for the grouped layout, keeping left, right and
                // bottom.
                mListView.setPadding(mListView.getPaddingLeft(), 0, mListView.getPaddingRight(), mListView.getPaddingBottom());

                MergeAdapter mergeAdapter = new MergeAdapter();
                for (String title : data.groups) {
                    // The title is added as a disabled row, so tapping a header does nothing.
                    mergeAdapter.addView(generateTitle(title), false);

                    SponsorsAdapter sponsorsAdapter = new SponsorsAdapter(getActivity(),
                            data.data.get(title),
                            mHelperRepository,
                            mBriefcaseEventId);
                    sponsorsAdapter.setOnItemClickListener(sponsor -> {
                        onSponsorClick(sponsor);
                    });
                    mergeAdapter.addAdapter(sponsorsAdapter);
                }
                adapter = mergeAdapter;
            }
            mListView.setAdapter(adapter);

        } else {
            SponsorsAdapter sponsorsAdapter = new SponsorsAdapter(getActivity(),
                    new ArrayList<>(),
                    mHelperRepository,
                    mBriefcaseEventId);
            sponsorsAdapter.setOnItemClickListener(sponsor -> {
                onSponsorClick(sponsor);
            });
            mListView.setAdapter(sponsorsAdapter);
        }
	}

    private void onSponsorClick(Sponsor sponsor) {
        // The click is reported with the feature id, sponsor type and id before switching to the
        // details screen.
        getBaseActivity().getKeenHelper().reportObjectDetails(featureId, sponsor.type, sponsor.id);
        getBaseActivity().switchContent(SponsorDetailsFragment.newInstance(sponsor.id));
    }
}
