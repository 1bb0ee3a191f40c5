/*
 * Scans a ticket barcode with the camera, verifies it for one event through SocialProvider, and
 * returns the attendee to the fragment that opened it. The event id comes from the arguments and
 * the receiver is the target fragment, both read in onCreate. The camera runs only between
 * onResume and onPause, and handleResult drives one scan at a time.
 */
package com.brivivel.android.app.fragments.eventbrite;

import android.os.Bundle;
import android.view.View;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.eventbrite.EventbriteAttendee;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.ProgressLayout;
import com.google.zxing.Result;

import javax.inject.Inject;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import rx.android.schedulers.AndroidSchedulers;

public class BarcodeScannerFragment extends BaseAppFragment implements EventbriteAttendeeReceiver, ZXingScannerView.ResultHandler, Injectable {

    public static final String EVENT_ID = "eventId";

    @Inject
    SocialProvider mSocialProvider;

    @InjectView(R.id.progress_layout)
    ProgressLayout mProgressLayout;

    private String mEventId;
    private EventbriteAttendeeReceiver mReceiver;

    public static BarcodeScannerFragment newInstance(String currentEventId) {
        BarcodeScannerFragment fragment = new BarcodeScannerFragment();
        fragment.setArguments(Utils.fromStringPair(EVENT_ID, currentEventId));
        return fragment;
    }

    @InjectView(R.id.scanner_view)
    ZXingScannerView mScannerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEventId = getArguments().getString(EVENT_ID);
        // The caller must set a target fragment that implements EventbriteAttendeeReceiver before
        // showing this one, as EventbriteLoginFragment.scan does; if none is set, mReceiver stays
        // null.
        mReceiver = (EventbriteAttendeeReceiver) getTargetFragment();
    }

    @Override public void handleResult(Result result) {
        // The decoded text is sent unchanged, together with the event id from the arguments.
        final String barcode = result.getText();

        mProgressLayout.switchState(ProgressLayout.State.PROGRESS);

        unsubscribeOnDestroyView(
                mSocialProvider.eventbriteVerifyBarcode(barcode, mEventId)
                .observeOn(AndroidSchedulers.mainThread())
                .finallyDo(() -> {
                    mProgressLayout.switchState(ProgressLayout.State.CONTENT);
                    mScannerView.startCamera();
                })
                .subscribe(eResponse -> {
                            closeFragment();
                            mReceiver.onEventbriteResponse(eResponse);
                        },
                        (Throwable ex) -> {
                            // A failure always shows the fixed text "Ticket not found", not the
                            // exception message.
                            Utils.userError(getActivity(), ex, "Ticket not found", "barcode verify error");
                        }));

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mScannerView.setResultHandler(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action bar is hidden for the preview and shown again in onPause, so these two calls
        // must stay paired.
        getBaseActivity().getSupportActionBar().hide();
        mScannerView.startCamera();
    }

    @Override
    public void onPause() {
        getBaseActivity().getSupportActionBar().show();
        mScannerView.stopCamera();
        super.onPause();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_barcode_scanner;
    }

    /**
     * Same close-then-forward order as a successful scan.
     */
    @Override
    public void onEventbriteResponse(EventbriteAttendee response) {
        closeFragment();
        mReceiver.onEventbriteResponse(response);
    }


}
