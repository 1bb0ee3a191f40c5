/*
 * Completes a password reset by checking the reset code and the new password locally, then asking
 * the injected SocialProvider to reset the password for the email handed over by step 1. The email
 * travels in the fragment arguments under PARAM_EMAIL, written by newInstance and read in the
 * click handler. While the request runs, the progress state shows. Success returns to
 * SignupStep1Fragment with a toast, and failure restores the form and shows an alert.
 */
package com.brivivel.android.app.fragments.profile;

import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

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

public class ResetPasswordStep2Fragment extends BaseAppFragment implements Injectable {

    private static final String PARAM_EMAIL = "ResetPasswordStep2Fragment.PARAM_EMAIL";

    /**
     * This is the only shown way to supply the email; a fragment made with the plain constructor
     * has no arguments, so getArguments() in the click handler would return null.
     */
    public static ResetPasswordStep2Fragment newInstance(String email) {
        final ResetPasswordStep2Fragment fragment = new ResetPasswordStep2Fragment();
        fragment.setArguments(Utils.fromStringPair(PARAM_EMAIL, email));
        return fragment;
    }

    @Inject
    SocialProvider mSocialProvider;

    @InjectView(R.id.progress_layout)
    ProgressLayout mProgressLayout;

    @InjectView(R.id.reset_code)
    EditText resetCode;

    @InjectView(R.id.new_password)
    EditText newPassword;

    @InjectView(R.id.repeat)
    EditText repeat;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_reset_step_2_password;
    }

    @OnClick(R.id.fragment_profile_reset_password_step_2__reset_password_button)
    public void onRequestResetCodeClick(){
        final String paramEmail = getArguments().getString(PARAM_EMAIL);
        final String paramResetCode = resetCode.getText().toString();
        final String paramNewPassword = newPassword.getText().toString();
        final String paramRepeat = repeat.getText().toString();

        // Checks run in order, and only the first failure is reported, with no request sent. For
        // example, code "1234", password "abc" and repeat "abd" pass the first two checks and stop
        // at "Passwords don't match".
        if (TextUtils.isEmpty(paramResetCode)) {
            Utils.showAlert(getActivity(), "Please enter reset code");
        } else if (TextUtils.isEmpty(paramNewPassword) || TextUtils.isEmpty(paramRepeat)) {
            Utils.showAlert(getActivity(), "Please enter new password");
        } else if (!paramNewPassword.equals(paramRepeat)) {
            Utils.showAlert(getActivity(), "Passwords don't match");
        } else {
            // Progress is shown only once validation has passed, so a rejected form never switches
            // to the progress state.
            mProgressLayout.switchState(ProgressLayout.State.PROGRESS);

            unsubscribeOnDestroyView(mSocialProvider.profileResetPassword(paramEmail, paramResetCode, paramNewPassword)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            (String resetPasswordResponse) -> {
                                mProgressLayout.switchState(ProgressLayout.State.CONTENT);
                                getBaseActivity().switchContent(SignupStep1Fragment.newInstance(), true, true);
                                Toast.makeText(getActivity(), "Success", Toast.LENGTH_LONG).show();
                            },
                            (Throwable throwable) -> {
                                mProgressLayout.switchState(ProgressLayout.State.CONTENT);
                                Utils.showAlert(getActivity(), "Error, please check your email for event code.");
                            }
                    ));
        }
    }
}
