/*
 * Holds the list view, along with the injected helper repository and event id, for the speakers of
 * one session. Each config is handed to a SpeakersInSessionLoader built with this fragment and the
 * session id from the arguments. The subscription is tied to the view's lifetime.
 */
package com.brivivel.android.app.fragments.guide;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.annotations.BriefcaseEventId;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;

import javax.inject.Inject;

/**
 * The speakers of one session (filled by SpeakersInSessionLoader on every config).
 */
public class SpeakersInSessionFragment extends BaseAppFragment implements Injectable {

    /**
     * Key carrying the class name as a prefix.
     */
    private static final String PARAM_SESSION_ID = "SpeakersInSessionFragment.PARAM_SESSION_ID";

    @InjectView(R.id.list)
    ListView mListView;

    @Inject
    HelperRepository mHelperRepository;

    /**
     * The event id the speakers' bookmarks are kept under.
     */
    @BriefcaseEventId
    @Inject
    String mBriefcaseEventId;

    public static SpeakersInSessionFragment newInstance(String sessionId) {
        SpeakersInSessionFragment fragment = new SpeakersInSessionFragment();
        fragment.setArguments(Utils.fromStringPair(PARAM_SESSION_ID, sessionId));
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.list_with_dividers;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The same loader instance receives every config until the view is destroyed.
        unsubscribeOnDestroyView(getBaseActivity().getHoustonProvider().getApplicationConfig()
                .subscribe(new SpeakersInSessionLoader(this, getArguments().getString(PARAM_SESSION_ID))));
    }

    @Override
    public String getTitle(Context context) {
        // The title is a fixed string resource and does not depend on the session.
        return context.getString(R.string.session_speakers);
    }
}
