/*
 * Groups a schedule day's sessions under a title and date; getItems lets generic list code walk
 * the sessions.
 */
package com.brivivel.android.app.model.features.items;

import com.brivivel.android.app.model.features.HasItems;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.List;

/** A day of a schedule. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Day implements HasItems<Session> {
    public String id;
    public String title;
    public Date date;
    /**
     * Null when the day has no sessions in the JSON.
     */
    public List<Session> sessions;

    @Override
    public List<Session> getItems() {
        return sessions;
    }
}
