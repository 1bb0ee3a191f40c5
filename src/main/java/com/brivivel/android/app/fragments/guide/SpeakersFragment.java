/*
 * Lists the speakers in priority order. The base class supplies the items, filtered by the search
 * text, together with the list views and the injected values. A tap reports the speaker view to
 * the Keen helper and opens the speaker's details.
 */
package com.brivivel.android.app.fragments.guide;

import com.brivivel.android.app.adapters.guide.SpeakersAdapter;
import com.brivivel.android.app.fragments.base.SearchableFeatureFragment;
import com.brivivel.android.app.model.features.guide.list.SpeakersFeature;
import com.brivivel.android.app.model.features.items.Speaker;
import com.brivivel.android.app.utils.DataUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Speaker list in priority order, filtered by the search text.
 */
public class SpeakersFragment extends SearchableFeatureFragment<Speaker, SpeakersFeature> {

    @Override
    public void bindList(List<Speaker> items, SpeakersFeature feature) {
        mListView.setEmptyView(mEmptyTextView);
        // Sorting a copy leaves the caller's list in its original order.
        List<Speaker> speakers = new ArrayList<>(items);
        Collections.sort(speakers, new DataUtils.PriorityComparator());
        SpeakersAdapter adapter = new SpeakersAdapter(getActivity(), speakers, mHelperRepository, mBriefcaseEventId);
        adapter.setOnItemClickListener(this::onSpeakerClick);
        mListView.setAdapter(adapter);
    }

    private void onSpeakerClick(Speaker speaker) {
        // The report uses this feature's id together with the speaker's type and id, and runs
        // before the screen switches.
        getBaseActivity().getKeenHelper().reportObjectDetails(featureId, speaker.type, speaker.id);
        getBaseActivity().switchContent(SpeakerDetailsFragment.newInstance(speaker.id));
    }
}
