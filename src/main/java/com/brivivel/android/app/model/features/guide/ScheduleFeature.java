/*
 * Schedule feature that Jackson builds from tracks, days and settings. The constructor resolves a
 * display color for each session from the ids of its tracks. Days are the listed items, and all
 * sessions across days are the bookmarkable items.
 */
package com.brivivel.android.app.model.features.guide;

import android.graphics.Color;

import com.brivivel.android.app.model.features.BookmarkableFeature;
import com.brivivel.android.app.model.features.HasItems;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.items.Day;
import com.brivivel.android.app.model.features.items.Session;
import com.brivivel.android.app.model.features.items.Track;
import com.brivivel.android.app.utils.rx.FlattenOperator;
import com.brivivel.android.app.utils.rx.RxUtils;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;

import timber.log.Timber;

public class ScheduleFeature extends Feature implements
        BookmarkableFeature<Session>, HasItems<Day> {
    public final Settings settings;
    public final List<Track> tracks;
    public final List<Day> days;

    @JsonCreator
    public ScheduleFeature(@JsonProperty("tracks") List<Track> tracks,
                           @JsonProperty("days") List<Day> days,
                           @JsonProperty("settings") Settings settings) {
        this.tracks = tracks;
        this.days = days;
        this.settings = settings;
        // Runs last because it reads tracks and days, which must already be assigned.
        setupTrackColor();
    }

    @Override
    public List<Day> getItems() {
        return days;
    }

    @Override
    public List<Session> getBookmarkableItems() {
        // Flatten the sessions of all days into a single list
        return RxUtils.traverse(days, (Observable<Day> daysObs) ->
                daysObs.map(d -> d.sessions).lift(new FlattenOperator<>()));
    }

    /**
     * Schedule-wide options read from the "settings" JSON object.
     */
    public static class Settings {
        public String timeZone;
        public boolean multiTrack;
    }

    private void setupTrackColor() {
        // With no tracks no colors are resolved, and every session keeps its default trackColor.
        if (tracks != null) {
            // Indexes tracks by id; with duplicate ids the last track in the list wins.
            Map<String, Track> tracksById = new HashMap<>();

            for (Track track : tracks) {
                tracksById.put(track.id, track);
            }

            // Assumes days and each day's sessions are non-null whenever tracks is present.
            for (Day day : days) {
                for (Session s : day.sessions) {
                    if (s.track != null) {
                        // Tries the session's track ids in order and stops at the first color that
                        // parses, e.g. ids ["a","b"] with a bad color on "a" log once, then use
                        // b's color.
                        for (String trackId : s.track) {
                            try {
                                // Color.parseColor throws IllegalArgumentException for
                                // unrecognised formats such as "red-ish", which lands in the catch
                                // below.
                                s.trackColor =
                                        Color.parseColor(tracksById.get(trackId).color);
                                break;
                            } catch (Exception e) {
                                // An unknown track id lands here too, so only the id is logged.
                                Timber.e("can not parse the color of track '%s'", trackId);
                            }
                        }

                    }
                }
            }
        }

    }
}
