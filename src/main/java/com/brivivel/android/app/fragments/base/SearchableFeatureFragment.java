/*
 * Filters a feature's items against search queries off the main thread, hands the result to the
 * subclass's bindList, and keeps the list's scroll position across reloads and resumes. bindView
 * subscribes to searchObs, filters each new query on the io scheduler, and delivers the result on
 * the main thread to onItemsLoaded. onItemsLoaded binds the list, restores the saved position and
 * installs a scroll listener that records the first visible index and its top offset. onResume
 * reads those two fields again to put the list back where it was.
 */
package com.brivivel.android.app.fragments.base;

import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;

import com.brivivel.android.app.fragments.slidingmenu.SearchFragment;
import com.brivivel.android.app.model.features.HasItems;
import com.brivivel.android.app.model.features.HasPriority;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.items.SearchableItem;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

/**
 * Base class for all features which should support search
 *
 * @param <Z> type of feature's inner items
 * @param <T> feature type
 */
public abstract class SearchableFeatureFragment<Z extends SearchableItem & HasPriority, T extends Feature & HasItems<Z>>
        extends AbstractFeatureFragment<T> {

    /**
     * -1 means no position has been recorded yet, so restoreListPosition does nothing until a
     * scroll has stored an index.
     */
    private int mSavedIndex = -1;
    /**
     * Pixel offset of the first visible child's top. Paired with mSavedIndex so
     * setSelectionFromTop can restore a partly scrolled row exactly.
     */
    private int mSavedTop = 0;

    @Override
    protected void bindView(T feature) {
        // distinctUntilChanged drops a query equal to the previous one, so repeating the same text
        // does not filter and rebind again.
        final Observable<List> filteredItems = searchObs.distinctUntilChanged()
                .observeOn(Schedulers.io())
                .map(query -> filterItems(feature, query)) ;
        unsubscribeOnDestroyView(filteredItems
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(items -> onItemsLoaded(feature, items), SearchableFeatureFragment::logError));

    }

    /**
     * Returns null when the feature has no items, the feature's own list when the query is empty,
     * and otherwise a new list of matching items in their original order. The query is lower-cased
     * before matching, so "Talk" is passed to SearchFragment.match as "talk".
     */
    private static List filterItems(Feature feature, String query) {
        Timber.d("search query = %s", query);
        List filtered = null;
        if(null == ((HasItems) feature).getItems()) {
            filtered = null;
        } else if (TextUtils.isEmpty(query))
            filtered = ((HasItems) feature).getItems();
        else {
            filtered = new ArrayList();
            for(Object item: ((HasItems) feature).getItems()) {
                if (SearchFragment.match(query.toLowerCase(), (SearchableItem) item))
                    filtered.add(item);
            }
        }
        return filtered;
    }

    private void onItemsLoaded(Feature feature, List items) {
        // A null result from filterItems becomes an empty list, so bindList never receives null.
        bindList(items == null? new ArrayList() : items, (T) feature);
        restoreListPosition();
        // A new listener replaces the old one on every load, so only one listener records
        // positions.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {
            }

            public void onScroll(final AbsListView view, final int firstVisibleItem,
                                 final int visibleItemCount, final int totalItemCount) {
                mSavedIndex = mListView.getFirstVisiblePosition();
                View v = mListView.getChildAt(0);
                // The top of child 0 is negative when that row is partly scrolled off. With no
                // children the offset falls back to 0.
                mSavedTop = (v == null) ? 0 : v.getTop();
            }
        });
    }

    private static void logError(Throwable ex) {
        Timber.e(ex, "ERROR");
    }

    private void restoreListPosition() {
        if(mSavedIndex >= 0)
            mListView.setSelectionFromTop(mSavedIndex, mSavedTop);
    }

    @Override
    public void onResume() {
        super.onResume();
        restoreListPosition();
    }

    /**
     * Called on the main thread with the filtered items, which may be the feature's own list or an
     * empty list.
     */
    public abstract void bindList(List<Z> items, T feature);
}
