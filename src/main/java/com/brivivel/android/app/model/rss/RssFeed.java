/*
 * Mirrors a feed service's JSON: the feed title and its entries, each with content, a snippet and
 * a publication date.
 */
package com.brivivel.android.app.model.rss;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.List;

/** A news feed as the feed service gives it. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RssFeed {
    public String title;
    /**
     * Null when the payload has no entries.
     */
    public List<RssEntry> entries;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RssEntry {
        public String title;
        public String content;
        public String contentSnippet;
        public Date publishedDate;
        /** The first image of the content; set on the device. */
        public String imageURL;
    }
}
