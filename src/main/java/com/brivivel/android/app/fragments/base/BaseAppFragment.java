/*
 * Every screen passes through these hooks in order: onAttach stores the activity and injects
 * dependencies, onCreateView inflates and binds views, and onResume sets the action bar title.
 * Subclasses register Rx subscriptions in one of three lists by the lifecycle point at which they
 * must end. onPause, onDestroyView and onDestroy each unsubscribe and empty their list before
 * calling super. The attached activity must be a BaseAppActivity.
 */
package com.brivivel.android.app.fragments.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.utils.Injectable;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;

/**
 * Base of the app's screens: inflates {@link #getLayoutResource()} and binds its views with
 * Butterknife, injects {@link Injectable} subclasses from the activity's object graph before their
 * onCreate runs, and releases Rx subscriptions on pause, view destruction or destruction.
 */
public abstract class BaseAppFragment extends BaseFragment {

    public static final String PARAM_IS_LAUNCHED_FROM_GUIDE = "BaseAppFragment.PARAM_IS_LAUNCHED_FROM_GUIDE";

    /**
     * Each list holds the subscriptions to end at its lifecycle point; a list is emptied each time
     * it runs, so it only holds what was registered since then.
     */
    private final List<Subscription> mOnDestroySubscriptions = new ArrayList<>();
    private final List<Subscription> mOnDestroyViewSubscriptions = new ArrayList<>();
    private final List<Subscription> mOnPauseSubscriptions = new ArrayList<>();
    private BaseAppActivity mBaseActivity;

    /**
     * The layout inflated by onCreateView; 0 means the fragment has no view of its own.
     */
    protected int getLayoutResource() {
        return 0;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the screen is shown by any other activity type.
        mBaseActivity = (BaseAppActivity) activity;
        if (this instanceof Injectable) {
            // Runs in onAttach, so injected fields are set before onCreate and onViewCreated use
            // them.
            getBaseActivity().getObjectGraph().inject(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no layout, ButterKnife is never run, so such a screen must not rely on injected
        // views.
        if (getLayoutResource() == 0) {
            return null;
        }
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(getLayoutResource(), container, false);
        ButterKnife.inject(this, view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the activity's content screen owns the action bar title.
        if (getParentFragment() == null && getBaseActivity().getContentFragment() == this) {
            getBaseActivity().setupTitle(this);
        }
    }

    @Override
    public void onPause() {
        // Unsubscribes before super, so no callback from a registered stream runs after the screen
        // has paused.
        unsubscribeAll(mOnPauseSubscriptions);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        unsubscribeAll(mOnDestroyViewSubscriptions);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        unsubscribeAll(mOnDestroySubscriptions);
        super.onDestroy();
    }

    /**
     * Clearing matters because the same list runs again on each pause; a resumed screen
     * re-registers its subscriptions and starts from an empty list.
     */
    private static void unsubscribeAll(List<Subscription> subscriptions) {
        for (Subscription subscription : subscriptions) {
            subscription.unsubscribe();
        }
        subscriptions.clear();
    }

    protected void unsubscribeOnDestroy(Subscription subscription) {
        mOnDestroySubscriptions.add(subscription);
    }

    protected void unsubscribeOnDestroyView(Subscription subscription) {
        mOnDestroyViewSubscriptions.add(subscription);
    }

    /**
     * A subscription registered here lasts one resume-to-pause cycle and must be registered again
     * on the next resume.
     */
    protected void unsubscribeOnPause(Subscription subscription) {
        mOnPauseSubscriptions.add(subscription);
    }

    /**
     * The activity the screen was attached to, kept after it leaves (e.g. a login screen that goes
     * back twice, then opens the next screen).
     */
    public BaseAppActivity getBaseActivity() {
        return mBaseActivity;
    }

    /**
     * A section title row (layout title_text_view) for lists built of several adapters.
     */
    protected View generateTitle(String title) {
        // Inflated with no parent, so the root of title_text_view must itself be a TextView for
        // the cast below.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.title_text_view, null);
        ((TextView) view).setText(title);
        return view;
    }

    /**
     * Leaves the activity's current content screen, also when called from a child fragment.
     */
    protected void closeFragment() {
        // Delegates to the activity, which closes its content screen whatever fragment makes the
        // call.
        getBaseActivity().closeContent();
    }
}
