/*
 * Gathers, from every speakers feature in the app config, the speakers scheduled for one session
 * and shows them in the fragment's list. Each time a config is passed to call, it rebuilds the
 * filtered list, restyles the list view and installs a fresh adapter whose clicks open that
 * speaker's details.
 */
package com.brivivel.android.app.fragments.guide;

import android.graphics.Color;

import com.brivivel.android.app.adapters.guide.SpeakersAdapter;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.guide.list.SpeakersFeature;
import com.brivivel.android.app.model.features.items.Speaker;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

class SpeakersInSessionLoader implements Action1<AppStageConfig> {

    final SpeakersInSessionFragment fragment;
    final String sessionId;

    SpeakersInSessionLoader(SpeakersInSessionFragment fragment, String sessionId) {
        this.fragment = fragment;
        this.sessionId = sessionId;
    }

    @Override
    public void call(AppStageConfig config) {
        List<Speaker> speakers = new ArrayList<>();
        List<SpeakersFeature> featureList = config.data.getFeaturesByClass(SpeakersFeature.class);
        for (SpeakersFeature speakersFeature : featureList) {
            if (speakersFeature.speakers != null) {
                for (Speaker s : speakersFeature.speakers) {
                    // A speaker is kept when its scheduleSessions holds the session id; speakers
                    // with no sessions are skipped, and one listed under two features is added
                    // once for each.
                    if (s.scheduleSessions != null && s.scheduleSessions.contains(sessionId)) {
                        speakers.add(s);
                    }
                }
            }
        }

        fragment.mListView.setPadding(0, 0, 0, 0);
        fragment.mListView.setBackgroundColor(Color.WHITE);
        // The white cache hint matches the new white background, which the list view uses while
        // scrolling.
        fragment.mListView.setCacheColorHint(Color.WHITE);

        SpeakersAdapter speakersAdapter = new SpeakersAdapter(fragment.getActivity(),
                speakers,
                fragment.mHelperRepository,
                fragment.mBriefcaseEventId);
        speakersAdapter.setDontSetBackground(true);
        speakersAdapter.setOnItemClickListener(speaker -> {
            fragment.getBaseActivity().switchContent(SpeakerDetailsFragment.newInstance(speaker.id));
        });

        fragment.mListView.setAdapter(speakersAdapter);
    }
}
