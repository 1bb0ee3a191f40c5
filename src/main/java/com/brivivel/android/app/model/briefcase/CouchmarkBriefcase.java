package com.brivivel.android.app.model.briefcase;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/** A coach mark of the sessions screen already shown. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CouchmarkBriefcase extends Briefcase<Map<String, String>> {
}
