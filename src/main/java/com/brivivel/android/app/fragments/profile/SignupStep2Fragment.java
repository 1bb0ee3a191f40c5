/*
 * Second sign-up screen, which collects an email and a password entered twice, validates them
 * field by field, and passes them to BaseLoginFragment either to sign up or, in connect mode, to
 * log in with the email. The connect flag comes from the CONNECT argument written by newInstance
 * and is copied in onCreate, before the click handler can read it. onViewCreated turns the terms
 * phrases into links and masks the password fields. The last button goes back and opens the login
 * screen.
 */
package com.brivivel.android.app.fragments.profile;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.LoginFragment;
import com.brivivel.android.app.fragments.WebViewFragment;
import com.brivivel.android.app.fragments.base.BaseLoginFragment;
import com.brivivel.android.app.utils.Utils;

public class SignupStep2Fragment extends BaseLoginFragment {

    /**
     * Bundle key for the boolean connect flag, written by newInstance and read by onCreate.
     */
    protected static final String CONNECT = "connect";

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_profile_sign_up_step_2;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments, or with arguments lacking CONNECT, connect keeps the value inherited
        // from BaseLoginFragment; this is the case when the fragment is built with the plain
        // constructor.
        final Bundle args = getArguments();
        if (args != null && args.containsKey(CONNECT)) {
            connect = args.getBoolean(CONNECT);
        }
    }

    @InjectView(R.id.email_edit_text)
    EditText mEmailEditText;

    @InjectView(R.id.password_edit_text)
    EditText mPasswordEditText;

    @InjectView(R.id.password_repeat_edit_text)
    EditText mPasswordRepeatEditText;

    @InjectView(R.id.sign_up_info_text_view)
    TextView signUpInfoTextView;

    @OnClick(R.id.fragment_profile_sign_up_step_2__use_email_button)
    protected void useEmail() {
        final String email = mEmailEditText.getText().toString();
        final String password = mPasswordEditText.getText().toString();
        final String passwordRepeat = mPasswordRepeatEditText.getText().toString();

        // Checks run in order, and only the first failure sets an error on its field and moves
        // focus there. The email test only looks for "@", so "a@" passes. The password needs at
        // least 6 characters, so "abc12" (5) is rejected, while "abc123" passes and is then
        // compared with the repeat.
        if (TextUtils.isEmpty(email)) {
            mEmailEditText.setError("Please enter your email here");
            mEmailEditText.requestFocus();
        } else if (!email.contains("@")) {
            mEmailEditText.setError("Email address is not valid");
            mEmailEditText.requestFocus();
        } else if (TextUtils.isEmpty(password)) {
            mPasswordEditText.setError("Password can not be empty");
            mPasswordEditText.requestFocus();
        } else if (password.length() < 6) {
            mPasswordEditText.setError("Password is too short");
            mPasswordEditText.requestFocus();
        } else if (!password.equals(passwordRepeat)) {
            mPasswordRepeatEditText.setError("Passwords don't match");
            mPasswordRepeatEditText.requestFocus();
        } else {
            // Only after every check has passed: in connect mode the parent links the email to
            // the signed-in profile, otherwise it signs up.
            if (connect) {
                loginWithEmail(email, password);
            } else {
                signupWithEmail(email, password);
            }
        }
    }

    @Override
    public String getTitle(Context context) {
        return "Sign Up";
    }

    public static SignupStep2Fragment newInstance(boolean connect) {
        final Bundle b = new Bundle();
        b.putBoolean(CONNECT, connect);

        final SignupStep2Fragment fragment = new SignupStep2Fragment();
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Utils.clickify(signUpInfoTextView, "TOS", () ->
                getBaseActivity().
                        switchContent(
                                WebViewFragment.newInstance("TOS",
                                        "file:///android_asset/terms.html",
                                        true)));
        Utils.clickify(signUpInfoTextView, "Privacy Policy", () ->
                getBaseActivity().
                        switchContent(
                                WebViewFragment.newInstance("Privacy Policy",
                                        "file:///android_asset/privacy_policy.html",
                                        true)));

        // Sets the default typeface and a PasswordTransformationMethod on both password fields, so
        // they render in that typeface with masked characters whatever the layout sets.
        mPasswordEditText.setTypeface(Typeface.DEFAULT);
        mPasswordRepeatEditText.setTypeface(Typeface.DEFAULT);
        mPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());
        mPasswordRepeatEditText.setTransformationMethod(new PasswordTransformationMethod());
    }

    @OnClick(R.id.fragment_profile_sign_up_step_2__already_have_profile_button)
    public void onAlreadyHaveAProfileClick() {
        // The back step runs before the switch, so LoginFragment is shown after whatever
        // onBackPressed does to this screen.
        getBaseActivity().onBackPressed();
        getBaseActivity().switchContent(LoginFragment.newInstance());
    }
}
