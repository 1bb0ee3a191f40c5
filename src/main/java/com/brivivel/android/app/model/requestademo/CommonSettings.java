/*
 * Holds one server flag, which is false when the JSON leaves it out, because Java booleans default
 * to false.
 */
package com.brivivel.android.app.model.requestademo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** Application-wide settings from the server. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CommonSettings {
    public boolean showPoweredBy;
}
