/*
 * Plain holder filled by Jackson: unknown keys are skipped and absent keys leave fields null, so
 * readers must handle a null color or logo.
 */
package com.brivivel.android.app.model.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * How an application presents itself: header texts, main color ("#RRGGBB"), logo, and its home
 * dashboard ("list" for the feature list, anything else for the grid).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Appearance {
    public String title;
    public String subtitle;
    public String color;
    public Image logo;
    public String dashboard;
}
