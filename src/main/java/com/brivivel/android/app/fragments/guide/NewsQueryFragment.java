/*
 * Loads the RSS feed whose url comes from the arguments and lists its entries, narrowed by the
 * search text of the parent PagerFragment. Each onRefresh pushes a signal into updateRequests,
 * which onCreate maps to a feed fetch that also pulls an image url out of every entry's content.
 * onViewCreated pairs the latest feed with the latest search word, keeps entries whose title or
 * snippet contains the word, and swaps them into the adapter. Tapping an entry opens
 * AboutDetailsFragment with its title and full content.
 */
package com.brivivel.android.app.fragments.guide;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;

import butterknife.OnItemClick;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.guide.NewsAdapter;
import com.brivivel.android.app.fragments.base.BaseQueryFragment;
import com.brivivel.android.app.model.rss.RssFeed;
import com.brivivel.android.app.rest.RssClient;
import com.brivivel.android.app.utils.Injectable;
import com.brivivel.android.app.utils.Utils;
import com.brivivel.android.app.widget.ProgressLayout;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.PublishSubject;

import timber.log.Timber;

public class NewsQueryFragment extends BaseQueryFragment
        implements SwipeRefreshLayout.OnRefreshListener, Injectable {

    /**
     * Group 1 is the src value of the first img tag, between single or double quotes; for content
     * <img alt='a' src='pic.png'> it is pic.png.
     */
    private static final Pattern FIND_IMAGE_SRC_PATTERN =
            Pattern.compile("<img.+?src=[\\\"'](.+?)[\\\"'].*?>");

    @Inject RssClient mRssClient;

    private Observable<RssFeed> mRssFeedObservable;
    /**
     * A PublishSubject only reaches its current subscribers, so a refresh sent before
     * onViewCreated subscribes is lost.
     */
    private PublishSubject<Void> updateRequests = PublishSubject.create();

    private String mFeedUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFeedUrl = getArguments().getString(PARAM_ARG);

        // switchMap drops a fetch still in flight when a new refresh arrives, so only the newest
        // response is shown.
        mRssFeedObservable = updateRequests.switchMap(
                aVoid -> mRssClient.getRssFeed(mFeedUrl, 50).map(
                        rssFeedResponse -> rssFeedResponse.responseData.feed
                )
        )
        .doOnNext(rssFeed -> {
            // Runs before observeOn, on whatever thread the client emits on; entries without an
            // img tag keep their existing imageURL.
            for (RssFeed.RssEntry entry : rssFeed.entries) {
                Matcher m = FIND_IMAGE_SRC_PATTERN.matcher(entry.content);
                if (m.find()) {
                    entry.imageURL = m.group(1);
                }
            }
        })
        .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Timber.d("getParentFragment()" + getParentFragment());
        super.onViewCreated(view, savedInstanceState);

        mSwipeRefreshLayout.setOnRefreshListener(this);
        mProgressLayout.switchState(ProgressLayout.State.PROGRESS);

        NewsAdapter newsAdapter = new NewsAdapter(getActivity());
        mListView.setAdapter(newsAdapter);

        // doOnEach fires on values and errors alike, so the progress view and the swipe spinner
        // are cleared on failure too; retry then resubscribes upstream so later pulls to refresh
        // still fetch.
        Observable<RssFeed> rssFeedObservable = mRssFeedObservable.doOnEach(rssFeedNotification -> {
            mProgressLayout.switchState(ProgressLayout.State.CONTENT);
            mSwipeRefreshLayout.setRefreshing(false);
        })
        .doOnError(e -> {
            Timber.e(e, "Error while loading News from %s", mFeedUrl);
            Utils.showAlert(getActivity(), "Error");
        })
        .retry();

        // The parent must be a PagerFragment, and nothing is shown until its search stream has
        // emitted at least once, since combineLatest waits for both sources.
        Observable<String> searchObs = ((PagerFragment) getParentFragment()).searchObs;

        // A new search word re-filters the last feed without fetching again; the match ignores
        // case, so "rain" keeps an entry titled "Rain delay".
        unsubscribeOnDestroyView(
                Observable.combineLatest(
                        rssFeedObservable,
                        searchObs,
                        (rssFeed, searchWord) -> new Pair<>(rssFeed, searchWord)
                )
                .flatMap(pair -> Observable.from(pair.first.entries)
                        .filter(entry -> TextUtils.isEmpty(pair.second)
                                || entry.title.toLowerCase().contains(pair.second.toLowerCase())
                                || entry.contentSnippet.toLowerCase().contains(pair.second.toLowerCase()))
                        .toList()
                )
                .subscribe(entries -> newsAdapter.swap(entries))
        );

        // Called after subscribing so the subject's first request is seen and the initial load
        // starts.
        onRefresh();
    }

    @Override
    public void onRefresh() {
        // null is the only value a Void signal can carry, and switchMap ignores it.
        updateRequests.onNext(null);
    }

    @OnItemClick(R.id.list)
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RssFeed.RssEntry entry = (RssFeed.RssEntry) parent.getAdapter().getItem(position);
        getBaseActivity().switchContent(AboutDetailsFragment.newInstance(entry.title, entry.content));
    }

}
