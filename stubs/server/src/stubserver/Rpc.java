// Stand-in for the app's backend server (not available here): the JSON-RPC methods.
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static stubserver.StubServer.JSON;

/**
 * The stand-in server's JSON-RPC methods (POST /rpc), as the app's data layer calls them: one
 * request is {"method","params":{..},"session","app","event"}; the answer carries "result" or
 * "error":{"code","message"}. Each method works on the in-memory State.
 */
final class Rpc {

    /** An error answered to the client as {"code","message"}. */
    static final class Failure extends RuntimeException {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final TextNode OK = TextNode.valueOf("ok");

    private final State s;
    private final JsonNode mParams;
    private final String mSession;
    private final String mApp;
    private final String mEvent;

    private Rpc(State state, JsonNode request) {
        s = state;
        mParams = request.path("params");
        mSession = text(request.get("session"));
        mApp = text(request.get("app"));
        // A single-event app's calls (and a null eventId param) are for its one event (config data.event).
        ObjectNode app = state.app(mApp);
        mEvent = request.hasNonNull("event") || app == null ? text(request.get("event"))
                : text(app.path("config").path("data").get("event"));
        if (mEvent != null && mParams.path("eventId").isNull()) {
            ((ObjectNode) mParams).put("eventId", mEvent);
        }
    }

    static ObjectNode call(State state, JsonNode request) {
        ObjectNode response = JSON.createObjectNode().put("jsonrpc", "2.0");
        response.set("id", request.path("id"));
        String method = request.path("method").asText();
        try {
            JsonNode result;
            synchronized (state) {
                result = new Rpc(state, request).dispatch(method);
            }
            response.set("result", result == null ? NullNode.getInstance() : result);
        } catch (Failure e) {
            response.putObject("error").put("code", e.code).put("message", e.getMessage());
        }
        return response;
    }

    private JsonNode dispatch(String method) {
        switch (method) {
            case "login": return login();
            case "loginSocial": return loginSocial();
            case "register": return register();
            case "profileConnect": return profileConnect();
            case "profileForgotPassword": return profileForgotPassword();
            case "profileResetPassword": return profileResetPassword();
            case "profileGet": return profileJson(profile(me()));
            case "profileSettings": return profileSettings();
            case "profileDisconnect": return profileDisconnect();
            case "logout": s.sessions.remove(mSession); return OK;
            case "registerGcmToken": return registerGcmToken();
            case "badgeList": return badgeList();
            case "badgeCreate": return badgeCreate();
            case "badgeSave": return badgeSave();
            case "badgeSettings": return badgeSettings();
            case "eventList": return eventList();
            case "eventCode": return eventCode();
            case "checkin": return checkin(need("eventId"), need("badgeId"));
            case "checkout": return checkout();
            case "eventbriteVerifyOrder": return eventbriteOrder(need("email"), need("orderId"), null, need("eventId"));
            case "eventbriteVerifyBarcode": return eventbriteOrder(null, null, need("barcode"), need("eventId"));
            case "eventbriteCheckin": return eventbriteCheckin();
            case "attendeeList": return attendeeList();
            case "attendeeMe": return attendeeJson(myAttendee(mEvent));
            case "attendeeGet": return attendeeJson(found(s.attendees.get(need("id"))));
            case "activityList": return activityList();
            case "recentAttendees": return recentAttendees();
            case "recentTweets": return recentTweets();
            case "recentNews": return recentNews();
            case "timelineList": return window(timeline(), "id", str("from"), str("to"), limit());
            case "timelineCreatePost": return createContent("post", JSON.createObjectNode().put("text", need("text")));
            case "timelineCreatePhoto": return createContent("photo",
                    JSON.createObjectNode().put("url", need("url")).put("title", str("text")));
            case "timelinePostThread": return details(content(need("id"), false));
            case "timelinePhotoThread": return details(content(need("id"), true));
            case "like": return like(true);
            case "unlike": return like(false);
            case "replyTo": return replyTo();
            case "adsList": return mEvent == null ? JSON.createArrayNode() : s.events.path(mEvent).path("ads").deepCopy();
            case "chatList": return chatList();
            case "chatSend": return chatSend();
            case "notificationList": return notificationList();
            case "socialSettings": return app().path("socialSettings");
            case "commonSettings": return app().path("commonSettings");
            case "briefcaseSync": return briefcaseSync();
            case "requestDemo": return requestDemo();
            default: throw new Failure(-32601, "method_not_found");
        }
    }

