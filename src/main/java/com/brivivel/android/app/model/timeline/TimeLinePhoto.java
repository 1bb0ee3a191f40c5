/*
 * Pairs a photo post's id with its content entry; unknown JSON properties are ignored when it is
 * read.
 */
package com.brivivel.android.app.model.timeline;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** One photo post of a photo group; id is the photo post's id. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TimeLinePhoto {
    public String id;
    public TimeLinePhotoContentEntry entry;
}
