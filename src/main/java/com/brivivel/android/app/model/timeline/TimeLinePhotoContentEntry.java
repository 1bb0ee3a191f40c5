/*
 * Holds a photo post's content as an entry whose attrs carry the image url and its title; unknown
 * attrs keys are skipped on read.
 */
package com.brivivel.android.app.model.timeline;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A photo post: the image url and its caption. */
public class TimeLinePhotoContentEntry extends AbstractTimeLineContentEntry {
    public Attrs attrs;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Attrs {
        public String url;
        public String title;
    }
}
