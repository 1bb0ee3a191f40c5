/*
 * Shows the account settings screen by placing two child fragments in its layout: the social
 * account panel and the profile settings panel. The child fragments are added once, when the view
 * is first created, and the title comes from a string resource.
 */
package com.brivivel.android.app.fragments.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;

/**
 * Account settings of a multi-event app, opened from the left menu: the linked social accounts and
 * the general settings (messages, badges, logout, legal pages). A single-event app shows these
 * panels in its badge settings instead.
 */
public class AppSettingsFragment extends BaseAppFragment {

    public static AppSettingsFragment newInstance() {
        final AppSettingsFragment fragment = new AppSettingsFragment();
        // An empty Bundle rather than null, so code that reads getArguments() after newInstance
        // gets a Bundle.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_app_settings;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After a restore the child manager brings the panels back by itself.
        if (savedInstanceState == null) {
            // Both adds go in one transaction and are committed together, and the two panel ids
            // must exist in fragment_app_settings.
            getChildFragmentManager().beginTransaction()
                    .add(R.id.social_settings_panel, SocialPanelFragment.newInstance(false, null))
                    .add(R.id.general_settings_panel, ProfileSettingsFragment.newInstance())
                    .commit();
        }
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.app_settings_title);
    }
}