    // --- params and lookups ---

    private static String text(JsonNode node) {
        return node == null || node.isNull() ? null : node.asText();
    }

    private String str(String name) {
        return text(mParams.get(name));
    }

    private String need(String name) {
        String value = str(name);
        if (value == null) {
            throw new Failure(-32602, "bad_params");
        }
        return value;
    }

    private int limit() {
        return mParams.path("limit").asInt(-1);
    }

    private static <T> T found(T value) {
        if (value == null) {
            throw new Failure(404, "not_found");
        }
        return value;
    }

    /** The signed-in profile id. */
    private String me() {
        String profileId = mSession == null ? null : s.sessions.get(mSession);
        if (profileId == null) {
            throw new Failure(401, "not_logged_in");
        }
        return profileId;
    }

    private String meOrNull() {
        return mSession == null ? null : s.sessions.get(mSession);
    }

    private ObjectNode profile(String id) {
        return found(s.profiles.get(id));
    }

    private ObjectNode app() {
        return found(s.app(mApp));
    }

    private ObjectNode byEmail(String email) {
        for (ObjectNode profile : s.profiles.values()) {
            if (email.equalsIgnoreCase(profile.path("email").asText())) {
                return profile;
            }
        }
        return null;
    }

    private ObjectNode myBadge(String badgeId) {
        ObjectNode badge = s.badges.get(badgeId);
        if (badge == null || !badge.path("owner").asText().equals(me())) {
            throw new Failure(404, "not_found");
        }
        return badge;
    }

    private ObjectNode attendeeOf(String profileId, String eventId) {
        for (ObjectNode attendee : s.attendees.values()) {
            if (attendee.path("profile").asText().equals(profileId) && attendee.path("event").asText().equals(eventId)) {
                return attendee;
            }
        }
        return null;
    }

    private ObjectNode myAttendee(String eventId) {
        String profileId = meOrNull();
        return profileId == null || eventId == null ? null : attendeeOf(profileId, eventId);
    }

    private ObjectNode needAttendee(String eventId) {
        ObjectNode attendee = myAttendee(eventId);
        if (attendee == null) {
            me();
            throw new Failure(403, "not_attendee");
        }
        return attendee;
    }

    private static ObjectNode idRev(String id, String rev) {
        return JSON.createObjectNode().put("id", id).put("rev", rev);
    }

    // --- model JSON ---

    private ObjectNode profileJson(ObjectNode profile) {
        ObjectNode json = JSON.createObjectNode().put("id", profile.path("id").asText());
        json.set("social", profile.path("social").deepCopy());
        json.set("settings", profile.path("settings").deepCopy());
        return json;
    }

    private ObjectNode badgeJson(String badgeId) {
        ObjectNode badge = s.badges.get(badgeId);
        if (badge == null) {
            return null;
        }
        ObjectNode json = badge.deepCopy();
        json.remove("owner");
        return json;
    }

    private JsonNode attendeeJson(ObjectNode attendee) {
        if (attendee == null) {
            return NullNode.getInstance();
        }
        ObjectNode json = JSON.createObjectNode().put("id", attendee.path("id").asText());
        json.set("badge", badgeJson(attendee.path("badge").asText()));
        ObjectNode profile = s.profiles.get(attendee.path("profile").asText());
        json.set("profile", profile == null ? null : profileJson(profile));
        json.set("hidden", attendee.path("hidden").deepCopy());
        json.set("checkinTime", attendee.get("checkinTime"));
        return json;
    }

