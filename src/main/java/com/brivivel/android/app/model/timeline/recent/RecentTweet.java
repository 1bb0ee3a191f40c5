/*
 * Holds one tweet as read from JSON: its id, text, author username and creation date, with unknown
 * properties ignored.
 */
package com.brivivel.android.app.model.timeline.recent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/** A tweet of the recent-tweets card. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RecentTweet {
    public String id;
    public String text;
    public String username;
    public Date createdAt;
}
