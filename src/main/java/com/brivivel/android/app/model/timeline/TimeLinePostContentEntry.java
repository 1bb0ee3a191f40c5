/*
 * Holds a text post's content; attrs.text is the body, and unknown attrs keys are ignored when
 * read.
 */
package com.brivivel.android.app.model.timeline;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A text post. */
public class TimeLinePostContentEntry extends AbstractTimeLineContentEntry {
    public Attrs attrs;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Attrs {
        public String text;
    }
}