    /** A content entry: {"type":"post"|"photo"|"poll", id, hidden, owner, createdAt, attrs}. */
    private ObjectNode entryJson(ObjectNode c) {
        ObjectNode json = JSON.createObjectNode()
                .put("type", c.path("kind").asText())
                .put("id", c.path("id").asText());
        json.set("hidden", c.path("hidden").deepCopy());
        json.set("owner", attendeeJson(s.attendees.get(c.path("owner").asText())));
        json.put("createdAt", c.path("createdAt").asLong());
        json.set("attrs", c.path("attrs").deepCopy());
        return json;
    }

    private ObjectNode itemJson(String id, String type, long timestamp, JsonNode entry) {
        ObjectNode json = JSON.createObjectNode().put("id", id).put("type", type).put("timestamp", timestamp);
        json.set("entry", entry);
        return json;
    }

    /** Posts and polls as items, photos in one display group per day (per owner when given). */
    private List<JsonNode> contentItems(String eventId, String ownerId) {
        List<JsonNode> items = new ArrayList<>();
        Map<String, ObjectNode> groups = new java.util.TreeMap<>();
        for (ObjectNode c : s.content.values()) {
            if (!c.path("event").asText().equals(eventId) || ownerId != null && !c.path("owner").asText().equals(ownerId)) {
                continue;
            }
            String kind = c.path("kind").asText();
            long createdAt = c.path("createdAt").asLong();
            if (kind.equals("photo")) {
                String day = java.time.Instant.ofEpochMilli(createdAt).toString().substring(0, 10);
                String groupId = (ownerId == null ? eventId : ownerId) + "-photos-" + day;
                ObjectNode group = groups.computeIfAbsent(groupId,
                        id -> itemJson(id, "timeline.photos", createdAt, JSON.createArrayNode()));
                if (createdAt > group.path("timestamp").asLong()) {
                    group.put("timestamp", createdAt);
                }
                ((ArrayNode) group.path("entry")).addObject().put("id", c.path("id").asText()).set("entry", entryJson(c));
            } else {
                items.add(itemJson(c.path("id").asText(), kind.equals("post") ? "timeline.post" : "timeline.quickpoll",
                        createdAt, entryJson(c)));
            }
        }
        for (ObjectNode group : groups.values()) {
            List<JsonNode> photos = new ArrayList<>();
            group.path("entry").forEach(photos::add);
            photos.sort(Comparator.comparingLong((JsonNode p) -> p.path("entry").path("createdAt").asLong()).reversed());
            group.set("entry", JSON.createArrayNode().addAll(photos));
            items.add(group);
        }
        items.sort(State.newestFirst("timestamp").thenComparing(n -> n.path("id").asText(), Comparator.reverseOrder()));
        return items;
    }

    private List<JsonNode> timeline() {
        return mEvent == null ? new ArrayList<>() : contentItems(mEvent, null);
    }

    /**
     * The part of a newest-first list that starts at the element with id "from" (inclusive; null =
     * the first) and ends at the one with id "to" (inclusive; null = no end), at most limit long
     * (-1 = all). An unknown "from" gives nothing, an unknown "to" no end.
     */
    private static ArrayNode window(List<JsonNode> list, String idField, String from, String to, int limit) {
        ArrayNode result = JSON.createArrayNode();
        boolean started = from == null;
        for (JsonNode node : list) {
            String id = node.path(idField).asText();
            started |= id.equals(from);
            if (!started || limit >= 0 && result.size() >= limit) {
                continue;
            }
            result.add(node);
            if (id.equals(to)) {
                break;
            }
        }
        return result;
    }

    private ObjectNode story(ObjectNode record, boolean like) {
        ObjectNode json = JSON.createObjectNode()
                .put("type", like ? "story.like" : "story.reply")
                .put("id", record.path("id").asText())
                .put("timestamp", record.path("createdAt").asLong());
        ObjectNode entry = json.putObject("entry");
        entry.set("actor", attendeeJson(s.attendees.get(record.path("attendee").asText())));
        entry.putObject("object").put("id", record.path("id").asText()).put("text", like ? "" : record.path("text").asText());
        entry.set("target", entryJson(s.content.get(record.path("target").asText())));
        return json;
    }

