/*
 * Models a Twitter feature as a list of queries, each shown as its own page. title names the page,
 * and the raw query string goes to the page's fragment under BaseQueryFragment.PARAM_ARG, the same
 * key news feeds use for their url.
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

/** Twitter streams, one page each. */
public class TwitterFeature extends Feature implements HasItems<TwitterFeature.Query> {
    /**
     * Null when the config lists no queries.
     */
    public List<Query> queries;

    @Override
    public List<Query> getItems() {
        return queries;
    }

    /** A page of tweets: query "@name" shows that user's timeline, anything else a search. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Query implements PagenableItem {
        public String id;
        public String title;
        public String query;
        public Map<String, Double> priority;

        @Override
        public String getPageTitle(Context context) {
            return title;
        }

        @Override
        public Bundle getArgs() {
            // Passes the query unchanged; nothing here looks at a leading "@", so the receiving
            // fragment must choose between timeline and search.
            return Utils.fromStringPair(BaseQueryFragment.PARAM_ARG, query);
        }

        @Override
        public Map<String, Double> getPriority() {
            return priority;
        }
    }
}
