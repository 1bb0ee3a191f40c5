/*
 * Pairs one RSS entry with the feed it came from; unknown JSON properties are ignored when read.
 */
package com.brivivel.android.app.model.timeline.recent;

import com.brivivel.android.app.model.rss.RssFeed;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A news entry of the recent-news card, with the feed it comes from. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RecentNewsEntry {
    public RssFeed.RssEntry entry;
    public RssFeed feed;
}
