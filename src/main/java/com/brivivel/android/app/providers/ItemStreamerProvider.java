/*
 * An injectable factory that wraps a page-fetching function in a new ItemStreamer; it keeps no
 * state, so each call gives an independent streamer.
 */
package com.brivivel.android.app.providers;

import javax.inject.Inject;

import rx.Observable;
import rx.functions.Func1;

/**
 * Makes {@link ItemStreamer}s.
 */
public class ItemStreamerProvider {

    @Inject
    public ItemStreamerProvider() {
    }

    /**
     * A streamer over the pages the function fetches for an offset (null for the first page).
     */
    public <T, R> ItemStreamer<T, R> createStreamer(Func1<String, Observable<R>> fetchPage) {
        return new ItemStreamer<>(fetchPage);
    }
}
