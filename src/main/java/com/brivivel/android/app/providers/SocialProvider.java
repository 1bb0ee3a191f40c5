/*
 * Turns each server operation into a cold RxJava Observable that makes one JSON-RPC request
 * through JsonRpcClient per subscription. Every public method funnels into call(String,
 * Object...), which pairs the varargs into an ordered params map and reads the stored session when
 * subscribed. Typed variants then convert the JsonNode result with the shared ObjectMapper, or
 * read it as text or as an {id, rev} pair. Sign-in methods write session, profile id and device id
 * into the application preferences, logout removes them, and isLoggedIn reads the same session
 * key, so these methods share that state. Like and reply results are also reported through
 * KeenHelper once the server has answered.
 */
package com.brivivel.android.app.providers;

import android.content.SharedPreferences;

import com.brivivel.android.app.annotations.AppId;
import com.brivivel.android.app.annotations.EventId;
import com.brivivel.android.app.annotations.ForApplication;
import com.brivivel.android.app.keen.KeenHelper;
import com.brivivel.android.app.model.ItemsResponse;
import com.brivivel.android.app.model.SocialNetwork;
import com.brivivel.android.app.model.attendee.Attendee;
import com.brivivel.android.app.model.attendee.AttendeeActivityItemsResponse;
import com.brivivel.android.app.model.eventbrite.EventbriteAttendee;
import com.brivivel.android.app.model.profile.LoginResponse;
import com.brivivel.android.app.model.timeline.TimelineDetails;
import com.brivivel.android.app.model.timeline.recent.RecentNewsEntry;
import com.brivivel.android.app.model.timeline.recent.RecentTweet;
import com.brivivel.android.app.rpc.JsonRpcClient;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import amazon.AmazonS3Tool;
import rx.Observable;
import rx.functions.Func0;

/**
 * The server's JSON-RPC methods (see the wire protocol), one call each. Calls run when
 * subscribed. The signed-in session (token, profile id, device id) is kept in the application's
 * preferences and sent with every call, together with the app id and the event id.
 */
@Singleton
public class SocialProvider {

    /**
     * Preference keys shared by signIn, logout and isLoggedIn. Only the session value is sent with
     * calls; the profile and device ids are only stored.
     */
    public static final String PREF_SESSION = "session";
    public static final String PREF_PROFILE_ID = "profileId";
    public static final String PREF_DEVICE_ID = "deviceId";

    private final JsonRpcClient mRpcClient;
    private final ObjectMapper mMapper;
    private final SharedPreferences mAppPreferences;
    private final String mAppId;
    private final String mEventId;
    private final KeenHelper mKeenHelper;

    @Inject
    public SocialProvider(JsonRpcClient rpcClient, ObjectMapper mapper,
                          @ForApplication SharedPreferences appPreferences,
                          @AppId String appId, @EventId String eventId, KeenHelper keenHelper) {
        mKeenHelper = keenHelper;
        mRpcClient = rpcClient;
        mMapper = mapper;
        mAppPreferences = appPreferences;
        mAppId = appId;
        mEventId = eventId;
    }

    /** True while a session is stored (after a sign-in, until logout). */
    public boolean isLoggedIn() {
        return mAppPreferences.getString(PREF_SESSION, null) != null;
    }

    /**
     * One call of the method with named params given as key, value, key, value...; emits the
     * result.
     */
    public Observable<JsonNode> call(String method, Object... keysAndValues) {
        // LinkedHashMap keeps the params in the order the pairs were given, so they are serialized
        // in that order. The map is built at once, not on subscription. keysAndValues must
        // alternate String key and value: an odd count reads past the end and throws
        // ArrayIndexOutOfBoundsException right here, and a non-String key fails the cast. A
        // repeated key keeps its last value.
        final Map<String, Object> params = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        // The session is read inside defer, so the call carries the one stored when it is
        // subscribed, not when the Observable was built. A call built before login and subscribed
        // after it sends the new token. Before any sign-in the session is null.
        return Observable.defer(() -> mRpcClient.call(method, params,
                mAppPreferences.getString(PREF_SESSION, null), mAppId, mEventId));
    }

    /** As {@link #call(String, Object...)}, the result read as the given type. */
    public <T> Observable<T> call(Class<T> type, String method, Object... keysAndValues) {
        // Conversion happens per emitted node. A result that does not fit the type makes
        // convertValue throw, and map turns that into onError.
        return call(method, keysAndValues).map(node -> mMapper.convertValue(node, type));
    }

