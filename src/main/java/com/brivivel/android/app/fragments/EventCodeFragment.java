/*
 * Takes an event code, rejects a blank one, and runs the unlock once the user is signed in through
 * FlowUtils.loginedAction. The unlock shows progress, sends the code, reloads the event list on
 * success and switches to a new EventsListFragment. A failure restores the button and shows a
 * message that depends on whether the server answered with an error.
 */
package com.brivivel.android.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.providers.ReactiveDataFacade;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.rpc.JsonRpcException;
import com.brivivel.android.app.utils.FlowUtils;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;

import javax.inject.Inject;

import rx.android.schedulers.AndroidSchedulers;

/**
 * Unlocks a hidden event by its code. The server checks the code; the unlocked event then shows
 * in the events list, which this screen opens.
 */
public class EventCodeFragment extends BaseAppFragment implements Injectable {

    @InjectView(R.id.event_code_edit_text)
    EditText mCodeEditText;

    @InjectView(R.id.unlock_button)
    View mUnlockButton;

    @InjectView(R.id.progress_bar)
    View mProgressBar;

    @Inject
    SocialProvider mSocialProvider;

    @Inject
    ReactiveDataFacade mReactiveDataFacade;

    @Inject
    FlowUtils mFlowUtils;

    public static EventCodeFragment newInstance() {
        final EventCodeFragment fragment = new EventCodeFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_event_code;
    }

    @OnClick(R.id.unlock_button)
    public void onUnlockClick() {
        // The code is trimmed, so a code of only spaces counts as empty and is never sent.
        final String code = mCodeEditText.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            Utils.showAlert(getActivity(), "Please enter the event code.");
            return;
        }
        // The server joins the event for the signed-in user, so a signed-out user signs in first.
        unsubscribeOnDestroyView(mFlowUtils.loginedAction(() -> unlock(code), getBaseActivity()));
    }

    private void unlock(String code) {
        setProgress(true);
        // The event list is reloaded before leaving, so the list and the menu show the event.
        unsubscribeOnDestroyView(mSocialProvider.eventCode(code)
                .flatMap(ok -> mReactiveDataFacade.updateEventTuplesList())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(events -> {
                            setProgress(false);
                            Toast.makeText(getActivity(), "Event unlocked", Toast.LENGTH_SHORT).show();
                            getBaseActivity().switchContent(EventsListFragment.newInstance(), true, false);
                        },
                        ex -> {
                            setProgress(false);
                            // The server answers an unknown code with an error; anything else is
                            // a failure to ask it.
                            Utils.userError(getActivity(), ex,
                                    ex instanceof JsonRpcException ? "Wrong event code" : "Can not check the code now",
                                    "event code check failed");
                        }));
    }

    /**
     * Disabling the button while the request runs keeps a second tap from sending the code twice.
     */
    private void setProgress(boolean inProgress) {
        mProgressBar.setVisibility(inProgress ? View.VISIBLE : View.GONE);
        mUnlockButton.setEnabled(!inProgress);
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.event_code_title);
    }
}
