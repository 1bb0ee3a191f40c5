/*
 * Read-only accessors that the resolved target of an ad must provide.
 */
package com.brivivel.android.app.model.ads;

/** What an ad promotes (a sponsor or an exhibitor). */
public interface AdsTarget {
    String getId();

    String getType();

    String getTitle();

    String getSubtitle();

    String getIconUrl();
}
