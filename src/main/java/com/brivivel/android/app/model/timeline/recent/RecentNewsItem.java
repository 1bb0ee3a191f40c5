/*
 * A RecentItem over news entries with the fixed id recent.news and the type RECENT_NEWS; each is
 * dated by its RSS entry's published date.
 */
package com.brivivel.android.app.model.timeline.recent;

import java.util.Date;
import java.util.List;

/** Card of the latest news entries. */
public class RecentNewsItem extends RecentItem<RecentNewsEntry> {

    public RecentNewsItem(List<RecentNewsEntry> items) {
        super(items);
    }

    @Override
    public String getId() {
        return "recent.news";
    }

    @Override
    public EntryType getEntryType() {
        return EntryType.RECENT_NEWS;
    }

    @Override
    protected Date getDate(RecentNewsEntry item) {
        // Requires item.entry to be non-null; a null published date is skipped by the timestamp
        // search.
        return item.entry.publishedDate;
    }
}
