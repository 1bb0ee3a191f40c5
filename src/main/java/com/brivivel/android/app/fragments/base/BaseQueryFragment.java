/*
 * Gives query pages a default layout (a list inside a swipe-refresh layout inside a progress
 * layout) and colors the refresh spinner once the view exists. The argument under PARAM_ARG is
 * stored here and read by subclasses. All three views are optional, so a subclass may override
 * getLayoutResource with a layout lacking any of them.
 */
package com.brivivel.android.app.fragments.base;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import butterknife.InjectView;
import butterknife.Optional;

import com.brivivel.android.app.R;
import com.brivivel.android.app.widget.ProgressLayout;

/**
 * A page of a pager screen that shows the result of one query, given as the argument
 * {@link #PARAM_ARG}. The default layout holds a pull-to-refresh list in a progress layout; a
 * subclass with its own layout may leave out the list and the swipe layout.
 */
public abstract class BaseQueryFragment extends BaseAppFragment {

    /**
     * Argument key for the page's query; this class only defines it, and subclasses read it.
     */
    public static final String PARAM_ARG = "BaseQueryFragment.PARAM_ARG";

    @Optional @InjectView(R.id.list)
    protected ListView mListView;

    @Optional @InjectView(R.id.swipe_layout)
    protected SwipeRefreshLayout mSwipeRefreshLayout;

    @Optional @InjectView(R.id.progress_layout)
    protected ProgressLayout mProgressLayout;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_base_query;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Guard for subclass layouts without the swipe layout.
        if (mSwipeRefreshLayout != null) {
            // Takes color resource ids, not color values, cycled by the refresh spinner.
            mSwipeRefreshLayout.setColorScheme(R.color.appearance_light_blue, R.color.appearance_green,
                    R.color.appearance_yellow, R.color.appearance_red);
        }
    }
}
