/*
 * Binds a list of exhibitors and their feature to a ListView, choosing between one flat adapter
 * and a sectioned one. Tapping any row records the view through the Keen helper, then opens
 * ExhibitorDetailsFragment for that exhibitor's id.
 */
package com.brivivel.android.app.fragments.guide;

import android.widget.BaseAdapter;
import android.widget.ListView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.guide.ExhibitorsAdapter;
import com.brivivel.android.app.fragments.base.SearchableFeatureFragment;
import com.brivivel.android.app.model.features.guide.list.ExhibitorsFeature;
import com.brivivel.android.app.model.features.items.Exhibitor;
import com.brivivel.android.app.utils.DataUtils;
import com.commonsware.cwac.merge.MergeAdapter;

import java.util.ArrayList;
import java.util.List;

public class ExhibitorsFragment extends SearchableFeatureFragment<Exhibitor, ExhibitorsFeature> {

    @InjectView(R.id.list)
    protected ListView mListView;

    @Override
    protected int getLayoutResource() {
        return R.layout.list;
    }

    @Override
    public void bindList(List<Exhibitor> exhibitors, ExhibitorsFeature feature) {
        // For null or empty input, the empty ExhibitorsAdapter below has no rows, so the ListView
        // shows this empty text view instead.
        mListView.setEmptyView(mEmptyTextView);
        BaseAdapter adapter;
        if (exhibitors == null || exhibitors.isEmpty()) {
            adapter = new ExhibitorsAdapter(getActivity(), new ArrayList<>(), mHelperRepository, mBriefcaseEventId);
            ((ExhibitorsAdapter)adapter).setOnItemClickListener(exhibitor -> onItemClick(exhibitor));
        } else {
            DataUtils.SortedData<Exhibitor> sortedData = DataUtils.sortExhibitors(exhibitors, feature);
            // A single group named "MANUAL" becomes a plain list with no titles. Any other result,
            // e.g. groups "A" and "B", builds a MergeAdapter holding a title view followed by that
            // group's rows, for each group in order.
            if (sortedData.groups.size() == 1 && sortedData.groups.get(0).equals("MANUAL")) {
                adapter = new ExhibitorsAdapter(getActivity(), sortedData.data.get(sortedData.groups.get(0)), mHelperRepository, mBriefcaseEventId);
                ((ExhibitorsAdapter)adapter).setOnItemClickListener(exhibitor -> onItemClick(exhibitor));
            } else {
                // Only the sectioned layout drops the list's top padding; left, right and bottom
                // padding are kept.
                mListView.setPadding(mListView.getPaddingLeft(), 0, mListView.getPaddingRight(), mListView.getPaddingBottom());
                MergeAdapter mergeAdapter = new MergeAdapter();
                for (String group : sortedData.groups) {
                    // Passing false makes the title views disabled, so tapping a group title is
                    // not a row click.
                    mergeAdapter.addView(generateTitle(group), false);
                    ExhibitorsAdapter exhibitorsAdapter = new ExhibitorsAdapter(getActivity(),
                            sortedData.data.get(group), mHelperRepository, mBriefcaseEventId);
                    exhibitorsAdapter.setOnItemClickListener(exhibitor -> onItemClick(exhibitor));
                    mergeAdapter.addAdapter(exhibitorsAdapter);
                }
                adapter = mergeAdapter;
            }
        }
        mListView.setAdapter(adapter);
    }

    private void onItemClick(Exhibitor exhibitor) {
        getBaseActivity().getKeenHelper().reportObjectDetails(featureId, exhibitor.type, exhibitor.id);
        getBaseActivity().switchContent(ExhibitorDetailsFragment.newInstance(exhibitor.id));
    }
}
