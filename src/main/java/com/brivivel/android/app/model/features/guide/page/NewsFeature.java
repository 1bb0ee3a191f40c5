/*
 * Models a news feature as a list of feeds, each shown as one page of a paged view. The page title
 * comes from title, and the page's fragment gets the feed url under BaseQueryFragment.PARAM_ARG.
 * Unknown feed fields are ignored.
 */
package com.brivivel.android.app.model.features.guide.page;

import android.content.Context;
import android.os.Bundle;

import com.brivivel.android.app.fragments.base.BaseQueryFragment;
import com.brivivel.android.app.model.features.HasItems;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.items.PagenableItem;
import com.brivivel.android.app.utils.Utils;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

/** News feeds, one page each. */
public class NewsFeature extends Feature implements HasItems<NewsFeature.Feed> {
    /**
     * Null when the config lists no feeds.
     */
    public List<Feed> feeds;

    @Override
    public List<Feed> getItems() {
        return feeds;
    }

    /** A page showing the RSS feed at url. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Feed implements PagenableItem {
        public String id;
        public String title;
        public String url;
        public Map<String, Double> priority;

        @Override
        public String getPageTitle(Context context) {
            // The context is not used; the title comes straight from the config.
            return title;
        }

        @Override
        public Bundle getArgs() {
            // Puts the url under the same key TwitterFeature.Query uses for its query, so both
            // kinds of page pass their argument the same way.
            return Utils.fromStringPair(BaseQueryFragment.PARAM_ARG, url);
        }

        @Override
        public Map<String, Double> getPriority() {
            return priority;
        }
    }
}