    /** Likes and replies as stories, newest first, chosen by a test on the record and its target. */
    private List<JsonNode> stories(java.util.function.BiPredicate<ObjectNode, ObjectNode> test) {
        List<JsonNode> stories = new ArrayList<>();
        for (ObjectNode like : s.likes) {
            ObjectNode target = s.content.get(like.path("target").asText());
            if (target != null && test.test(like, target)) {
                stories.add(story(like, true));
            }
        }
        for (ObjectNode reply : s.replies) {
            ObjectNode target = s.content.get(reply.path("target").asText());
            if (target != null && !reply.path("hidden").path("status").asBoolean() && test.test(reply, target)) {
                stories.add(story(reply, false));
            }
        }
        stories.sort(State.newestFirst("timestamp"));
        return stories;
    }

    // --- session and profile ---

    private ObjectNode loginResponse(String profileId, String action) {
        String session = UUID.randomUUID().toString();
        s.sessions.put(session, profileId);
        return JSON.createObjectNode().put("action", action).put("session", session)
                .put("profileId", profileId).put("deviceId", "device-" + UUID.randomUUID());
    }

    private JsonNode login() {
        ObjectNode profile = byEmail(need("email"));
        if (profile == null || !profile.path("password").asText().equals(need("password"))) {
            throw new Failure(403, "wrong_email_pass");
        }
        return loginResponse(profile.path("id").asText(), "login");
    }

    private JsonNode loginSocial() {
        String network = need("network");
        String socialId = need("socialId");
        for (ObjectNode profile : s.profiles.values()) {
            if (socialId.equals(profile.path("social").path(network).asText(null))) {
                return loginResponse(profile.path("id").asText(), "login");
            }
        }
        // Signed in, a new account of a network is linked to the profile (the settings' social panel).
        String current = meOrNull();
        ObjectNode profile = current != null ? profile(current) : newProfile();
        ((ObjectNode) profile.path("social")).put(network, socialId);
        return loginResponse(profile.path("id").asText(), current != null ? "login" : "register");
    }

    private ObjectNode newProfile() {
        ObjectNode profile = JSON.createObjectNode().put("id", s.newId("profile"));
        profile.putObject("social");
        profile.putObject("settings");
        s.profiles.put(profile.path("id").asText(), profile);
        return profile;
    }

    private JsonNode register() {
        String email = need("email");
        if (byEmail(email) != null) {
            throw new Failure(409, "email_taken");
        }
        ObjectNode profile = newProfile().put("email", email).put("password", need("password"));
        ((ObjectNode) profile.path("social")).put("brivivel", email);
        return loginResponse(profile.path("id").asText(), "register");
    }

    private JsonNode profileConnect() {
        ObjectNode profile = profile(me());
        String email = need("email");
        ObjectNode other = byEmail(email);
        if (other != null && other != profile) {
            throw new Failure(409, "email_taken");
        }
        profile.put("email", email).put("password", need("password"));
        ((ObjectNode) profile.path("social")).put("brivivel", email);
        return OK;
    }

    private JsonNode profileForgotPassword() {
        ObjectNode profile = found(byEmail(need("email")));
        String code = String.valueOf(100000 + new java.util.Random().nextInt(900000));
        s.resetCodes.put(profile.path("email").asText().toLowerCase(), code);
        System.out.println("stub server: password reset code for " + profile.path("email").asText() + " is " + code);
        return OK;
    }

    private JsonNode profileResetPassword() {
        ObjectNode profile = found(byEmail(need("email")));
        String key = profile.path("email").asText().toLowerCase();
        if (!need("code").equals(s.resetCodes.get(key))) {
            throw new Failure(400, "wrong_code");
        }
        s.resetCodes.remove(key);
        profile.put("password", need("password"));
        return OK;
    }

    private JsonNode profileSettings() {
        ((ObjectNode) profile(me()).path("settings")).put(need("key"), str("value"));
        return OK;
    }

    private JsonNode profileDisconnect() {
        ObjectNode profile = profile(me());
        String network = need("network");
        ObjectNode social = (ObjectNode) profile.path("social");
        found(social.get(network));
        if (social.size() == 1) {
            throw new Failure(403, "Permission denied: last login method");
        }
        social.remove(network);
        if (network.equals("brivivel")) {
            profile.remove("email");
            profile.remove("password");
        }
        return OK;
    }

