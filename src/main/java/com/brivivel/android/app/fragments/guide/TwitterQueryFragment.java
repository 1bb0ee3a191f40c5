/*
 * Shows tweets for one query in a pull-to-refresh list, narrowed by the parent pager's search
 * text. The query comes from the arguments and the client is set up in onCreate; onViewCreated
 * then runs a search once at start and again on each pull, keeps only the newest result, and
 * combines it with the latest search text to filter tweets by their text before swapping them into
 * the adapter. Failures switch the layout to an error state and stop the refresh spinner.
 */
package com.brivivel.android.app.fragments.guide;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import com.brivivel.android.app.R;
import com.brivivel.android.app.adapters.guide.TwitterAdapter;
import com.brivivel.android.app.fragments.base.BaseQueryFragment;
import com.brivivel.android.app.widget.ProgressLayout;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.util.async.Async;

import timber.log.Timber;

import twitter4j.Paging;
import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterQueryFragment extends BaseQueryFragment {

    private String queryStr;
    private Twitter mTwitter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The client is built from consumer and access credentials held in string resources, so
        // every search runs as that one account.
        TwitterFactory twitterFactory = new TwitterFactory(new ConfigurationBuilder()
                .setOAuthConsumerKey(getString(R.string.twitter_key))
                .setOAuthConsumerSecret(getString(R.string.twitter_secret))
                .build());
        mTwitter = twitterFactory.getInstance();

        AccessToken accessToken = new AccessToken(
                getString(R.string.twitter_access_token),
                getString(R.string.twitter_access_secret));
        mTwitter.setOAuthAccessToken(accessToken);
        queryStr = getArguments().getString(PARAM_ARG);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Timber.d("getParentFragment()" + getParentFragment());
        super.onViewCreated(view, savedInstanceState);

        mProgressLayout.switchState(ProgressLayout.State.PROGRESS);
        TwitterAdapter adapter = new TwitterAdapter(getActivity(), new ArrayList<>());
        mListView.setAdapter(adapter);

        // Emits straight away so the first search runs without a pull, then once per pull; each
        // pull also calls the config provider's refresh.
        Observable<Void> updates =
                Observable.concat(Observable.just((Void) null),
                        Observable.create((Observable.OnSubscribe<Void>) subscriber -> mSwipeRefreshLayout.setOnRefreshListener(() -> {
                            getBaseActivity().getHoustonProvider().refresh();
                            subscriber.onNext(null);
                        })));

        // switchMap drops a search still in progress when a refresh starts, so only the newest
        // result reaches the list. A failed search shows the error and ends alone, so that the
        // next pull searches again.
        Observable<List<Status>> tweetsObs =
                updates
                        .switchMap(any -> search(queryStr, null)
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnError(this::showError)
                                .onErrorResumeNext(Observable.<List<Status>>empty()));

        // The cast requires this fragment to be hosted inside a PagerFragment, whose search stream
        // supplies the filter text.
        Observable<String> searchObs = ((PagerFragment) getParentFragment()).searchObs;

        // combineLatest waits until both tweets and search text have emitted, then re-filters on
        // each new value of either; for example, a tweet containing Keynote passes a search of
        // keynote since both sides are lowercased, and an empty search passes every tweet.
        Subscription subscription =
                Observable.combineLatest(tweetsObs, searchObs, Pair::new)
                        .flatMap(pair -> Observable.from(pair.first)
                                .filter(status -> TextUtils.isEmpty(pair.second) ||
                                        status.getText().toLowerCase().contains(pair.second.toLowerCase()))
                                .toList())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(result -> {
                            // Any result, even an empty list, ends the progress state and the
                            // refresh spinner.
                            mProgressLayout.switchState(ProgressLayout.State.CONTENT);
                            mSwipeRefreshLayout.setRefreshing(false);
                            adapter.swap(result);
                        }, this::showError);
        unsubscribeOnDestroyView(subscription);
    }

    private void showError(Throwable ex) {
        mProgressLayout.switchState(ProgressLayout.State.ERROR, "No internet connection");
        mSwipeRefreshLayout.setRefreshing(false);
        Timber.e(ex, "twitter search");
    }

    /**
     * Runs the fetch on the io scheduler and emits the tweets from one request that asks for 50;
     * lastId, when given, limits results to tweets newer than that id, and onViewCreated passes
     * null.
     */
    public Observable<List<Status>> search(final String queryStr, final Long lastId) {
        return Async.start(() -> {
            try {
                List<Status> tweets;
                // A query starting with @ reads that user's timeline, so @events fetches the
                // timeline of events; any other text is sent as a search query.
                if (queryStr.startsWith("@")) {
                    String username = queryStr.substring(1);
                    Paging paging = new Paging();
                    paging.setCount(50);
                    if (lastId != null) {
                        paging.setSinceId(lastId);
                    }
                    tweets = mTwitter.getUserTimeline(username, paging);
                } else {
                    Query twitterQuery = new Query(queryStr);
                    twitterQuery.setCount(50);
                    if (lastId != null) {
                        twitterQuery.setSinceId(lastId);
                    }
                    QueryResult result = mTwitter.search(twitterQuery);
                    tweets = result.getTweets();
                }
                return tweets;
            } catch (Exception e) {
                // Checked Twitter exceptions are wrapped so the failure reaches subscribers as
                // onError.
                throw new RuntimeException(e);
            }
        }, Schedulers.io());
    }
}
