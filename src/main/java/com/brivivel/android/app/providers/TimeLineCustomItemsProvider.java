/*
 * Supplies the timeline's extra rows as an Observable; here it is always a fixed empty list.
 */
package com.brivivel.android.app.providers;

import com.brivivel.android.app.model.timeline.TimeLineItem;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import rx.Observable;

/**
 * The rows a build adds to the timeline beside the server's content (EntryType.CUSTOM). This
 * build adds none.
 */
public class TimeLineCustomItemsProvider {

    @Inject
    public TimeLineCustomItemsProvider() {
    }

    /** The custom rows, again whenever they change. */
    public Observable<List<TimeLineItem>> customItemUpdates() {
        // Emits one empty list and completes, so subscribers never receive a later update.
        return Observable.just(Collections.<TimeLineItem>emptyList());
    }
}
