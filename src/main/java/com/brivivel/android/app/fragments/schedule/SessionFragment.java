/*
 * Shows one session, found by id in the schedule features, and draws it again whenever the config
 * or the briefcase changes. showSession reuses the SessionsAdapter row for the header, sets the
 * schedule, speakers and documents buttons, and reloads the description only when its text has
 * changed. The schedule button flips the session's saved state in the briefcase and redraws at
 * once; the other two buttons open the speakers and documents screens for the session id.
 */
package com.brivivel.android.app.fragments.schedule;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.guide.SessionsAdapter;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.fragments.guide.DocumentsFragment;
import com.brivivel.android.app.fragments.guide.SpeakersInSessionFragment;
import com.brivivel.android.app.model.briefcase.ScheduleBriefcase;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.brivivel.android.app.model.features.guide.list.SpeakersFeature;
import com.brivivel.android.app.model.features.items.Day;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.model.features.items.Speaker;

import java.util.Collections;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

/**
 * One session: its row (title, time, location, track), saving to or removing from the user's
 * schedule, its description, and the ways to its speakers and documents.
 */
public class SessionFragment extends BaseAppFragment {

    private static final String PARAM_SESSION_ID = "SessionFragment.PARAM_SESSION_ID";

    @InjectView(R.id.header_container)
    FrameLayout mHeaderContainer;

    @InjectView(R.id.schedule_button)
    Button mScheduleButton;

    @InjectView(R.id.speakers_button)
    Button mSpeakersButton;

    @InjectView(R.id.documents_button)
    Button mDocumentsButton;

    @InjectView(R.id.description_web_view)
    WebView mWebView;

    private Session mSession;
    /**
     * The description last loaded into the web view, compared on each redraw to avoid reloading
     * the same text.
     */
    private String mShownDescription;

    public static SessionFragment newInstance(String sessionId) {
        Bundle args = new Bundle();
        args.putString(PARAM_SESSION_ID, sessionId);
        SessionFragment fragment = new SessionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_session;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new view brings a new, empty web view, so the first draw must always load the
        // description.
        mShownDescription = null;
        String sessionId = getArguments().getString(PARAM_SESSION_ID);

        // Shown again on every config or briefcase change, so the schedule state stays current.
        unsubscribeOnDestroyView(Observable.combineLatest(
                getBaseActivity().getHoustonProvider().getApplicationConfig(),
                getBaseActivity().getBriefcaseHelper().getBriefcaseObservable(),
                (config, briefcases) -> (AppStageConfig) config)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(config -> {
                    Session session = findSession(config, sessionId);
                    if (session != null) {
                        showSession(session, hasSpeakers(config, sessionId));
                    }
                }));
    }

    /**
     * Returns the first session with this id across all schedules and days, or null if there is
     * none.
     */
    private static Session findSession(AppStageConfig config, String sessionId) {
        for (ScheduleFeature feature : config.data.getFeaturesByClass(ScheduleFeature.class)) {
            if (feature.days != null) {
                for (Day day : feature.days) {
                    if (day.sessions != null) {
                        for (Session session : day.sessions) {
                            if (session.id.equals(sessionId)) {
                                return session;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * True when any speaker of any speakers feature lists this session.
     */
    private static boolean hasSpeakers(AppStageConfig config, String sessionId) {
        for (SpeakersFeature feature : config.data.getFeaturesByClass(SpeakersFeature.class)) {
            if (feature.speakers != null) {
                for (Speaker speaker : feature.speakers) {
                    if (speaker.scheduleSessions != null && speaker.scheduleSessions.contains(sessionId)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void showSession(Session session, boolean hasSpeakers) {
        mSession = session;
        getBaseActivity().getSupportActionBar().setTitle(session.title);

        // The adapter draws the single header row; passing the current child as the convert view
        // lets the row be reused on redraws.
        SessionsAdapter adapter = new SessionsAdapter(getActivity(), Collections.singletonList(session),
                getBaseActivity().getBriefcaseEventId(), SessionsAdapter.Mode.SESSIONS_IN_SPEAKER,
                getBaseActivity().getHelperRepository());
        View row = adapter.getView(0, mHeaderContainer.getChildAt(0), mHeaderContainer);
        // A reused row is already inside the container; only a newly built row replaces the
        // container's contents.
        if (row.getParent() == null) {
            mHeaderContainer.removeAllViews();
            mHeaderContainer.addView(row);
        }

        // The label is read from the briefcase on every draw, so it always shows the current
        // state.
        mScheduleButton.setText(getBaseActivity().getBriefcaseHelper().isInMySchedule(session)
                ? R.string.session_remove_from_my_schedule : R.string.session_add_to_my_schedule);
        mSpeakersButton.setVisibility(hasSpeakers ? View.VISIBLE : View.GONE);
        boolean hasFiles = session.files != null && !session.files.isEmpty();
        mDocumentsButton.setVisibility(hasFiles ? View.VISIBLE : View.GONE);
        if (hasFiles) {
            // With two files the label is the documents string followed by " (2)".
            mDocumentsButton.setText(getString(R.string.session_documents) + " (" + session.files.size() + ")");
        }

        // Treating a null description as empty makes the first draw load a blank page, because the
        // previous value is null and differs from the empty string.
        String description = session.description == null ? "" : session.description;
        if (!TextUtils.equals(description, mShownDescription)) {
            mShownDescription = description;
            mWebView.loadDataWithBaseURL(null, description, "text/html", "utf-8", null);
        }
    }

    @OnClick(R.id.schedule_button)
    void onScheduleClick() {
        // Does nothing until a session has been shown.
        if (mSession != null) {
            boolean inSchedule = getBaseActivity().getBriefcaseHelper().isInMySchedule(mSession);
            // Saves the opposite of the current state, so every tap toggles it.
            getBaseActivity().getBriefcaseHelper().saveLocal(
                    new ScheduleBriefcase(getBaseActivity().getBriefcaseEventId(), mSession.id, !inSchedule));
            if (!inSchedule) {
                // Only additions are reported; removals are not.
                getBaseActivity().getKeenHelper().reportFavorite(mSession.id, 0);
            }
            // Redraws straight away, keeping the speakers button as it is, instead of waiting for
            // the briefcase to emit.
            showSession(mSession, mSpeakersButton.getVisibility() == View.VISIBLE);
        }
    }

    @OnClick(R.id.speakers_button)
    void onSpeakersClick() {
        // Uses the argument id, so the button works even if mSession is still null.
        getBaseActivity().switchContent(SpeakersInSessionFragment.newInstance(getArguments().getString(PARAM_SESSION_ID)));
    }

    @OnClick(R.id.documents_button)
    void onDocumentsClick() {
        getBaseActivity().switchContent(DocumentsFragment.newInstance(getArguments().getString(PARAM_SESSION_ID)));
    }

    @Override
    public String getTitle(Context context) {
        return mSession == null ? null : mSession.title;
    }
}
