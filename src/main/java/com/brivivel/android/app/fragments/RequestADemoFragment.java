/*
 * Collects a name, email and phone number for a demo request and checks the required fields. It
 * then sends them through HoustonProvider.requestADemo and switches between the form, progress and
 * success panels according to the boolean result. The go-back button hands off to the activity's
 * back handling.
 */
package com.brivivel.android.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.ProgressLayout;

import javax.inject.Inject;

import rx.android.schedulers.AndroidSchedulers;

public class RequestADemoFragment extends BaseAppFragment implements Injectable {

    @InjectView(R.id.name_edit_text) protected TextView mNameEditText;
    @InjectView(R.id.email_edit_text) protected TextView mEmailEditText;
    @InjectView(R.id.phone_edit_text) protected TextView mPhoneEditText;
    @InjectView(R.id.submit_button) protected View mSubmitButton;
    @InjectView(R.id.progress_layout) protected ProgressLayout mProgressLayout;
    @InjectView(R.id.form_container) protected View mFormContainer;
    @InjectView(R.id.success_container) protected View mSuccessContainer;

    @Inject HoustonProvider mHoustonProvider;

    public static RequestADemoFragment newInstance() {
        return new RequestADemoFragment();
    }

    public RequestADemoFragment() {
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_request_a_demo;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @OnClick(R.id.submit_button)
    public void onSubmitClick() {
        final String paramName = mNameEditText.getText().toString();
        final String paramEmail = mEmailEditText.getText().toString();
        final String paramPhone = mPhoneEditText.getText().toString();
        // Only name and email are required; an empty phone is sent as typed. Whitespace-only text
        // counts as filled.
        if (TextUtils.isEmpty(paramName)) {
            Utils.showAlert(getActivity(), "Please enter your name.");
        } else if (TextUtils.isEmpty(paramEmail)) {
            Utils.showAlert(getActivity(), "Please enter email.");
        } else {
            // The form is hidden while the request runs, so it cannot be submitted a second time
            // before the result arrives.
            mProgressLayout.switchState(ProgressLayout.State.PROGRESS);
            mFormContainer.setVisibility(View.GONE);
            // The third argument is always an empty string. The result is handled on the main
            // thread, and the subscription ends when the fragment is destroyed.
            unsubscribeOnDestroy(mHoustonProvider.requestADemo(paramName, paramEmail, "", paramPhone).observeOn(AndroidSchedulers.mainThread()).subscribe(this::onSubmitResult));
        }
    }

    //
    // Internal methods
    //

    private void onSubmitResult(Boolean ok) {
        // Both branches return the progress layout to content. On failure the form reappears with
        // the typed values still in its fields, so the user can retry without re-entering them.
        if (ok) {
            mProgressLayout.switchState(ProgressLayout.State.CONTENT);
            mFormContainer.setVisibility(View.GONE);
            mSuccessContainer.setVisibility(View.VISIBLE);
        } else {
            Utils.showAlert(getActivity(), "Error");
            mProgressLayout.switchState(ProgressLayout.State.CONTENT);
            mFormContainer.setVisibility(View.VISIBLE);
            mSuccessContainer.setVisibility(View.GONE);
        }
    }

    @OnClick(R.id.go_back_button)
    public void onGoBackClick() {
        getBaseActivity().onBackPressed();
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.powered_by_request_a_demo);
    }
}
