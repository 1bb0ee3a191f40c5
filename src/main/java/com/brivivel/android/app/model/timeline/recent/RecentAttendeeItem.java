/*
 * A RecentItem over attendees with the fixed id recent.attendees and the type RECENT_ATTENDEES;
 * each attendee is dated by its check-in time.
 */
package com.brivivel.android.app.model.timeline.recent;

import com.brivivel.android.app.model.attendee.Attendee;

import java.util.Date;
import java.util.List;

/** Card of the people who joined lately. */
public class RecentAttendeeItem extends RecentItem<Attendee> {

    public RecentAttendeeItem(List<Attendee> items) {
        super(items);
    }

    @Override
    public String getId() {
        return "recent.attendees";
    }

    @Override
    public EntryType getEntryType() {
        return EntryType.RECENT_ATTENDEES;
    }

    @Override
    protected Date getDate(Attendee item) {
        // An attendee with a null check-in time is skipped when RecentItem.getTimeStamp looks for
        // the newest date.
        return item.checkinTime;
    }
}