    private JsonNode registerGcmToken() {
        String token = need("token");
        String profileId = meOrNull();
        s.gcmTokens.add(token);
        if (profileId != null) {
            ArrayNode tokens = profile(profileId).withArray("gcmTokens");
            tokens.add(token);
        }
        return OK;
    }

    // --- badges ---

    private JsonNode badgeList() {
        String profileId = me();
        ArrayNode list = JSON.createArrayNode();
        for (ObjectNode badge : s.badges.values()) {
            if (badge.path("owner").asText().equals(profileId)) {
                list.add(badgeJson(badge.path("id").asText()));
            }
        }
        return list;
    }

    private void setAttrs(ObjectNode badge) {
        ObjectNode attrs = badge.putObject("attrs");
        for (String name : new String[]{"name", "company", "position", "objective", "icon"}) {
            attrs.put(name, str(name));
        }
    }

    private JsonNode badgeCreate() {
        need("name");
        ObjectNode badge = JSON.createObjectNode().put("id", s.newId("badge")).put("rev", "1").put("owner", me());
        setAttrs(badge);
        badge.putObject("settings");
        s.badges.put(badge.path("id").asText(), badge);
        return idRev(badge.path("id").asText(), "1");
    }

    private JsonNode badgeSave() {
        ObjectNode badge = myBadge(need("id"));
        setAttrs(badge);
        String rev = String.valueOf(badge.path("rev").asInt(0) + 1);
        badge.put("rev", rev);
        return idRev(badge.path("id").asText(), rev);
    }

    private JsonNode badgeSettings() {
        myBadge(need("badgeId")).withObject("settings").put(need("key"), mParams.path("value").asBoolean());
        return OK;
    }

    // --- events, check-in, Eventbrite ---

    private ObjectNode eventJson(String eventId, String profileId) {
        ObjectNode attendee = profileId == null ? null : attendeeOf(profileId, eventId);
        ObjectNode json = JSON.createObjectNode().put("id", eventId)
                .put("attended", attendee != null || s.joined.contains(profileId + "/" + eventId));
        if (attendee == null) {
            json.putNull("attendee");
        } else {
            json.putObject("attendee").put("id", attendee.path("id").asText())
                    .put("checkedIn", attendee.path("checkedIn").asBoolean());
        }
        return json;
    }

    private JsonNode eventList() {
        String profileId = meOrNull();
        ObjectNode result = JSON.createObjectNode();
        ArrayNode items = result.putArray("items");
        ArrayNode cards = result.putArray("cards");
        for (JsonNode card : app().path("config").path("data").path("events")) {
            items.add(eventJson(card.path("id").asText(), profileId));
            cards.add(card);
        }
        return result;
    }

    private JsonNode eventCode() {
        String code = need("code").trim();
        String profileId = me();
        for (Map.Entry<String, JsonNode> entry : iterable(app().path("codes").fields())) {
            if (entry.getKey().equalsIgnoreCase(code)) {
                String eventId = entry.getValue().asText();
                if (!s.joined.contains(profileId + "/" + eventId)) {
                    s.joined.add(profileId + "/" + eventId);
                }
                return TextNode.valueOf(eventId);
            }
        }
        throw new Failure(404, "not_found");
    }

    private static <T> Iterable<T> iterable(java.util.Iterator<T> iterator) {
        return () -> iterator;
    }

    private JsonNode checkin(String eventId, String badgeId) {
        String profileId = me();
        myBadge(badgeId);
        found(s.events.get(eventId));
        ObjectNode attendee = attendeeOf(profileId, eventId);
        if (attendee == null) {
            attendee = JSON.createObjectNode().put("id", s.newId("att")).put("event", eventId).put("profile", profileId);
            attendee.putObject("hidden").put("status", false);
            s.attendees.put(attendee.path("id").asText(), attendee);
        }
        attendee.put("badge", badgeId).put("checkedIn", true).put("checkinTime", State.now());
        if (!s.joined.contains(profileId + "/" + eventId)) {
            s.joined.add(profileId + "/" + eventId);
        }
        return OK;
    }

