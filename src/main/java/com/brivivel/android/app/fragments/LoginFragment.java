/*
 * Shows the login form and routes its buttons. The sign-in button checks that the email and
 * password fields are filled before handing them to the inherited loginWithEmail. Each of the four
 * social buttons passes its own fixed code to the inherited loginWith, and the "Forgot Password?"
 * link swaps in the first password-reset screen.
 */
package com.brivivel.android.app.fragments;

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
import com.brivivel.android.app.fragments.base.BaseLoginFragment;
import com.brivivel.android.app.fragments.profile.ResetPasswordStep1Fragment;
import com.brivivel.android.app.utils.Utils;

public class LoginFragment extends BaseLoginFragment {
    @InjectView(R.id.password_edit_text)
    EditText passwordEditText;
    @InjectView(R.id.email_edit_text)
    EditText emailEditText;
    @InjectView(R.id.forgot_password_text_view)
    TextView forgotPasswordTextView;

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_profile_login;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Utils.clickify(forgotPasswordTextView, "Forgot Password?", this::onForgotPasswordClick);
        // Resetting the typeface before applying the transformation keeps the password field in
        // the same default font as the email field instead of the monospace face Android tends to
        // use for password input, while the transformation still masks every character.
        this.passwordEditText.setTypeface(Typeface.DEFAULT);
        this.passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
    }

    private void onForgotPasswordClick() {
        getBaseActivity().switchContent(ResetPasswordStep1Fragment.newInstance());
    }

    @OnClick(R.id.signin_button)
    protected void signin() {
        String email = emailEditText.getText().toString();
        String password = passwordEditText.getText().toString();

        // Email is checked first, so when both fields are empty only the email field gets the
        // error and focus. TextUtils.isEmpty only tests for zero length, so a field of spaces
        // passes and is sent as typed.
        if (TextUtils.isEmpty(email)) {
            emailEditText.setError("Please enter your email here");
            emailEditText.requestFocus();
        } else if (TextUtils.isEmpty(password)) {
            passwordEditText.setError("Please enter your password here");
            passwordEditText.requestFocus();
        } else {
            super.loginWithEmail(email, password);
        }
    }

    @OnClick(R.id.linked_in_button)
    public void onLinkedInClick(){
        // The four social handlers differ only in the code they pass to loginWith, which decides
        // what happens next.
        loginWith(2);
    }

    @OnClick(R.id.facebook_login_button)
    public void onFacebookClick(){
        loginWith(4);
    }

    @OnClick(R.id.twitter_login_button)
    public void onTwitterClick(){
        loginWith(1);
    }

    @OnClick(R.id.google_plus_login_button)
    public void onGooglePlusClick(){
        loginWith(3);
    }

    @Override
    public String getTitle(Context context) {
        return "Log In";
    }
}
