/*
 * Holds two string maps from the server; every value, including true/false flags and JSON
 * metadata, stays a string that readers must parse themselves.
 */
package com.brivivel.android.app.model.profile;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/**
 * The signed-in account. social: network name =&gt; account id ("brivivel" =&gt; the email).
 * settings: e.g. "disable_messaging" ("true"/"false"), "&lt;network&gt;_metadata" (a JSON string).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Profile {
    public Map<String, String> social;
    public Map<String, String> settings;
}