    private JsonNode checkout() {
        found(attendeeOf(me(), need("eventId"))).put("checkedIn", false);
        return OK;
    }

    /** The Eventbrite ticket of the event's orders matching the email and order id, or the barcode. */
    private JsonNode eventbriteOrder(String email, String orderId, String barcode, String eventId) {
        for (JsonNode order : s.events.path(eventId).path("eventbrite").path("orders")) {
            boolean byOrder = orderId != null && orderId.equals(order.path("orderId").asText())
                    && email != null && email.equalsIgnoreCase(order.path("email").asText());
            if (byOrder || barcode != null && barcode.equals(order.path("barcode").asText())) {
                return order.deepCopy();
            }
        }
        throw new Failure(404, "not_found");
    }

    /** Checks in with the ticket, which the attendee then holds. */
    private JsonNode eventbriteCheckin() {
        String orderId = str("orderId");
        JsonNode ticket = orderId != null ? eventbriteOrder(str("email"), orderId, null, need("eventId"))
                : eventbriteOrder(null, null, need("barcode"), need("eventId"));
        checkin(need("eventId"), need("badgeId"));
        attendeeOf(me(), need("eventId")).set("ticket", ticket);
        return OK;
    }

    // --- attendees and activity ---

    private JsonNode attendeeList() {
        ArrayNode list = JSON.createArrayNode();
        for (ObjectNode attendee : s.attendees.values()) {
            if (attendee.path("event").asText().equals(mEvent) && attendee.path("checkedIn").asBoolean()) {
                list.add(attendeeJson(attendee));
            }
        }
        return list;
    }

    private JsonNode activityList() {
        ObjectNode attendee = found(s.attendees.get(need("attendeeId")));
        String attendeeId = attendee.path("id").asText();
        List<JsonNode> items = contentItems(attendee.path("event").asText(), attendeeId);
        items.addAll(stories((record, target) -> record.path("attendee").asText().equals(attendeeId)));
        items.sort(State.newestFirst("timestamp"));
        int offset = str("offset") == null ? 0 : Integer.parseInt(str("offset"));
        ObjectNode page = JSON.createObjectNode();
        page.putArray("items").addAll(items.subList(Math.min(offset, items.size()), Math.min(offset + 20, items.size())));
        if (offset + 20 < items.size()) {
            page.put("offset", String.valueOf(offset + 20));
        } else {
            page.putNull("offset");
        }
        return page;
    }

    private JsonNode recentAttendees() {
        List<ObjectNode> list = new ArrayList<>();
        for (ObjectNode attendee : s.attendees.values()) {
            if (attendee.path("event").asText().equals(mEvent) && attendee.path("checkedIn").asBoolean()) {
                list.add(attendee);
            }
        }
        list.sort(State.newestFirst("checkinTime"));
        ObjectNode result = JSON.createObjectNode();
        ArrayNode items = result.putArray("items");
        list.stream().limit(10).forEach(attendee -> items.add(attendeeJson(attendee)));
        return result;
    }

    /** The newest tweets matching one of the event's Twitter queries, at most 5. */
    private JsonNode recentTweets() {
        ObjectNode result = JSON.createObjectNode();
        ArrayNode items = result.putArray("items");
        List<String> queries = new ArrayList<>();
        s.features(mEvent, "guide.twitter").forEach(f -> f.path("queries").forEach(q -> queries.add(q.path("query").asText())));
        for (JsonNode tweet : s.tweets()) {
            if (items.size() < 5 && queries.stream().anyMatch(q -> StubServer.matches(tweet, q.toLowerCase()))) {
                items.addObject().put("id", tweet.path("id").asText()).put("text", tweet.path("text").asText())
                        .put("username", tweet.path("user").path("screen_name").asText())
                        .put("createdAt", java.time.Instant.parse(tweet.path("created_at").asText()).toEpochMilli());
            }
        }
        return result;
    }

