/*
 * Reads the nested webview object of a config feature. webview is null when the config has none,
 * so check it before reading url.
 */
package com.brivivel.android.app.model.features.guide;

import com.brivivel.android.app.model.features.base.Feature;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A web page. */
public class WebViewFeature extends Feature {
    public WebView webview;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class WebView {
        public String url;
    }
}
