package com.brivivel.android.app.model.timeline.recent;

import com.brivivel.android.app.model.timeline.TimeLineItem;

import java.util.Date;
import java.util.List;

/**
 * A timeline card listing recent things of one kind. Its id names the kind, so a refreshed card
 * keeps its id; it is dated when it is made.
 */
public abstract class RecentItem<T> implements TimeLineItem {
    private final List<T> mItems;
    private final Date mTimeStamp = new Date();

    protected RecentItem(List<T> items) {
        mItems = items;
    }

    public List<T> getItems() {
        return mItems;
    }

    @Override
    public Date getTimeStamp() {
        return mTimeStamp;
    }
}