    /** The newest entries of the event's news feeds, at most 3, each with its feed's title. */
    private JsonNode recentNews() {
        List<JsonNode> entries = new ArrayList<>();
        for (JsonNode feature : s.features(mEvent, "guide.news")) {
            for (JsonNode source : feature.path("feeds")) {
                JsonNode feed = StubServer.feed(source.path("url").asText(), "3").path("responseData").path("feed");
                for (JsonNode entry : feed.path("entries")) {
                    ObjectNode item = JSON.createObjectNode();
                    item.set("entry", entry);
                    item.putObject("feed").put("title", feed.path("title").asText());
                    entries.add(item);
                }
            }
        }
        entries.sort(Comparator.comparing((JsonNode n) -> n.path("entry").path("publishedDate").asText()).reversed());
        ObjectNode result = JSON.createObjectNode();
        result.putArray("items").addAll(entries.subList(0, Math.min(3, entries.size())));
        return result;
    }

    // --- timeline ---

    private JsonNode createContent(String kind, ObjectNode attrs) {
        ObjectNode attendee = needAttendee(mEvent);
        ObjectNode c = JSON.createObjectNode().put("id", s.newId(kind)).put("event", mEvent).put("kind", kind)
                .put("owner", attendee.path("id").asText()).put("createdAt", State.now());
        c.putObject("hidden").put("status", false);
        c.set("attrs", attrs);
        s.content.put(c.path("id").asText(), c);
        return idRev(c.path("id").asText(), "1");
    }

    private ObjectNode content(String id, boolean photo) {
        ObjectNode c = found(s.content.get(id));
        if (photo != c.path("kind").asText().equals("photo")) {
            throw new Failure(404, "not_found");
        }
        return c;
    }

    private JsonNode details(ObjectNode c) {
        String id = c.path("id").asText();
        ObjectNode mine = myAttendee(c.path("event").asText());
        String myId = mine == null ? "" : mine.path("id").asText();
        ObjectNode json = JSON.createObjectNode().put("id", id);
        json.set("owner", attendeeJson(s.attendees.get(c.path("owner").asText())));
        ObjectNode attrs = json.putObject("attrs");
        c.path("attrs").fields().forEachRemaining(f -> attrs.put(f.getKey(), f.getValue().isNull() ? null : f.getValue().asText()));
        boolean liked = false;
        boolean replied = false;
        ArrayNode likes = JSON.createArrayNode();
        for (ObjectNode like : s.likes) {
            if (like.path("target").asText().equals(id)) {
                liked |= like.path("attendee").asText().equals(myId);
                ObjectNode l = likes.addObject();
                l.putObject("hidden").put("status", false);
                l.set("owner", attendeeJson(s.attendees.get(like.path("attendee").asText())));
            }
        }
        ArrayNode replies = JSON.createArrayNode();
        for (ObjectNode reply : s.replies) {
            if (reply.path("target").asText().equals(id)) {
                replied |= reply.path("attendee").asText().equals(myId);
                ObjectNode r = replies.addObject().put("id", reply.path("id").asText());
                r.set("hidden", reply.path("hidden").deepCopy());
                r.set("owner", attendeeJson(s.attendees.get(reply.path("attendee").asText())));
                r.put("text", reply.path("text").asText()).put("createdAt", reply.path("createdAt").asLong());
            }
        }
        json.put("isLiked", liked).put("isReplied", replied).put("createdAt", c.path("createdAt").asLong());
        json.set("likes", likes);
        json.set("replies", replies);
        return json;
    }

    private JsonNode like(boolean like) {
        ObjectNode c = found(s.content.get(need("id")));
        String attendeeId = needAttendee(c.path("event").asText()).path("id").asText();
        String likeId = c.path("id").asText() + "/like-" + attendeeId;
        boolean present = s.likes.removeIf(l -> l.path("id").asText().equals(likeId));
        if (like) {
            s.likes.add(JSON.createObjectNode().put("id", likeId).put("target", c.path("id").asText())
                    .put("attendee", attendeeId).put("createdAt", State.now()));
        } else if (!present) {
            throw new Failure(404, "not_found");
        }
        return OK;
    }

