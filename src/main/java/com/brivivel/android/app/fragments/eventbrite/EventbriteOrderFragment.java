/*
 * Checks an email and order id for one event through SocialProvider when check-in is pressed,
 * showing a progress state while the request runs. On success it closes itself and passes the
 * attendee to its target fragment, which must implement EventbriteAttendeeReceiver. Failures show
 * the exception message.
 */
package com.brivivel.android.app.fragments.eventbrite;

import android.os.Bundle;
import android.widget.EditText;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.eventbrite.EventbriteAttendee;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.ProgressLayout;

import javax.inject.Inject;

import rx.android.schedulers.AndroidSchedulers;

public class EventbriteOrderFragment extends BaseAppFragment implements Injectable {
    /**
     * Private, so the argument can be supplied only through newInstance.
     */
    private static final String EVENT_ID = "eventId";

    @Inject
    SocialProvider mSocialProvider;

    @InjectView(R.id.order_id_edit_text)
    EditText orderEditText;

    @InjectView(R.id.email_edit_text)
    EditText emailEditText;

    @InjectView(R.id.progress_layout)
    ProgressLayout mProgressLayout;

    private String mEventId;

    public static EventbriteOrderFragment newInstance(String currentEventId) {
        EventbriteOrderFragment fragment = new EventbriteOrderFragment();
        fragment.setArguments(Utils.fromStringPair(EVENT_ID, currentEventId));
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEventId = getArguments().getString(EVENT_ID);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_eventbrite_order;
    }

    @OnClick(R.id.check_in_button)
    protected void onCheckin() {
        // Progress is shown before the fields are read; finallyDo below restores the content state
        // whether the request succeeds or fails.
        mProgressLayout.switchState(ProgressLayout.State.PROGRESS);

        final String email = emailEditText.getText().toString();
        final String order = orderEditText.getText().toString();

        // The inputs are not checked here, so empty fields are sent as empty strings.
        unsubscribeOnDestroyView(
                mSocialProvider.eventbriteVerifyOrder(email, order, mEventId)
                        .observeOn(AndroidSchedulers.mainThread())
                        .finallyDo(() -> mProgressLayout.switchState(ProgressLayout.State.CONTENT))
                        .subscribe(eResponse -> {
                                    // Closes before notifying the target, the same order
                                    // BarcodeScannerFragment uses.
                                    closeFragment();
                                    ((EventbriteAttendeeReceiver)getTargetFragment()).onEventbriteResponse(eResponse);
                                },
                                (Throwable ex) -> {
                                    Utils.userError(getActivity(), ex, ex.getMessage(), "order id verify error");
                                }));
    }
}
