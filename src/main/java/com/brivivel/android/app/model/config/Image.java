/*
 * Mirrors the nested JSON shape of an uploaded image, so that getURL can reach the crop url in one
 * null-safe step.
 */
package com.brivivel.android.app.model.config;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** An uploaded image; origin.cropUrl is the url to show. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Image {
    public Origin origin;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Origin {
        public String cropUrl;
    }

    /** The url to show, null when there is none. */
    @JsonIgnore
    public String getURL() {
        // Only origin is checked here, so an origin present without a cropUrl also gives null.
        return origin == null ? null : origin.cropUrl;
    }
}
