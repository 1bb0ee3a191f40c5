/*
 * Base of the recent cards: it holds the list it is given, while each subclass supplies the fixed
 * id, the type and a date for each item. The card's timestamp is computed from those dates each
 * time it is asked for.
 */
package com.brivivel.android.app.model.timeline.recent;

import com.brivivel.android.app.model.timeline.TimeLineItem;

import java.util.Date;
import java.util.List;

/**
 * A timeline card listing recent things of one kind. Its id names the kind, so a refreshed card
 * keeps its id; it is dated by its newest item, so it keeps its place among the posts.
 */
public abstract class RecentItem<T> implements TimeLineItem {
    private final List<T> mItems;

    protected RecentItem(List<T> items) {
        // The list is stored as given, not copied, so changes to it show up in getItems and
        // getTimeStamp.
        mItems = items;
    }

    public List<T> getItems() {
        return mItems;
    }

    /** The date of the item (its check-in, tweet or news date), null when it has none. */
    protected abstract Date getDate(T item);

    @Override
    public Date getTimeStamp() {
        // Starts at the epoch, so an empty list or one with only undated items gives new Date(0)
        // and the card sorts last; items dated 10:00 and 12:00 give 12:00.
        Date newest = new Date(0);
        for (T item : mItems) {
            Date date = getDate(item);
            if (date != null && date.after(newest)) {
                newest = date;
            }
        }
        return newest;
    }
}
