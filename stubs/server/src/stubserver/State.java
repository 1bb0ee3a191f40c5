// Stand-in for the app's backend server (not available here): its in-memory state, seeded from stubs/server/data.
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static stubserver.StubServer.JSON;

/**
 * The stand-in server's in-memory state, seeded from the data files (class path /server-data/):
 * apps.json (app configs with their settings and event codes), events.json (event configs with
 * their ads), people.json (accounts, badges, attendees, messages),
 * timeline.json (posts, photos, polls, likes, replies) and tweets.json. Records keep the JSON
 * shape of the data files; Rpc turns them into the app's model JSON.
 */
public final class State {

    /** A stored upload. */
    public static final class Upload {
        public final byte[] bytes;
        public final String type;

        Upload(byte[] bytes, String type) {
            this.bytes = bytes;
            this.type = type;
        }
    }

    final ObjectNode apps;
    /** Event configs with their ads by event id, as events.json has them. */
    public final ObjectNode events;
    /** Profiles by id: {id, email, password, social{}, settings{}, gcmTokens[]}. */
    public final Map<String, ObjectNode> profiles = new LinkedHashMap<>();
    /** Badges by id: {id, rev, owner (profile id), attrs{}, settings{}}. */
    public final Map<String, ObjectNode> badges = new LinkedHashMap<>();
    /** Attendees by id: {id, event, profile, badge, checkedIn, checkinTime, hidden}. */
    public final Map<String, ObjectNode> attendees = new LinkedHashMap<>();
    /** Timeline content by id: {id, event, kind: post|photo|poll, owner (attendee id), createdAt, hidden, attrs{}}. */
    public final Map<String, ObjectNode> content = new LinkedHashMap<>();
    /** Likes: {id, target, attendee, createdAt}. */
    public final List<ObjectNode> likes = new ArrayList<>();
    /** Replies: {id, target, attendee, text, createdAt, hidden}. */
    public final List<ObjectNode> replies = new ArrayList<>();
    /** Messages: {id, event, from (badge id), to (badge id), text, createdAt}. */
    public final List<ObjectNode> messages = new ArrayList<>();
    final List<JsonNode> tweets = new ArrayList<>();
    /** Session token to profile id. */
    final Map<String, String> sessions = new LinkedHashMap<>();
    /** Profile id to its bookmarks (briefcase entries) by id. */
    public final Map<String, Map<String, ObjectNode>> briefcases = new LinkedHashMap<>();
    /** "profileId/eventId" of the hidden events a profile joined with a code. */
    final List<String> joined = new ArrayList<>();
    /** Password reset codes by email, kept readable for tests. */
    public final Map<String, String> resetCodes = new LinkedHashMap<>();
    /** Push registration ids as sent, signed in or not. */
    public final List<String> gcmTokens = new ArrayList<>();
    /** Demo requests as sent. */
    public final List<ObjectNode> demoRequests = new ArrayList<>();
    public final Map<String, Upload> uploads = new LinkedHashMap<>();
    private static final List<String> DATE_FIELDS =
            List.of("createdAt", "timestamp", "checkinTime", "startTime", "endTime", "startDate", "endDate", "date");
    private final AtomicInteger mIds = new AtomicInteger(1000);

    private State(ObjectNode apps, ObjectNode events) {
        this.apps = apps;
        this.events = events;
    }

