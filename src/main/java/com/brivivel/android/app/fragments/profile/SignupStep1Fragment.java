/*
 * First sign-up screen, offering email sign-up, a switch to the login screen, and four social
 * logins delegated to BaseLoginFragment. Each social button starts loginWith with its own numeric
 * id and shows the progress state. The state returns to content either in loginedAction, after the
 * parent handles a finished login, or in onError for the two login request ids. Once the view
 * exists, the "TOS" and "Privacy Policy" phrases in the info text become links to bundled HTML
 * pages.
 */
package com.brivivel.android.app.fragments.profile;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.androidsocialnetworks.lib.SocialPerson;
import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.LoginFragment;
import com.brivivel.android.app.fragments.WebViewFragment;
import com.brivivel.android.app.fragments.base.BaseLoginFragment;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.ProgressLayout;

public class SignupStep1Fragment extends BaseLoginFragment {

    public static SignupStep1Fragment newInstance() {
        return new SignupStep1Fragment();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_profile_sign_up_step_1;
    }

    @InjectView(R.id.progress_layout)
    protected ProgressLayout mProgressLayout;

    @InjectView(R.id.sign_up_info_text_view)
    TextView signUpInfoTextView;

    @OnClick(R.id.fragment_profile_sign_up__use_email_button)
    protected void useEmail() {
        // Built with the plain constructor, so SignupStep2Fragment gets no arguments and its
        // connect flag keeps the value BaseLoginFragment gives it.
        getBaseActivity().switchContent(new SignupStep2Fragment());
    }

    @OnClick(R.id.fragment_profile_sign_up__signin_button)
    protected void signin() {
        getBaseActivity().switchContent(LoginFragment.newInstance());
    }

    @OnClick(R.id.fragment_profile_sign_up_signin_layout__linkedin_button)
    public void onLinkedInClick() {
        // loginWith is called before the progress state is shown; in this class the state is
        // cleared again only by onError or loginedAction.
        loginWith(2);
        mProgressLayout.switchState(ProgressLayout.State.PROGRESS);
    }

    @OnClick(R.id.fragment_profile_sign_up__facebook_button)
    public void onFacebookClick() {
        loginWith(4);
        mProgressLayout.switchState(ProgressLayout.State.PROGRESS);
    }

    @OnClick(R.id.fragment_profile_sign_up_signin_layout__twitter_button)
    public void onTwitterClick() {
        loginWith(1);
        mProgressLayout.switchState(ProgressLayout.State.PROGRESS);
    }

    @OnClick(R.id.fragment_profile_sign_up__gmail_button)
    public void onGooglePlusClick() {
        loginWith(3);
        mProgressLayout.switchState(ProgressLayout.State.PROGRESS);
    }

    @Override
    public void onError(int socialNetworkID, String requestID, String errorMessage, Object data) {
        super.onError(socialNetworkID, requestID, errorMessage, data);

        // Only errors for these two request ids clear the progress state; errors for any other
        // request leave the screen as it is.
        if ("SocialNetwork.REQUEST_LOGIN".equals(requestID) ||
                "SocialNetwork.REQUEST_LOGIN2".equals(requestID)) {
            mProgressLayout.switchState(ProgressLayout.State.CONTENT);
        }
    }

    @Override
    public void onRequestSocialPersonSuccess(int id, SocialPerson socialPerson) {
        super.onRequestSocialPersonSuccess(id, socialPerson);
    }

    @Override
    protected void loginedAction(Boolean isRegistered, SocialPerson sp) {
        super.loginedAction(isRegistered, sp);
        // Runs after the parent's handling, so the content state comes back once the login outcome
        // has been processed.
        mProgressLayout.switchState(ProgressLayout.State.CONTENT);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each clickify call targets one phrase in the same TextView, and its link opens
        // WebViewFragment on a local asset file.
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
    }
}
