/*
 * A RecentItem over tweets with the fixed id recent.tweets and the type RECENT_TWEETS; each tweet
 * is dated by createdAt, so the card sorts by its newest tweet.
 */
package com.brivivel.android.app.model.timeline.recent;

import java.util.Date;
import java.util.List;

/** Card of the latest tweets. */
public class RecentTwitterItem extends RecentItem<RecentTweet> {

    public RecentTwitterItem(List<RecentTweet> items) {
        super(items);
    }

    @Override
    public String getId() {
        return "recent.tweets";
    }

    @Override
    public EntryType getEntryType() {
        return EntryType.RECENT_TWEETS;
    }

    @Override
    protected Date getDate(RecentTweet item) {
        return item.createdAt;
    }
}
