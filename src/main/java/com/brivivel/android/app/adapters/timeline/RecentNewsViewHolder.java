/*
 * Builds the timeline card for recent news feed entries by overriding BaseRecentItemViewHolder
 * hooks. createItemView inflates a Twitter-style row, injects a TwitterAdapter.ViewHolder into it
 * and stores that holder as the view's tag, and bindRecentView reads the tag back, so it must only
 * receive views made by createItemView. Tapping an entry opens its title and full content in a
 * details fragment. "Open Feed" waits for the application config and opens the first news feature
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
import com.brivivel.android.app.fragments.guide.AboutDetailsFragment;
import com.brivivel.android.app.fragments.guide.PagerFragment;
import com.brivivel.android.app.model.config.AppStageConfig;
import com.brivivel.android.app.model.features.guide.page.NewsFeature;
import com.brivivel.android.app.model.timeline.recent.RecentItem;
import com.brivivel.android.app.model.timeline.recent.RecentNewsEntry;
import com.brivivel.android.app.utils.Utils;

import java.util.List;

public class RecentNewsViewHolder extends BaseRecentItemViewHolder<RecentNewsEntry> {
    public RecentNewsViewHolder(BaseSocialContentAdapter baseSocialContentAdapter) {
        super(baseSocialContentAdapter);
    }

    @Override
    protected int getTypeIconResource() {
        return R.drawable.ic_timeline_icon_twitter;
    }

    @Override
    public String getTitle(RecentItem<RecentNewsEntry> recentItem) {
        // There is no singular form: 3 entries give "3 new Feeds" and 1 entry gives "1 new Feeds".
        return String.format("%d new Feeds", recentItem.getItems().size());
    }

    @Override
    public String getBottomButtonText() {
        return "Open Feed";
    }

    @Override
    public int getMoreLayoutResource() {
        return R.layout.social2_item_recent_news_last_page;
    }

    @Override
    public void handleMoreItemsClick() {
        BaseAppActivity baseAppActivity = getBaseSocialContentAdapter()
                .getSocialAdapterContainer()
                .getBaseActivity();
        // first() takes only the first config emitted, so each click navigates at most once
        // instead of reacting to later config updates.
        baseAppActivity
                .getHoustonProvider()
                .getApplicationConfig()
                .first()
                .subscribe(appStageConfig -> openFirstNewsFeature(baseAppActivity, appStageConfig));
    }

    private static void openFirstNewsFeature(BaseAppActivity activity, AppStageConfig conf) {
        List<NewsFeature> news = conf.data.getFeaturesByClass(NewsFeature.class);
        // If the config lists no NewsFeature, the click does nothing.
        if (news.size() > 0) {
            activity.switchContent(PagerFragment.newInstance(news.get(0)));
        }
    }

    @Override
    public View createItemView(ViewGroup parent, int position) {
        View conv = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.timeline_item_twitter, parent, false
        );
        TwitterAdapter.ViewHolder holder = new TwitterAdapter.ViewHolder();
        ButterKnife.inject(holder, conv);
        // The holder is kept as the tag so that binding can reach the injected views without
        // looking them up again.
        conv.setTag(holder);
        return conv;
    }

    @Override
    public void bindRecentView(View contentView, RecentNewsEntry item) {
        // The cast depends on the tag set in createItemView.
        final TwitterAdapter.ViewHolder holder = (TwitterAdapter.ViewHolder) contentView.getTag();
        // Nothing here checks item.entry, item.feed or entry.publishedDate for null.
        holder.text.setText(item.entry.contentSnippet);
        holder.username.setText(item.feed.title);
        holder.time.setText(Utils
                .getRelativeTimeSpanString(item.entry.publishedDate.getTime()));
        contentView.setOnClickListener(v -> openNewsEntry(item, v));
    }

    private void openNewsEntry(RecentNewsEntry item, View v) {
        getBaseSocialContentAdapter()
                .getSocialAdapterContainer()
                .getBaseActivity()
                .switchContent(
                        AboutDetailsFragment.newInstance(
                                item.entry.title,
                                item.entry.content)
                );
    }
}
