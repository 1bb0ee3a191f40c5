/*
 * ConfigDetails chooses this class for types application and single; it adds appearance to the
 * features.
 */
package com.brivivel.android.app.model.config;

/** An application's config (also a single-event application's): its appearance and features. */
public class AppConfigDetails extends ConfigDetails {
    public Appearance appearance;
}