    /** As {@link #call(String, Object...)}, the result read as the given type. */
    public <T> Observable<T> call(TypeReference<T> type, String method, Object... keysAndValues) {
        // The TypeReference form keeps generic arguments, which recentAttendees needs for
        // ItemsResponse<Attendee>.
        return call(method, keysAndValues).map(node -> mMapper.convertValue(node, type));
    }

    private Observable<String> callText(String method, Object... keysAndValues) {
        // asText gives the node's scalar text. A null result (NullNode) becomes "null", and an
        // object or array becomes an empty string.
        return call(method, keysAndValues).map(JsonNode::asText);
    }

    /** For the methods answering {id, rev}. */
    private Observable<String[]> callIdAndRev(String method, Object... keysAndValues) {
        // path never returns null, so a missing id or rev becomes an empty string rather than a
        // failure. Index 0 is the id and index 1 the rev, as replyTo relies on.
        return call(method, keysAndValues)
                .map(node -> new String[]{node.path("id").asText(), node.path("rev").asText()});
    }

    /** A sign-in: keeps the session it gives. */
    private Observable<LoginResponse> signIn(String method, Object... keysAndValues) {
        // doOnNext stores the session before map converts the answer, so isLoggedIn is already
        // true when a subscriber receives the LoginResponse. asText(null) yields null for a
        // missing member, and putString with null removes that key, so an answer without a session
        // leaves the app signed out. apply updates memory at once.
        return call(method, keysAndValues)
                .doOnNext(node -> mAppPreferences.edit()
                        .putString(PREF_SESSION, node.path("session").asText(null))
                        .putString(PREF_PROFILE_ID, node.path("profileId").asText(null))
                        .putString(PREF_DEVICE_ID, node.path("deviceId").asText(null))
                        .apply())
                .map(node -> mMapper.convertValue(node, LoginResponse.class));
    }

    public Observable<LoginResponse> login(String email, String password) {
        return signIn("login", "email", email, "password", password);
    }

    public Observable<LoginResponse> login(SocialNetwork socialNetwork, String socialId) {
        // The network is sent as its enum constant name().
        return signIn("loginSocial", "network", socialNetwork.name(), "socialId", socialId);
    }

    public Observable<LoginResponse> register(String email, String password) {
        return signIn("register", "email", email, "password", password);
    }

    /** Adds the email and password to the signed-in account. */
    public Observable<String> profileConnect(String email, String password) {
        return callText("profileConnect", "email", email, "password", password);
    }

    public Observable<String> profileForgotPassword(String email) {
        return callText("profileForgotPassword", "email", email);
    }

    public Observable<String> profileResetPassword(String email, String code, String password) {
        return callText("profileResetPassword", "email", email, "code", code, "password", password);
    }

    public Observable<String> profileSettings(String key, String value) {
        return callText("profileSettings", "key", key, "value", value);
    }

    public Observable<String> profileDisconnect(SocialNetwork socialNetwork, String accountId) {
        return callText("profileDisconnect", "network", socialNetwork.name(), "accountId", accountId);
    }

    /** Ends the session on the server, then forgets it here. */
    public Observable<String> logout() {
        // The preferences are cleared only in doOnNext, after the server answered without error.
        // If the call fails, the stored session stays and isLoggedIn remains true.
        return callText("logout")
                .doOnNext(ok -> mAppPreferences.edit()
                        .remove(PREF_SESSION)
                        .remove(PREF_PROFILE_ID)
                        .remove(PREF_DEVICE_ID)
                        .apply());
    }

    /** Emits the token once the server has it. */
    public Observable<String> registerGcmToken(String token) {
        // The server's reply text is dropped, and the token passed in is emitted instead.
        return callText("registerGcmToken", "token", token).map(ok -> token);
    }

    /** Emits {id, rev} of the new badge. */
    public Observable<String[]> badgeCreate(String name, String icon, String company,
                                            String position, String objective) {
        return callIdAndRev("badgeCreate", "name", name, "icon", icon, "company", company,
                "position", position, "objective", objective);
    }

    /** Emits {id, rev} of the saved badge. */
    public Observable<String[]> badgeSave(String id, String rev, String name, String icon,
                                          String company, String position, String objective) {
        return callIdAndRev("badgeSave", "id", id, "rev", rev, "name", name, "icon", icon,
                "company", company, "position", position, "objective", objective);
    }

    public Observable<String> badgeSettings(String badgeId, String key, boolean value) {
        // value is sent as a JSON boolean, not as a string.
        return callText("badgeSettings", "badgeId", badgeId, "key", key, "value", value);
    }

    public Observable<String> checkin(String eventId, String badgeId) {
        return callText("checkin", "eventId", eventId, "badgeId", badgeId);
    }

