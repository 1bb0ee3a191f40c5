/*
 * Wrapper whose data Jackson resolves to AppConfigDetails or EventConfigDetails by its type.
 */
package com.brivivel.android.app.model.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** The config of an application or of one of its events. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppStageConfig {
    public ConfigDetails data;
}
