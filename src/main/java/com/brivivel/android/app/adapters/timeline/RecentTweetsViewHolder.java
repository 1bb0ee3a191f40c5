/*
 * Fills BaseRecentItemViewHolder's strip with RecentTweet values, using the tweet list's row
 * layout and TwitterAdapter.ViewHolder, so card rows look like Twitter list rows. The button and
 * the trailing page both read the app configuration and open a pager on the first Twitter feature
 * it lists.
 */
package com.brivivel.android.app.adapters.timeline;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.brivivel.android.app.R;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.adapters.guide.TwitterAdapter;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.guide.page.TwitterFeature;
import com.brivivel.android.app.fragments.guide.PagerFragment;
import com.brivivel.android.app.model.timeline.recent.RecentItem;
import com.brivivel.android.app.model.timeline.recent.RecentTweet;
import com.brivivel.android.app.utils.Utils;

import java.util.List;

/**
 * Timeline card for recent tweets, in the Twitter list's item layout. Its bottom button opens
 * the first Twitter feature.
 */
public class RecentTweetsViewHolder extends BaseRecentItemViewHolder<RecentTweet> {

    public RecentTweetsViewHolder(BaseSocialContentAdapter baseSocialContentAdapter) {
        super(baseSocialContentAdapter);
    }

    @Override
    protected int getTypeIconResource() {
        return R.drawable.ic_timeline_icon_twitter;
    }

    @Override
    public String getTitle(RecentItem<RecentTweet> recentItem) {
        // 3 tweets give "3 new Tweets", 1 gives "1 new Tweet" and 0 gives "0 new Tweets".
        int size = recentItem.getItems().size();
        return String.format("%d new Tweet%s", size, size == 1 ? "" : "s");
    }

    @Override
    public String getBottomButtonText() {
        return "Open Twitter";
    }

    @Override
    public int getMoreLayoutResource() {
        return R.layout.recent_tweets_view_holder_last_page;
    }

    @Override
    public void handleMoreItemsClick() {
        BaseAppActivity activity = getBaseSocialContentAdapter()
                .getSocialAdapterContainer()
                .getBaseActivity();
        // first() takes one configuration and then completes, so a later configuration change does
        // not navigate again.
        activity.getHoustonProvider()
                .getApplicationConfig()
                .first()
                .subscribe(config -> openFirstTwitterFeature(activity, config));
    }

    private static void openFirstTwitterFeature(BaseAppActivity activity, AppStageConfig config) {
        // The first feature in the order getFeaturesByClass returns is the one opened.
        List<TwitterFeature> features = config.data.getFeaturesByClass(TwitterFeature.class);
        // Without a Twitter feature there is nothing to open.
        if (features.size() > 0) {
            activity.switchContent(PagerFragment.newInstance(features.get(0)));
        }
    }

    @Override
    public View createItemView(ViewGroup parent, int position) {
        // position is not used, because every tweet gets the same layout. The holder is kept in
        // the tag so bindRecentView can find it.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.timeline_item_twitter, parent, false);
        TwitterAdapter.ViewHolder holder = new TwitterAdapter.ViewHolder();
        ButterKnife.inject(holder, view);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindRecentView(View contentView, RecentTweet item) {
        TwitterAdapter.ViewHolder holder = (TwitterAdapter.ViewHolder) contentView.getTag();
        holder.text.setText(item.text);
        // A missing username or date clears that field. A username x shows as @x, never as @null.
        holder.username.setText(item.username != null ? "@" + item.username : null);
        holder.time.setText(item.createdAt != null
                ? Utils.getRelativeTimeSpanString(item.createdAt.getTime()) : null);
    }
}
