/*
 * Holds a poll's content as an entry whose attrs carry the question and the list of answer
 * options; unknown attrs keys are ignored when read.
 */
package com.brivivel.android.app.model.timeline.quickpoll;

import com.brivivel.android.app.model.timeline.AbstractTimeLineContentEntry;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/** A poll: its question and answer options. */
public class QuickPollContentEntry extends AbstractTimeLineContentEntry {
    public Attrs attrs;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Attrs {
        public String question;
        public List<String> options;
    }
}