    static State load() {
        try {
            State state = new State(read("apps.json"), read("events.json"));
            ObjectNode people = read("people.json");
            put(state.profiles, people.path("profiles"));
            put(state.badges, people.path("badges"));
            put(state.attendees, people.path("attendees"));
            people.path("messages").forEach(m -> state.messages.add((ObjectNode) m));
            ObjectNode timeline = read("timeline.json");
            put(state.content, timeline.path("content"));
            timeline.path("likes").forEach(l -> state.likes.add((ObjectNode) l));
            timeline.path("replies").forEach(r -> state.replies.add((ObjectNode) r));
            JSON.readTree(StubServer.resource("tweets.json")).path("tweets").forEach(state.tweets::add);
            state.tweets.sort(Comparator.comparingLong((JsonNode t) -> t.path("id").asLong()).reversed());
            return state;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static ObjectNode read(String name) throws IOException {
        byte[] bytes = StubServer.resource(name);
        if (bytes == null) {
            throw new IOException("missing data file /server-data/" + name);
        }
        return (ObjectNode) dates(JSON.readTree(bytes));
    }

    private static void put(Map<String, ObjectNode> map, JsonNode list) {
        list.forEach(node -> map.put(node.path("id").asText(), (ObjectNode) node));
    }

    /** A new id, unique in this state; the counter is zero-padded so ids sort as strings in creation order. */
    String newId(String prefix) {
        return String.format("%s-%06d", prefix, mIds.incrementAndGet());
    }

    static long now() {
        return System.currentTimeMillis();
    }

    /** Newest first by a date field (epoch milliseconds). */
    static Comparator<JsonNode> newestFirst(String field) {
        return Comparator.comparingLong((JsonNode n) -> n.path(field).asLong()).reversed();
    }

    /** Dates are ISO-8601 text in the data files and epoch milliseconds in the app's JSON. */
    private static JsonNode dates(JsonNode node) {
        if (node instanceof ObjectNode) {
            ObjectNode object = (ObjectNode) node;
            List<String> names = new ArrayList<>();
            object.fieldNames().forEachRemaining(names::add);
            for (String name : names) {
                JsonNode value = object.get(name);
                if (DATE_FIELDS.contains(name) && value.isTextual()) {
                    object.put(name, Instant.parse(value.asText()).toEpochMilli());
                } else {
                    dates(value);
                }
            }
        } else if (node instanceof ArrayNode) {
            node.forEach(State::dates);
        }
        return node;
    }

    // --- configs ---

    ObjectNode app(String appId) {
        JsonNode app = appId == null ? null : apps.get(appId);
        return app instanceof ObjectNode ? (ObjectNode) app : null;
    }

    /** The AppStageConfig of an app, or of one of its events; null when unknown. */
    JsonNode config(String appId, String eventId) {
        ObjectNode app = app(appId);
        if (app == null) {
            return null;
        }
        if (eventId == null) {
            // A single-event app's config shows its one event's features.
            String single = app.path("config").path("data").path("event").asText("");
            if (!events.has(single)) {
                return app.path("config");
            }
            ObjectNode config = app.path("config").deepCopy();
            ((ObjectNode) config.path("data")).set("features", events.path(single).path("config").path("data").path("features"));
            return config;
        }
        for (JsonNode card : app.path("config").path("data").path("events")) {
            if (eventId.equals(card.path("id").asText()) && events.has(eventId)) {
                ObjectNode config = events.path(eventId).path("config").deepCopy();
                ((ObjectNode) config.path("data")).set("card", card);
                return config;
            }
        }
        return null;
    }

    /** The features of an event config with this type. */
    List<JsonNode> features(String eventId, String type) {
        List<JsonNode> result = new ArrayList<>();
        for (JsonNode feature : events.path(eventId == null ? "" : eventId).path("config").path("data").path("features")) {
            if (type.equals(feature.path("type").asText())) {
                result.add(feature);
            }
        }
        return result;
    }

    List<JsonNode> tweets() {
        return tweets;
    }

    /**
     * A ticket is a purchase: the data holds no Eventbrite orders, so every check answers not found
     * until a test's own call adds one here.
     */
    public synchronized void addEventbriteOrder(String eventId, String name, String email, String orderId, String barcode) {
        ((ObjectNode) events.path(eventId)).withObject("eventbrite").withArray("orders").addObject()
                .put("name", name).put("email", email).put("orderId", orderId).put("barcode", barcode);
    }

    String storeUpload(byte[] bytes, String type) {
        String ext = type.contains("png") ? ".png" : type.contains("jpeg") || type.contains("jpg") ? ".jpg" : ".bin";
        String name = newId("upload") + ext;
        uploads.put(name, new Upload(bytes, type));
        return StubServer.BASE + "/uploads/" + name;
    }
}
