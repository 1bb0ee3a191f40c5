/*
 * Walks a paged server list by feeding each page's offset back into the fetch function until the
 * server stops, reading each page's items and offset through reflection on its public fields.
 * getStream wraps this in an accumulator made fresh for each subscription. After each page it
 * emits the growing list as a read-only copy.
 */
package com.brivivel.android.app.providers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;

/**
 * Pages through a paged server list. A page (type R) is an object as the server sends it: its
 * public field "items" holds the page's items (type T) and "offset" the next page's offset
 * (null, or an empty page, at the end).
 *
 * @param <T> the items
 * @param <R> the pages
 */
public class ItemStreamer<T, R> {

    private final Func1<String, Observable<R>> mFetchPage;

    public ItemStreamer(Func1<String, Observable<R>> fetchPage) {
        mFetchPage = fetchPage;
    }

    /**
     * Each subscription loads the pages one after the other, from the first; it emits the items
     * loaded so far after each page.
     */
    public Observable<List<T>> getStream() {
        return Observable.defer(() -> {
            // Made fresh for each subscription through defer, so two subscribers never share or
            // double the accumulated items.
            final List<T> loaded = new ArrayList<>();
            return pagesFrom(null).map(items -> {
                loaded.addAll(items);
                // Emits a copy, so lists already emitted do not change when later pages arrive;
                // pages of 20, 20 and 5 items emit lists of 20, 40 and 45.
                return Collections.unmodifiableList(new ArrayList<>(loaded));
            });
        });
    }

    /** The items of the page at the offset, then those of the pages after it. */
    private Observable<List<T>> pagesFrom(String offset) {
        return mFetchPage.call(offset).flatMap(page -> {
            final List<T> items = readField(page, "items");
            final String next = readField(page, "offset");
            final Observable<List<T>> current = Observable.just(
                    items != null ? items : Collections.<T>emptyList());
            // Stops on a null offset, a null items field or an empty page. That last page still
            // emits once, so a final page of 0 items re-emits the same total.
            return next == null || items == null || items.isEmpty()
                    ? current
                    : Observable.concat(current, Observable.defer(() -> pagesFrom(next)));
        });
    }

    @SuppressWarnings("unchecked")
    private static <V> V readField(Object page, String name) {
        try {
            final Field field = page.getClass().getField(name);
            return (V) field.get(page);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // A page class without a public items or offset field fails the stream with an
            // IllegalArgumentException.
            throw new IllegalArgumentException("not a page: " + page.getClass(), e);
        }
    }
}
