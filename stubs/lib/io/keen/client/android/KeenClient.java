/*
 * Stand-in for the analytics client (not served): a plain stand-in that keeps the events added,
 * in memory, with the global properties merged in, and logs them. Nothing is sent anywhere.
 */
package io.keen.client.android;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import io.keen.client.android.exceptions.KeenException;
import io.keen.client.android.exceptions.KeenInitializationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeenClient {
    private static KeenClient sClient;

    /** The events added so far, each with its "collection" name. */
    public final List<Map<String, Object>> events = Collections.synchronizedList(new ArrayList<>());
    private Map<String, Object> mGlobalProperties = new HashMap<>();

    public static void initialize(Context context, String projectId, String writeKey, String readKey)
            throws KeenInitializationException {
        if (context == null || TextUtils.isEmpty(projectId) || TextUtils.isEmpty(writeKey)) {
            throw new KeenInitializationException("a context, a project id and a write key are needed");
        }
        sClient = new KeenClient();
    }

    public static KeenClient client() {
        if (sClient == null) {
            throw new IllegalStateException("KeenClient.initialize must be called first");
        }
        return sClient;
    }

    public void setGlobalProperties(Map<String, Object> globalProperties) {
        mGlobalProperties = globalProperties;
    }

    public void addEvent(String eventCollection, Map<String, Object> event) throws KeenException {
        if (TextUtils.isEmpty(eventCollection) || event == null) {
            throw new KeenException("an event needs a collection and properties");
        }
        Map<String, Object> stored = new HashMap<>(mGlobalProperties);
        stored.putAll(event);
        // This overwrites any "collection" property the event carries, while the library keeps the
        // collection name apart from the event body.
        stored.put("collection", eventCollection);
        events.add(stored);
        Log.d("KeenClient", "event: " + stored);
    }
}