    public Observable<String> checkout(String eventId) {
        return callText("checkout", "eventId", eventId);
    }

    /** Joins the hidden event of the code; emits its id. */
    public Observable<String> eventCode(String code) {
        return callText("eventCode", "code", code);
    }

    public Observable<EventbriteAttendee> eventbriteVerifyOrder(String email, String orderId,
                                                                String eventId) {
        return call(EventbriteAttendee.class, "eventbriteVerifyOrder",
                "email", email, "orderId", orderId, "eventId", eventId);
    }

    public Observable<EventbriteAttendee> eventbriteVerifyBarcode(String barcode, String eventId) {
        return call(EventbriteAttendee.class, "eventbriteVerifyBarcode",
                "barcode", barcode, "eventId", eventId);
    }

    public Observable<String> eventbriteCheckin(String badgeId, String email, String orderId,
                                                String barcode, String eventId) {
        return callText("eventbriteCheckin", "badgeId", badgeId, "email", email,
                "orderId", orderId, "barcode", barcode, "eventId", eventId);
    }

    /** One page of the attendee's activity; a null offset is the first page. */
    public Observable<AttendeeActivityItemsResponse> activityFetch(String offset, String attendeeId) {
        // The offset goes into params as given, null included.
        return call(AttendeeActivityItemsResponse.class, "activityList",
                "attendeeId", attendeeId, "offset", offset);
    }

    public Observable<Attendee> attendeeFetch(String attendeeId) {
        return call(Attendee.class, "attendeeGet", "id", attendeeId);
    }

    public Observable<ItemsResponse<Attendee>> recentAttendees() {
        // The anonymous subclass captures ItemsResponse<Attendee>, so each item is converted to
        // Attendee and not to a map.
        return call(new TypeReference<ItemsResponse<Attendee>>() { }, "recentAttendees");
    }

    public Observable<ItemsResponse<RecentTweet>> recentTweets() {
        return call(new TypeReference<ItemsResponse<RecentTweet>>() { }, "recentTweets");
    }

    public Observable<ItemsResponse<RecentNewsEntry>> recentNews() {
        return call(new TypeReference<ItemsResponse<RecentNewsEntry>>() { }, "recentNews");
    }

    /** Emits {id, rev} of the new post. */
    public Observable<String[]> timelineCreatePost(String text) {
        return callIdAndRev("timelineCreatePost", "text", text);
    }

    /** Emits {id, rev} of the new photo, uploaded before to the given URL. */
    public Observable<String[]> timelineCreatePhoto(String text, String url) {
        return callIdAndRev("timelineCreatePhoto", "text", text, "url", url);
    }

    public Observable<TimelineDetails> fetchTimelinePostThread(String id) {
        return call(TimelineDetails.class, "timelinePostThread", "id", id);
    }

    public Observable<TimelineDetails> fetchTimelinePhotoThread(String id) {
        return call(TimelineDetails.class, "timelinePhotoThread", "id", id);
    }

    /** Reported to Keen once the server has it, as is the reply. */
    public Observable<String> like(String id) {
        // The report runs only after a successful reply and before subscribers get it. unlike
        // sends no report.
        return callText("like", "id", id).doOnNext(ok -> mKeenHelper.reportLike(id));
    }

    public Observable<String> unlike(String id) {
        return callText("unlike", "id", id);
    }

    /** Emits {id, rev} of the reply. */
    public Observable<String[]> replyTo(String id, String text) {
        // reply[0] is the new reply's id from callIdAndRev, and that is what gets reported.
        return callIdAndRev("replyTo", "id", id, "text", text).doOnNext(reply -> mKeenHelper.reportReply(reply[0]));
    }

    /** Stores the photo bytes on the server; emits their URL. */
    public Observable<String> uploadFile(byte[] bytes) {
        // This does not go through call, so no session, app id or event id is attached, and the
        // content type is always image/jpeg.
        return AmazonS3Tool.upload(bytes, "image/jpeg");
    }

    /**
     * Runs the calls the observable makes as one unit of work for its subscriber: nothing is
     * sent before it is subscribed, and each call is a request of its own.
     */
    public <T> Observable<T> inTransaction(Observable<T> calls) {
        // Observable.defer hands each subscriber the given observable, so the wrapper adds no
        // request of its own. The calls inside stay as cold as they already were.
        return Observable.defer(() -> calls);
    }

    /** As {@link #inTransaction(Observable)}, the calls made when subscribed. */
    public <T> Observable<T> inTransaction(Func0<Observable<T>> calls) {
        // Here the factory itself runs on each subscription, so the calls are built only then, and
        // anew for each subscriber.
        return Observable.defer(calls);
    }
}