    private JsonNode replyTo() {
        ObjectNode c = found(s.content.get(need("id")));
        ObjectNode attendee = needAttendee(c.path("event").asText());
        String replyId = c.path("id").asText() + "/" + s.newId("reply");
        ObjectNode reply = JSON.createObjectNode().put("id", replyId).put("target", c.path("id").asText())
                .put("attendee", attendee.path("id").asText()).put("text", need("text")).put("createdAt", State.now());
        reply.putObject("hidden").put("status", false);
        s.replies.add(reply);
        return idRev(replyId, "1");
    }

    // --- chat and notifications ---

    private List<String> myBadgeIds() {
        String profileId = me();
        List<String> ids = new ArrayList<>();
        s.badges.values().forEach(b -> {
            if (b.path("owner").asText().equals(profileId)) {
                ids.add(b.path("id").asText());
            }
        });
        return ids;
    }

    private JsonNode chatList() {
        List<String> mine = myBadgeIds();
        List<JsonNode> list = new ArrayList<>();
        for (ObjectNode m : s.messages) {
            boolean sameEvent = mEvent == null || !m.hasNonNull("event") || mEvent.equals(m.path("event").asText());
            if (sameEvent && (mine.contains(m.path("from").asText()) || mine.contains(m.path("to").asText()))) {
                ObjectNode json = JSON.createObjectNode().put("id", m.path("id").asText());
                ObjectNode entry = json.putObject("entry").put("text", m.path("text").asText());
                entry.set("fromBadge", badgeJson(m.path("from").asText()));
                entry.set("toBadge", badgeJson(m.path("to").asText()));
                entry.put("createdAt", m.path("createdAt").asLong());
                list.add(json);
            }
        }
        list.sort(Comparator.comparing((JsonNode n) -> n.path("id").asText()).reversed());
        return window(list, "id", str("from"), str("to"), limit());
    }

    private JsonNode chatSend() {
        String from = myBadge(need("fromBadgeId")).path("id").asText();
        String to = found(s.badges.get(need("toBadgeId"))).path("id").asText();
        ObjectNode message = JSON.createObjectNode().put("id", s.newId("msg")).put("event", mEvent)
                .put("from", from).put("to", to).put("text", need("text")).put("createdAt", State.now());
        s.messages.add(message);
        return idRev(message.path("id").asText(), "1");
    }

    /** Stories on my content by others; at the app level (no event, e.g. a push) those of all my events. */
    private JsonNode notificationList() {
        String profileId = me();
        List<String> mine = new ArrayList<>();
        for (ObjectNode attendee : s.attendees.values()) {
            if (attendee.path("profile").asText().equals(profileId)
                    && (mEvent == null || attendee.path("event").asText().equals(mEvent))) {
                mine.add(attendee.path("id").asText());
            }
        }
        return JSON.createArrayNode().addAll(stories((record, target) ->
                mine.contains(target.path("owner").asText()) && !mine.contains(record.path("attendee").asText())));
    }

    // --- settings, bookmarks, demo ---

    private JsonNode briefcaseSync() {
        Map<String, ObjectNode> stored = s.briefcases.computeIfAbsent(me(), id -> new java.util.LinkedHashMap<>());
        for (JsonNode item : mParams.path("items")) {
            String id = item.path("id").asText();
            ObjectNode old = stored.get(id);
            // Timestamps are in seconds: of two entries of one second, the one sent later stays.
            if (old == null || item.path("timestamp").asLong() >= old.path("timestamp").asLong()) {
                ObjectNode entry = item.deepCopy();
                entry.put("rev", s.newId("rev"));
                stored.put(id, entry);
            }
        }
        return JSON.createArrayNode().addAll(new ArrayList<JsonNode>(stored.values()));
    }

    private JsonNode requestDemo() {
        ObjectNode request = JSON.createObjectNode().put("app", mApp);
        for (String name : new String[]{"name", "email", "company", "phone"}) {
            request.put(name, str(name));
        }
        need("email");
        s.demoRequests.add(request);
        return OK;
    }
}
