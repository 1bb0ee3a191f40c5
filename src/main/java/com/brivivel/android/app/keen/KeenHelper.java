/*
 * Sends analytics events to Keen.io through the static KeenClient. initializeKeen sets up the
 * client with keys from string resources and attaches global properties, and only a successful
 * setup turns on isActive; until then every report is silently dropped. Each public report method
 * passes alternating key and value strings to sendReport. sendReport lays them over per-event
 * defaults (event id and stored profile id) and adds the event to the collection named by the
 * injected appId. Instance methods therefore need injection of appId, eventId and prefs to have
 * happened first.
 */
package com.brivivel.android.app.keen;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivivel.android.app.R;
import com.brivivel.android.app.annotations.AppId;
import com.brivivel.android.app.annotations.EventId;
import com.brivivel.android.app.annotations.ForApplication;
import com.brivivel.android.app.model.ads.Advertisement;
import com.brivivel.android.app.model.features.base.Feature;

import io.keen.client.android.KeenClient;
import io.keen.client.android.exceptions.KeenException;
import io.keen.client.android.exceptions.KeenInitializationException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import timber.log.Timber;

@Singleton
public class KeenHelper {
    private static final String ACTION = "action";
    private static final String OBJECT_ID = "objectId";
    private static final String OBJECT_TYPE = "objectType";
    private static final String OWNER = "owner";
    private static final String TARGET = "target";

    /**
     * Static so it spans all instances; only a successful initializeKeen sets it, and nothing here
     * resets it.
     */
    private static boolean isActive = false;

    /**
     * Must run before any report is sent; on KeenInitializationException it only logs, leaving
     * reporting disabled.
     */
    public static void initializeKeen(final Context context) {
        try {
            // Setup static wrapper client instance
            KeenClient.initialize(context, context.getString(R.string.keen_project_id),
                    context.getString(R.string.keen_write_key), context.getString(R.string.keen_read_key));
            // Double-brace initialization creates an anonymous HashMap subclass; these properties
            // are attached by the client to every event.
            KeenClient.client().setGlobalProperties(new HashMap<String, Object>() {{
                put("platform", "Android");
                put("build", "2.0.48");
            }});
            isActive = true;
        } catch(KeenInitializationException e) {
            Timber.e(e, "Keen initialization error");
        }
    }

    @AppId @Inject String appId;
    @EventId @Inject String eventId;
    @ForApplication @Inject SharedPreferences prefs;

    /**
     * Builds a fresh map per event so pairs from one report never leak into the next; a null
     * eventId becomes "" and a missing stored profileId becomes "".
     */
    private Map<String, Object> getDynamicDefaults() {
        Map<String, Object> defaults = new HashMap<>(8);
        // Schema: event / profile
        defaults.put("event", eventId != null ? eventId : "");
        defaults.put("profile", prefs.getString("profileId", ""));
        return defaults;
    }

    /**
     * Arguments are read two at a time as key then value, so callers pass an even count; a later
     * pair with the same key overwrites an earlier one or a default.
     */
    private void sendReport(String... keyValuePairs) {
        if (!isActive) {
           return;
        }

        Map<String, Object> data = getDynamicDefaults();
        for (int i = 0; i < keyValuePairs.length; ) {
            // Avoid putting invalid values to underlying HashMap implementation.
            String key = keyValuePairs[i++];
            String value = keyValuePairs[i++];
            // A pair with a null side is skipped rather than sent, e.g. reportAds with no stored
            // deviceId sends no "device" key at all.
            if (key != null && value != null) {
                data.put(key, value);
            }
        }

        // A failed addEvent is logged with the raw arguments and not rethrown, so reporting never
        // interrupts the caller.
        try {
            KeenClient.client().addEvent(appId, data);
        } catch(KeenException e) {
            Timber.e(e, "Keen.io addEvent error. params: %s", Arrays.toString(keyValuePairs));
        }
    }

    public void reportInstall() {
        sendReport(ACTION, "install");
    }

    public void reportSession() {
        sendReport(ACTION, "session");
    }

    public void reportFeature(Feature feature) {
        sendReport(ACTION, "root", OBJECT_ID, feature.id, OBJECT_TYPE, feature.type);
    }

    public void reportObjectDetails(String featureId, String objectType, String objectId) {
        sendReport(ACTION, "details", OBJECT_ID, objectId, OBJECT_TYPE, objectType, "parentId", featureId);
    }

    public void reportFavorite(String objectId, int reminder) {
        // Every value passed to sendReport is a String, so the reminder int is sent as text, e.g.
        // 15 becomes "15".
        sendReport(ACTION, "favorite", OBJECT_ID, objectId, "reminder", Integer.toString(reminder));
    }

    public void reportProfileCreated() {
        sendReport(ACTION, "profile");
    }

    public void reportMadePost(String postId) {
        sendReport(ACTION, "post", OBJECT_ID, postId);
    }

    public void reportMadePhoto(String photoId) {
        sendReport(ACTION, "photo", OBJECT_ID, photoId);
    }

    public void reportChatSend(String msgId) {
        sendReport(ACTION, "chat", OBJECT_ID, msgId);
    }

    public void reportLike(String contentId) {
        sendReport(ACTION, "like", OBJECT_ID, contentId);
    }

    public void reportReply(String replyId) {
        sendReport(ACTION, "reply", OBJECT_ID, replyId);
    }

    public void reportCheckin(String eventId, boolean firstTime) {
        // The flag is sent as the text "true" or "false".
        sendReport(ACTION, "checkin", OBJECT_ID, eventId, "firstTime", Boolean.toString(firstTime));
    }

    public void reportCheckout(String eventId) {
        sendReport(ACTION, "checkout", OBJECT_ID, eventId);
    }

    public void reportViewTimeline() {
        // All view reports share action "view" and are told apart by TARGET, plus OWNER and
        // content where given.
        sendReport(ACTION, "view", TARGET, "timeline");
    }

    public void reportViewActivityScreenOf(String profileId) {
        sendReport(ACTION, "view", TARGET, "activity", OWNER, profileId);
    }

    public void reportViewContentScreenOf(String profileId, String contentId) {
        sendReport(ACTION, "view", TARGET, "content", OWNER, profileId, "content", contentId);
    }

    public void reportAdsView(Advertisement ad, String attendeeId) {
        reportAds(ad, attendeeId, "ads.view");
    }

    public void reportAdsAction(Advertisement ad, String attendeeId) {
        reportAds(ad, attendeeId, "ads.action");
    }

    /**
     * Shared by both ad reports, which differ only in the action string; ad.entities.target must
     * be non-null, since its type is read directly.
     */
    private void reportAds(Advertisement ad, String attendeeId, String action) {
        sendReport(ACTION, action,
                "attendee", attendeeId,
                "device", prefs.getString("deviceId", null),
                "adId", ad.id,
                "adType", ad.type,
                "targetId", ad.targetId,
                "targetType", ad.entities.target.getType());
    }

}
