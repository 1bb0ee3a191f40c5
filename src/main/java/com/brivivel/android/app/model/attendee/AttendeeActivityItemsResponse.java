/*
 * Items get their class from AttendeeActivityItem's type property, so one page can mix posts,
 * photos, polls and stories.
 */
package com.brivivel.android.app.model.attendee;

import com.brivivel.android.app.model.AttendeeActivityItem;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/** One page of an attendee's activity; offset is the cursor of the next page, null at the end. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AttendeeActivityItemsResponse {
    public List<AttendeeActivityItem> items;
    public String offset;
}
