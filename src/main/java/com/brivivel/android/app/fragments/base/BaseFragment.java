/*
 * The root class of the app's screens. It holds two hooks the hosting activity queries: the title
 * shown in the action bar and whether the notifications item is shown; both default to off.
 */
package com.brivivel.android.app.fragments.base;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * The root of every screen the activities show as their content.
 */
public class BaseFragment extends Fragment {

    /**
     * The action bar title of this screen, or null to show the application's name.
     */
    public String getTitle(Context context) {
        return null;
    }

    /**
     * Whether the activity offers the notifications item in the action bar while this screen is
     * shown.
     */
    public boolean isNotificationMenuVisible() {
        return false;
    }
}
