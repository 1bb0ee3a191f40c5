/*
 * Holds a session file's display name and the url it is opened from.
 */
package com.brivivel.android.app.model.features.items;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A document attached to a session. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FileItem {
    public String name;
    public String url;
}
