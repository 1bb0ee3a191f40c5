/*
 * Round-trips one attendee through SharedPreferences as a JSON string under a single key.
 * saveToPrefs serializes with the given ObjectMapper, readFromPrefs parses it back, and each save
 * replaces the last one.
 */
package com.brivivel.android.app.model.eventbrite;

import android.content.SharedPreferences;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import timber.log.Timber;

/** The holder of an Eventbrite ticket, as verified by order or barcode; kept in preferences. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EventbriteAttendee {
    private static final String PREFS_KEY = "eventbrite_attendee";

    public String name;
    public String email;
    public String orderId;
    public String barcode;

    public void saveToPrefs(SharedPreferences preferences, ObjectMapper mapper) {
        try {
            // apply writes in the background; if serialization fails, the error is logged, nothing
            // is stored and any older saved attendee stays.
            preferences.edit().putString(PREFS_KEY, mapper.writeValueAsString(this)).apply();
        } catch (Exception e) {
            Timber.e(e, "can not save the eventbrite attendee");
        }
    }

    /** The saved attendee, or null when none was saved (or it can not be read). */
    public static EventbriteAttendee readFromPrefs(SharedPreferences preferences, ObjectMapper mapper) {
        // The null default tells a missing key apart from a stored value.
        String json = preferences.getString(PREFS_KEY, null);
        if (json == null) {
            return null;
        }
        try {
            return mapper.readValue(json, EventbriteAttendee.class);
        } catch (Exception e) {
            Timber.e(e, "can not read the eventbrite attendee");
            // Unreadable JSON is treated like no saved attendee, so callers only need to check for
            // null.
            return null;
        }
    }
}
