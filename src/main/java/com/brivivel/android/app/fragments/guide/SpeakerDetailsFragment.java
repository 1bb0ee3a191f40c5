/*
 * Shows one speaker, found by id in the speakers features of each config, along with the schedule
 * sessions listed for that speaker. Every config runs the lookup again and redraws the
 * bookmarkable header, the HTML profile and the sessions list. The header's bookmark controller
 * calls invalidateBookmarkStatus, which reads mSpeaker and mNameTextView, so showSpeaker must set
 * both first.
 */
package com.brivivel.android.app.fragments.guide;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.guide.SessionsAdapter;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.schedule.SessionFragment;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.guide.list.SpeakersFeature;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.model.features.items.Speaker;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.controller.GeneralBookmarkController;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One speaker: photo, name, position and company (a long press bookmarks), the HTML profile and
 * the sessions they speak at.
 */
public class SpeakerDetailsFragment extends BaseAppFragment {

    private static final String PARAM_SPEAKER_ID = "SpeakerDetailsFragment.PARAM_SPEAKER_ID";

    @InjectView(R.id.header_container)
    FrameLayout mHeaderContainer;

    @InjectView(R.id.description_web_view)
    WebView mWebView;

    @InjectView(R.id.speaker_sessions_title_text_view)
    TextView mSessionsTitleTextView;

    @InjectView(R.id.list)
    ListView mListView;

    /**
     * Stays null until a config contains the speaker; getTitle returns null until then.
     */
    private Speaker mSpeaker;
    /**
     * Kept so that bookmark changes can update the icon beside the name without rebuilding the
     * header.
     */
    private TextView mNameTextView;

    public static SpeakerDetailsFragment newInstance(String speakerId) {
        SpeakerDetailsFragment fragment = new SpeakerDetailsFragment();
        fragment.setArguments(Utils.fromStringPair(PARAM_SPEAKER_ID, speakerId));
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_speaker_details;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String speakerId = getArguments().getString(PARAM_SPEAKER_ID);
        unsubscribeOnDestroyView(getBaseActivity().getHoustonProvider().getApplicationConfig()
                .subscribe(config -> {
                    // If no speakers feature holds this id, nothing is shown and the title stays
                    // unset.
                    Speaker speaker = findSpeaker(config, speakerId);
                    if (speaker != null) {
                        showSpeaker(speaker, findSessions(config, speaker));
                    }
                }));
    }

    /**
     * Returns the first speaker whose id matches across all speakers features, or null if none
     * does.
     */
    private static Speaker findSpeaker(AppStageConfig config, String speakerId) {
        for (SpeakersFeature feature : config.data.getFeaturesByClass(SpeakersFeature.class)) {
            if (feature.speakers != null) {
                for (Speaker speaker : feature.speakers) {
                    if (speaker.id.equals(speakerId)) {
                        return speaker;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The speaker's sessions of every schedule, by start time.
     */
    private static List<Session> findSessions(AppStageConfig config, Speaker speaker) {
        List<Session> sessions = new ArrayList<>();
        // A speaker without a session list gets an empty list, which hides the sessions title and
        // the list itself.
        if (speaker.scheduleSessions != null) {
            for (ScheduleFeature feature : config.data.getFeaturesByClass(ScheduleFeature.class)) {
                if (feature.days != null) {
                    // A session that appears in more than one schedule is added once for each
                    // schedule.
                    for (Session session : feature.getBookmarkableItems()) {
                        if (speaker.scheduleSessions.contains(session.id)) {
                            sessions.add(session);
                        }
                    }
                }
            }
        }
        // A pair where either start time is missing compares as equal.
        Collections.sort(sessions, (s1, s2) -> s1.startTime == null || s2.startTime == null
                ? 0 : s1.startTime.compareTo(s2.startTime));
        return sessions;
    }

    private void showSpeaker(Speaker speaker, List<Session> sessions) {
        // Set before anything else, because invalidateBookmarkStatus and getTitle both read it.
        mSpeaker = speaker;
        getBaseActivity().getSupportActionBar().setTitle(speaker.name);

        View header = GeneralBookmarkController.initializeRootView(getActivity(), mHeaderContainer, R.layout.adapter_item_speaker);
        GeneralBookmarkController controller = new GeneralBookmarkController(getBaseActivity().getBriefcaseHelper(),
                getBaseActivity().getBriefcaseEventId(), speaker, header);
        // Bookmark changes made through the header call back here so the icon follows them.
        controller.setOnBookmarksNeedInvalidateListener(this::invalidateBookmarkStatus);
        Utils.setupBackgroundResource(header, R.drawable.border);

        // A missing photo passes a null URL, and the placeholder avatar then stays in place; the
        // same avatar also shows while loading and on error.
        Picasso.with(getActivity())
                .load(speaker.photo == null ? null : speaker.photo.getURL())
                .fit()
                .centerCrop()
                .error(R.drawable.no_avatar)
                .placeholder(R.drawable.no_avatar)
                .into((ImageView) header.findViewById(R.id.photo_image_view));
        mNameTextView = (TextView) header.findViewById(R.id.name);
        mNameTextView.setText(speaker.name);
        Utils.setValueOrHide(speaker.position, (TextView) header.findViewById(R.id.position_text_view));
        Utils.setValueOrHide(speaker.company, (TextView) header.findViewById(R.id.company_text_view));
        // Runs only after mNameTextView is assigned, since it draws the icon on that view.
        invalidateBookmarkStatus();

        // The profile is loaded as HTML with no base URL.
        mWebView.loadDataWithBaseURL(null, speaker.profile, "text/html", "utf-8", null);

        // With no sessions, both the title and the list are hidden.
        int sessionsVisibility = sessions.isEmpty() ? View.GONE : View.VISIBLE;
        mSessionsTitleTextView.setVisibility(sessionsVisibility);
        mListView.setVisibility(sessionsVisibility);
        SessionsAdapter adapter = new SessionsAdapter(getActivity(), sessions, getBaseActivity().getBriefcaseEventId(),
                SessionsAdapter.Mode.SESSIONS_IN_SPEAKER, getBaseActivity().getHelperRepository());
        adapter.setOnItemClickListener(session -> getBaseActivity().switchContent(SessionFragment.newInstance(session.id)));
        mListView.setAdapter(adapter);
    }

    private void invalidateBookmarkStatus() {
        // A bookmarked speaker gets the icon on the left of the name, with a small gap; otherwise
        // the name's drawables are cleared.
        if (getBaseActivity().getBriefcaseHelper().isBookmarked(mSpeaker)) {
            mNameTextView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_bookmarked), null, null, null);
            mNameTextView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.extra_small_margin));
        } else {
            mNameTextView.setCompoundDrawables(null, null, null, null);
        }
    }

    @Override
    public String getTitle(Context context) {
        return mSpeaker == null ? null : mSpeaker.name;
    }
}
