/*
 * Reuses the attendee list unchanged; only the factory differs, and it makes sure each instance
 * carries a non-null arguments bundle.
 */
package com.brivivel.android.app.fragments;

import android.os.Bundle;

/**
 * The people feature's screen: the same list of named, non-banned attendees as the menu's
 * Attendees entry.
 */
public class PeopleFragment extends AttendeeFragment {

    public static PeopleFragment newInstance() {
        PeopleFragment fragment = new PeopleFragment();
        // An empty bundle, so callers that add flags to the arguments find one.
        fragment.setArguments(new Bundle());
        return fragment;
    }
}
