/*
 * Couples the toolbar search widget to an Rx stream: onCreateOptionsMenu inflates the search item,
 * restores a pending query into it and forwards every edit into a BehaviorSubject. Subclasses
 * subscribe to searchObs to filter their content. The subject lives as long as the fragment, so
 * the query survives menu rebuilds and view recreation.
 */
package com.brivivel.android.app.fragments.base;

import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.brivivel.android.app.R;
import com.brivivel.android.app.widget.SearchWidget;

import rx.Observable;
import rx.subjects.BehaviorSubject;

/**
 * A screen with the search field (menu item action_search) in the action bar. {@link #searchObs}
 * emits the current query at once ("" while nothing is typed) and every change after it.
 */
public abstract class SearchableFragment extends BaseAppFragment {

    /**
     * Seeded with "" so the subject always holds a value; new subscribers receive it at once and
     * the blocking read below never waits.
     */
    private final BehaviorSubject<String> mSearchQuery = BehaviorSubject.create("");

    /**
     * Exposed only as an Observable, so callers can listen but cannot emit.
     */
    public Observable<String> searchObs = mSearchQuery;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu is never called and the search item
        // never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_searchable, menu);

        // A menu built again (e.g. back from another screen) shows the query still in force.
        final String query = mSearchQuery.toBlocking().first();
        if (!TextUtils.isEmpty(query)) {
            MenuItem item = menu.findItem(R.id.action_search);
            MenuItemCompat.expandActionView(item);
            ((SearchView) MenuItemCompat.getActionView(item)).setQuery(query, false);
        }

        SearchWidget.from(getActivity(), menu).setOnSearchQuerryChangedListener(
                new SearchWidget.OnSearchQuerryChangedListener() {
                    @Override
                    public void onSearchQuerryChanged(String query) {
                        // A null query is normalised to "", so subscribers never see null and ""
                        // always means no filter.
                        mSearchQuery.onNext(query == null ? "" : query);
                    }

                    @Override
                    public void onSearchClosed() {
                        // Closing the search clears the filter, exactly as if the text had been
                        // erased.
                        mSearchQuery.onNext("");
                    }
                });
    }
}
