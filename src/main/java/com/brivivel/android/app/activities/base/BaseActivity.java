package com.brivivel.android.app.activities.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseFragment;
import com.brivivel.android.app.ui.Source;

/**
 * An activity whose screens are fragments shown one at a time in the container content_frame of
 * its layout.
 */
public abstract class BaseActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().addOnBackStackChangedListener(this::supportInvalidateOptionsMenu);
    }

    /**
     * The screen shown now, or null before the first switch.
     */
    public Fragment getContentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Shows the fragment on top of the current screen; Back returns to the current one.
     */
    public void switchContent(BaseFragment fragment) {
        switchContent(fragment, Source.FRAGMENT, false, true);
    }

    public void switchContent(BaseFragment fragment, boolean clearBackStack, boolean addToBackStack) {
        switchContent(fragment, Source.FRAGMENT, clearBackStack, addToBackStack);
    }

    /**
     * Replaces the screen shown now with the fragment.
     *
     * @param source         where the switch comes from; see {@link #onContentSwitched(Source)}
     * @param clearBackStack first drop every screen kept for Back, down to the root screen
     * @param addToBackStack keep the replaced screen, so that Back returns to it; without it the
     *                       fragment takes the replaced screen's place
     */
    public void switchContent(BaseFragment fragment, Source source, boolean clearBackStack, boolean addToBackStack) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (clearBackStack && fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction()
                .replace(R.id.content_frame, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commitAllowingStateLoss();
        onContentSwitched(source);
    }

    /**
     * Called after each content switch is scheduled.
     */
    protected void onContentSwitched(Source source) {
        supportInvalidateOptionsMenu();
    }

    /**
     * Leaves the current screen: back to the one under it, or out of the activity when it is the
     * root screen.
     */
    public void closeContent() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        } else {
            finish();
        }
    }
}
