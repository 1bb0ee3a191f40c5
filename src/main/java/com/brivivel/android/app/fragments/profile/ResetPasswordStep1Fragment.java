/*
 * Sends a password-reset request for the typed email and, on success, moves to the second reset
 * step with that email. The click handler shows the progress state, calls the injected
 * SocialProvider, and handles the answer on the main thread. Either outcome restores the content
 * state; success switches content to ResetPasswordStep2Fragment, and failure shows an alert.
 */
package com.brivivel.android.app.fragments.profile;

import android.widget.EditText;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.providers.SocialProvider;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.ProgressLayout;

import javax.inject.Inject;

import rx.android.schedulers.AndroidSchedulers;

public class ResetPasswordStep1Fragment extends BaseAppFragment implements Injectable {

    public static ResetPasswordStep1Fragment newInstance() {
        ResetPasswordStep1Fragment fragment = new ResetPasswordStep1Fragment();
        return fragment;
    }

    @Inject
    SocialProvider mSocialProvider;

    @InjectView(R.id.progress_layout)
    ProgressLayout mProgressLayout;

    @InjectView(R.id.email_edit_text)
    EditText mEmailEditText;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_reset_step_1_password;
    }

    @OnClick(R.id.fragment_profile_reset_password_step_1__request_reset_code_button)
    public void onRequestResetCodeClick(){
        mProgressLayout.switchState(ProgressLayout.State.PROGRESS);

        // Read once and captured by the success lambda, so step 2 receives the exact address the
        // request was made for; the text is sent as typed, even when empty.
        final String paramEmail = mEmailEditText.getText().toString();

        // Registering the subscription with unsubscribeOnDestroyView from the base fragment ties
        // it to this fragment's view; observeOn moves both callbacks onto the main thread, where
        // touching the views is allowed.
        unsubscribeOnDestroyView(mSocialProvider.profileForgotPassword(paramEmail)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        (String resetPasswordResponse) -> {
                            mProgressLayout.switchState(ProgressLayout.State.CONTENT);
                            getBaseActivity().switchContent(ResetPasswordStep2Fragment.newInstance(paramEmail));
                        },
                        (Throwable throwable) -> {
                            mProgressLayout.switchState(ProgressLayout.State.CONTENT);
                            Utils.showAlert(getActivity(), "Error, please check your email.");
                        }
                ));
    }
}
