/*
 * Because T is erased, Jackson needs the full parameterized type from the caller, and items is
 * null when the key is absent.
 */
package com.brivivel.android.app.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/** A server answer holding a list under "items" (event list, recent attendees/tweets/news). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ItemsResponse<T> {
    public List<T> items;
}
