/*
 * Turns a feature whose items are pages into a pager of child fragments, with one page per item in
 * priority order. The feature type decides the page fragment class, and the keep-pages argument
 * decides how many pages stay alive. The search field pushes every edit into a BehaviorSubject,
 * which the pages can read through searchObs. The config subscription builds the adapter only once
 * per view, then refreshes the navigator.
 */
package com.brivivel.android.app.fragments.guide;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.fragments.base.BaseAppFragment;
import com.brivivel.android.app.model.features.HasItems;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.guide.page.ExhibitMapFeature;
import com.brivivel.android.app.model.features.guide.page.NewsFeature;
import com.brivivel.android.app.model.features.items.PagenableItem;
import com.brivivel.android.app.utils.DataUtils;
import com.brivivel.android.app.widget.NonSwipeableViewPager;
import com.brivivel.android.app.widget.PagerNavigator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.subjects.BehaviorSubject;

/**
 * A paged feature (exhibit maps, news feeds, Twitter streams): one page per item of the feature,
 * in priority order, with the navigator's previous/next buttons and title dropdown. The search
 * text above the pages filters the news and tweets shown.
 */
public class PagerFragment extends BaseAppFragment {

    /**
     * Keys carry the class name as a prefix so they cannot collide with other fragments'
     * arguments.
     */
    private static final String PARAM_FEATURE_ID = "PagerFragment.PARAM_FEATURE_ID";
    private static final String PARAM_FEATURE_NAME = "PagerFragment.PARAM_FEATURE_NAME";
    private static final String PARAM_KEEP_PAGES = "PagerFragment.PARAM_KEEP_PAGES";

    @InjectView(R.id.pager_navigator)
    PagerNavigator mPagerNavigator;

    @InjectView(R.id.pager)
    NonSwipeableViewPager mPager;

    @InjectView(R.id.pager_search_edit_text)
    EditText mSearchEditText;

    /**
     * Seeded with an empty string, so a subscriber always receives a value at once, even before
     * any typing.
     */
    private final BehaviorSubject<String> mSearchText = BehaviorSubject.create("");

    /**
     * The search text of the pager: the current text at once, then every change.
     */
    Observable<String> searchObs = mSearchText.distinctUntilChanged();

    public static PagerFragment newInstance(Feature feature) {
        // By default only the pages beside the current one are kept alive.
        return newInstance(feature, false);
    }

    /**
     * @param keepPages keep every page alive while the pager shows, so that pages that load once
     *                  (exhibit maps, news feeds) keep their content when the user comes back to
     *                  them; otherwise only the pages beside the current one are kept and the
     *                  others load again (Twitter streams come back fresh)
     */
    public static PagerFragment newInstance(Feature feature, boolean keepPages) {
        Bundle args = new Bundle();
        args.putString(PARAM_FEATURE_ID, feature.id);
        args.putString(PARAM_FEATURE_NAME, feature.name);
        args.putBoolean(PARAM_KEEP_PAGES, keepPages);
        PagerFragment fragment = new PagerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_pager;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only afterTextChanged is used, and it sends the whole text on each edit; the other two
        // callbacks are required by the interface.
        mSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mSearchText.onNext(s.toString());
            }
        });

        String featureId = getArguments().getString(PARAM_FEATURE_ID);
        // The subscription ends with the view, so a config arriving after the view is gone cannot
        // reach the stale views.
        unsubscribeOnDestroyView(getBaseActivity().getHoustonProvider().getApplicationConfig()
                .subscribe(config -> {
                    Feature feature = config.data.getFeatureById(featureId);
                    // The pages are set up once per view; a later config keeps the pages shown.
                    if (feature instanceof HasItems && mPager.getAdapter() == null) {
                        // A feature that is missing or has no items leaves the pager empty.
                        showPages(feature);
                    }
                }));
    }

    private void showPages(Feature feature) {
        List<PagenableItem> pages = new ArrayList<>();
        // This unchecked cast relies on the caller's instanceof HasItems check. Copying the items
        // into a new list keeps the sort from reordering the feature's own list, and null items
        // simply give an empty pager.
        List<? extends PagenableItem> items = ((HasItems<? extends PagenableItem>) feature).getItems();
        if (items != null) {
            pages.addAll(items);
        }
        Collections.sort(pages, new DataUtils.PriorityComparator());

        // Any HasItems feature that is neither an exhibit map nor news gets Twitter pages.
        Class<? extends Fragment> pageClass;
        if (feature instanceof ExhibitMapFeature) {
            pageClass = ExhibitMapQueryFragment.class;
            // maps are not filtered
            mSearchEditText.setVisibility(View.GONE);
        } else if (feature instanceof NewsFeature) {
            pageClass = NewsQueryFragment.class;
        } else {
            pageClass = TwitterQueryFragment.class;
        }

        // Setting the limit to one less than the page count keeps every page alive; with 4 pages
        // the limit is 3. With one page or none the default limit is left.
        if (getArguments().getBoolean(PARAM_KEEP_PAGES) && pages.size() > 1) {
            mPager.setOffscreenPageLimit(pages.size() - 1);
        }
        // The child fragment manager nests the pages in this fragment, so they are destroyed along
        // with it.
        mPager.setAdapter(new PagesAdapter(getChildFragmentManager(), getActivity(), pages, pageClass));
        // The navigator is refreshed only after the adapter is set, so it sees the pages and their
        // titles.
        mPagerNavigator.updaterUpdateed();
    }

    @Override
    public String getTitle(Context context) {
        // The title comes from the arguments, so it is available before any config arrives.
        return getArguments().getString(PARAM_FEATURE_NAME);
    }

    /**
     * The pages as child fragments of one class, each with its item's arguments.
     */
    private static class PagesAdapter extends FragmentPagerAdapter {

        private final Context mContext;
        private final List<PagenableItem> mPages;
        private final Class<? extends Fragment> mPageClass;

        PagesAdapter(FragmentManager fragmentManager, Context context, List<PagenableItem> pages,
                     Class<? extends Fragment> pageClass) {
            super(fragmentManager);
            mContext = context;
            mPages = pages;
            mPageClass = pageClass;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when no fragment is stored for the position.
            // Each page is built from the class name and its own item's arguments.
            return Fragment.instantiate(mContext, mPageClass.getName(), mPages.get(position).getArgs());
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mPages.get(position).getPageTitle(mContext);
        }

        @Override
        public int getCount() {
            return mPages.size();
        }
    }
}
