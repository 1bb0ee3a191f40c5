/*
 * Base for fragments that each show one feature taken from the application config. A fragment is
 * built through create with the feature's id and name as arguments. onCreate reads the id, and
 * onCreateView wraps a list layout in a swipe-to-refresh container. onViewCreated then subscribes
 * to the config, finds the feature by that id and passes it to the subclass's bindView.
 * Subscriptions are registered to end on destroy or view destroy, so they stop with the fragment's
 * lifecycle.
 */
package com.brivivel.android.app.fragments.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.annotations.BriefcaseEventId;
import com.brivivel.android.app.fragments.TimeLineFragment;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.providers.HoustonProvider;
import com.brivivel.android.app.repository.HelperRepository;
import com.brivivel.android.app.ui.Source;
import com.brivivel.android.app.utils.Injectable;

import javax.inject.Inject;

import rx.android.observables.AndroidObservable;

public abstract class AbstractFeatureFragment<T extends Feature> extends SearchableFragment implements Injectable {

    /**
     * Taken from the arguments in onCreate and used as the lookup key into each config emission.
     */
    protected String featureId;

    @BriefcaseEventId @Inject protected String mBriefcaseEventId;
    @Inject protected HelperRepository mHelperRepository;
    @Inject protected HoustonProvider mHoustonProvider;

    @InjectView(R.id.list) protected ListView mListView;
    @InjectView(R.id.empty_text) protected TextView mEmptyTextView;

    protected View mContentView;
    protected SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * The "featureId" and "title" keys must match the ones read in onCreate and getTitle; the cast
     * to F holds because clazz names the class that is instantiated.
     */
    public static <T extends Feature, F extends AbstractFeatureFragment<T>> F create(
            T feature, Class<F> clazz, Context context) {
        Bundle bundle = new Bundle();
        bundle.putString("featureId", feature.id);
        bundle.putString("title", feature.name);
        return (F) Fragment.instantiate(context, clazz.getName(), bundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is null for a fragment built without a bundle, so instances are expected to
        // come from create.
        featureId = getArguments().getString("featureId");
        // Provider errors are only logged, and this subscription lives until onDestroy.
        unsubscribeOnDestroy(mHoustonProvider.errors()
                .subscribe(error -> Log.e("feature fragment", "checking error handling", error)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_abstract_feature, container, false);
        // Inflated without a parent so it can be added as the swipe layout's child.
        mContentView = inflater.inflate(R.layout.list, null);
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_layout);
        mSwipeRefreshLayout.addView(mContentView);
        // Runs after addView, so views inside the added list layout can be found from rootView.
        ButterKnife.inject(this, rootView);
        return rootView;
    }

    @Override
    public String getTitle(Context context) {
        // The title comes from the name stored at creation, not from the current config.
        return getArguments().getString("title");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            Log.d("feature_fragment", "refreshing app");
            // Each pull adds one more subscription, kept until the view is destroyed; each emitted
            // flag shows or hides the spinner.
            unsubscribeOnDestroyView(mHoustonProvider.refresh()
                    .subscribe(loading -> mSwipeRefreshLayout.setRefreshing(loading)));
        });
        mSwipeRefreshLayout.setColorScheme(R.color.appearance_light_blue, R.color.appearance_green,
                R.color.appearance_yellow, R.color.appearance_red);

        unsubscribeOnDestroyView(AndroidObservable.bindFragment(this, mHoustonProvider.getApplicationConfig())
                .subscribe(config -> {
                    Feature feature = config.data.getFeatureById(featureId);
                    // If the config no longer holds this id, the screen falls back to a new
                    // timeline.
                    if(feature == null) {
                        getBaseActivity().switchContent(new TimeLineFragment(), Source.FRAGMENT, true, false);
                    } else {
                        getBaseActivity().getSupportActionBar().setTitle(feature.name);
                        getBaseActivity().getSupportActionBar().setSubtitle(null);
                        // Unchecked cast: the config must hold the feature type that the subclass
                        // expects.
                        bindView((T) feature);
                    }
        }));
    }


    /**
     * Called again on every config emission that still contains the feature.
     */
    protected abstract void bindView(T feature);
}
