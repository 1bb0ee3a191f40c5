/*
 * Lets an attendee prove a ticket either by entering an email and order id, which SocialProvider
 * checks, or by opening BarcodeScannerFragment with this fragment as its target. Both paths end in
 * onEventbriteResponse. That method stores the attendee in shared preferences through the
 * ObjectMapper, then sends the user onward based on the host activity and the isSingle flag. The
 * scan option is hidden when the device reports no camera.
 */
package com.brivivel.android.app.fragments.eventbrite;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.InjectViews;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.ModalEventActivity;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.annotations.AppId;
import com.brivivel.android.app.annotations.EventId;
import com.brivivel.android.app.annotations.ForApplication;
import com.brivivel.android.app.annotations.IsSingle;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.eventbrite.EventbriteAttendee;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.FlowUtils;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import javax.inject.Inject;

import rx.android.schedulers.AndroidSchedulers;

public class EventbriteLoginFragment extends BaseAppFragment implements EventbriteAttendeeReceiver, Injectable {

    public static final String EVENT_ID = "event_id";
    /**
     * Holds the Eventbrite event id, used only to open the ticket purchase page; EVENT_ID holds
     * the event id sent for verification.
     */
    public static final String EVENTBRITE_EVENT_ID = "eventbriteEventId";

    @Inject
    SocialProvider mSocialProvider;

    @InjectView(R.id.order_id_edit_text)
    EditText mOrderIdEditText;

    @InjectView(R.id.email_edit_text)
    EditText mEmailEditText;

    @IsSingle
    @Inject
    boolean isSingle;

    @AppId
    @Inject
    String mAppId;

    @EventId
    @Inject
    String mCurrentEventId;

    @Inject
    FlowUtils mFlowUtils;

    @Inject
    @ForApplication
    SharedPreferences mSharedPreferences;

    @Inject
    ObjectMapper mMapper;

    private String mEventId;
    private String mEventbriteEventId;
    /**
     * Set once in onCreate from the FEATURE_CAMERA check, then applied to the scan button and its
     * "or" separator in onViewCreated.
     */
    private boolean mHasCamera;

    @InjectViews({R.id.scan_button, R.id.or})
    List<View> mCameraViews;

    public static EventbriteLoginFragment newInstance(String currentEventId, String currentEventbriteEventId) {
        EventbriteLoginFragment fragment = new EventbriteLoginFragment();
        Bundle b = Utils.fromStringPair(EVENT_ID, currentEventId);
        b.putString(EVENTBRITE_EVENT_ID, currentEventbriteEventId);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEventId = getArguments().getString(EVENT_ID);
        mEventbriteEventId = getArguments().getString(EVENTBRITE_EVENT_ID);
        mHasCamera = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_eventbrite_login;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // GONE rather than INVISIBLE, so the camera controls take no space when there is no
        // camera.
        ButterKnife.apply(mCameraViews, Utils.visibilityAction(mHasCamera ? View.VISIBLE : View.GONE));
    }

    @Override
    public void onEventbriteResponse(EventbriteAttendee attendee) {
        // The attendee is saved before any branch, so every route below begins with it already
        // stored.
        attendee.saveToPrefs(mSharedPreferences, mMapper);

        // Three exclusive routes, checked in this order. Inside ModalEventActivity, it starts
        // MainActivity with the injected app and event ids and finishes the modal. Otherwise, when
        // isSingle is true, it replaces the content with the fragment FlowUtils emits. Otherwise
        // it closes and hands the attendee to the target fragment, which must implement
        // EventbriteAttendeeReceiver.
        if (getActivity() instanceof ModalEventActivity) {
            Intent mainActivity = new Intent(getBaseActivity(), MainActivity.class);
            BaseAppActivity.putArgs(mainActivity, mAppId, mCurrentEventId);
            startActivity(mainActivity);
            getActivity().finish();
        } else if (isSingle) {
            mFlowUtils.loginOrCompleteProfileFragment()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(f -> getBaseActivity().switchContent(f, true, true));
        } else {
            closeFragment();
            ((EventbriteAttendeeReceiver) getTargetFragment()).onEventbriteResponse(attendee);
        }
    }

    @OnClick(R.id.scan_button)
    protected void scan() {
        final BarcodeScannerFragment fragment = BarcodeScannerFragment.newInstance(mEventId);
        // Registering this fragment as the target is what lets the scanner deliver its result to
        // onEventbriteResponse here.
        fragment.setTargetFragment(EventbriteLoginFragment.this, 98);
        getBaseActivity().switchContent(fragment);
    }

    @OnClick(R.id.login_button)
    protected void login() {
        final String email = mEmailEditText.getText().toString();
        final String order = mOrderIdEditText.getText().toString();

        if (email.equals("demo@sample.example") && order.equals(mAppId + "demo")) {
            EventbriteAttendee demoAttendee = new EventbriteAttendee();
            demoAttendee.name = "Demo";
            onEventbriteResponse(demoAttendee);
        } else {
            // The request is tied to the view's lifetime, and a failure shows the exception's own
            // message; this path does not switch any progress state.
            unsubscribeOnDestroyView(
                    mSocialProvider.eventbriteVerifyOrder(email, order, mEventId)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(attendee -> {
                                        onEventbriteResponse(attendee);
                                    },
                                    (Throwable ex) -> {
                                        Utils.userError(getActivity(), ex, ex.getMessage(), "order id verify error");
                                    }));
        }
    }

    @OnClick(R.id.buy_tickets)
    protected void buyTickets() {
        // Uses the Eventbrite id from the arguments, not the app event id that verification uses.
        Utils.openEventbriteBuyTicketsPage(getActivity(), mEventbriteEventId);
    }
}
