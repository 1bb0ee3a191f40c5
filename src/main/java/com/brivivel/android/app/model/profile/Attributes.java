/*
 * The display fields of a badge as the JSON gives them; all are strings and any of them may be
 * null.
 */
package com.brivivel.android.app.model.profile;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** What a badge shows. icon is an image url. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Attributes {
    public String name;
    public String company;
    public String position;
    public String objective;
    public String icon;
}
