/*
 * A timeline item typed QUICK_POLL whose entry is a QuickPollContentEntry, so it is drawn with the
 * poll layout.
 */
package com.brivivel.android.app.model.timeline.quickpoll;

import com.brivivel.android.app.model.timeline.AbstractTimeLineContentItem;

/** A poll on the timeline. */
public class QuickPollTimeLineItem extends AbstractTimeLineContentItem<QuickPollContentEntry> {

    @Override
    public EntryType getEntryType() {
        return EntryType.QUICK_POLL;
    }
}
