/*
 * A static info screen with one action: the demo button replaces the activity's content with the
 * demo request form. Its title comes from string resources and its layout from
 * fragment_powered_by_brivivel.
 */
package com.brivivel.android.app.fragments;

import android.content.Context;
import android.os.Bundle;

import butterknife.OnClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;

/**
 * The "powered by" page of the left menu: a word about the platform and the way to request a demo.
 */
public class PoweredByBrivivelFragment extends BaseAppFragment {

    public static PoweredByBrivivelFragment newInstance() {
        final PoweredByBrivivelFragment fragment = new PoweredByBrivivelFragment();
        // Gives the instance an empty, non-null arguments bundle, as the other screen factories
        // do.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_powered_by_brivivel;
    }

    @OnClick(R.id.request_a_demo_button)
    public void onRequestADemoClick() {
        // Opens the form through the base activity's content switch, which navigates from this
        // screen to the form.
        getBaseActivity().switchContent(RequestADemoFragment.newInstance());
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.powered_by_title);
    }
}
