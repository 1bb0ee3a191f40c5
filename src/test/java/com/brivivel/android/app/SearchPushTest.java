/*
 * Robolectric tests cover search, push handling and Keen reporting. A shadow makes
 * GooglePlayServicesUtil report success so the app's push setup runs. push() plays the host's part
 * of a delivery by broadcasting the receive intent, catching the service the receiver starts and
 * running it to the end; the notification helpers then read what the NotificationManager shadow
 * holds by tag and id. Keen events kept by KeenClient.client() are filtered by action to check the
 * install, session, view, like and reply reports.
 */
package com.brivivel.android.app;

import static com.brivivel.android.app.AppRun.*;
import static java.util.stream.Collectors.toList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.ModalEventActivity;
import com.brivivel.android.app.fragments.ChatFragment;
import com.brivivel.android.app.fragments.PhotoDetailsFragment;
import com.brivivel.android.app.fragments.PostDetailsFragment;
import com.brivivel.android.app.fragments.TimeLineFragment;
import com.brivivel.android.app.fragments.schedule.SessionFragment;
import com.brivivel.android.app.fragments.slidingmenu.SearchFragment;
import com.brivivel.android.app.gcm.GcmIntentService;
import com.brivivel.android.app.gcm.GcmUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import io.keen.client.android.KeenClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/**
 * The Config puts the nested shadow in place for every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchPushTest.PlayServices.class)
public class SearchPushTest {

    /** The host's part: the device has Play services, which the served library can't see here. */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServices {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            // Always SUCCESS, for any context.
            return ConnectionResult.SUCCESS;
        }
    }

    /**
     * Section header titles that search results can contain; the first test filters result rows
     * down to these to check the order of the sections.
     */
    private static final List<String> SECTIONS =
            Arrays.asList("Speakers", "Schedule", "Exhibitors", "Sponsors", "About", "Venue map", "People");

    /** Types the query into the action bar's search field; the rows' first texts. */
    private static List<String> search(MainActivity activity, ListView list, String query) {
        // The wait ends only when the search replaces the adapter held before, so each query is
        // expected to set a new one, or null.
        Object before = list.getAdapter();
        ((TextView) activity.findViewById(R.id.search_src_text)).setText(query);
        waitFor("results of " + query, () -> list.getAdapter() != before);
        // A null adapter means no results, as for the empty query; otherwise each row's text
        // before the first " | ", which covers both headers and item titles.
        return list.getAdapter() == null ? Collections.emptyList()
                : rows(list).stream().map(r -> r.split(" \\| ")[0]).collect(toList());
    }

    @Test
    public void searchFindsEachKindInTitledSectionsAndOpensDetails() {
        MainActivity activity = start(APP, EVENT);
        click(activity.findViewById(R.id.left_drawer), R.id.search);
        ListView list = (ListView) waitForContent(activity, SearchFragment.class).getView().findViewById(R.id.list);
        // "a" reaches items of every kind; the headers must come in this order, with Schedule
        // twice.
        List<String> all = search(activity, list, "a");
        assertEquals(Arrays.asList("Speakers", "Schedule", "Schedule", "Exhibitors", "Sponsors", "About", "Venue map",
                "People"), all.stream().filter(SECTIONS::contains).collect(toList()));
        assertTrue(all.containsAll(Arrays.asList("Ada Byron", "Building event apps", "Umbrella Devices", "Acme Cloud",
                "About the summit", "Foyer cafe", "Grace Hopper")));
        // Clearing the query leaves no results rather than listing everything.
        assertEquals(Collections.emptyList(), search(activity, list, ""));
        // Headers each followed by their matches; "Main stage" matches under more than one
        // section.
        assertEquals(Arrays.asList("Schedule", "Opening keynote", "Panel: the future of events", "Schedule",
                "Main stage", "Venue map", "Main stage", "People", "Linus Kernel"), search(activity, list, "Main"));
        clickRow(list, "Opening keynote");
        SessionFragment session = waitForContent(activity, SessionFragment.class);
        waitFor("the session", () -> texts(session.getView()).contains("Opening keynote"));
    }

    @Test
    public void startRegistersThePushIdWithTheServer() throws Exception {
        MainActivity activity = start(APP, EVENT);
        // The test expects register to give the same id the app got at start, and that exactly
        // this one id reaches the preferences and StubServer's token list.
        String id = GoogleCloudMessaging.getInstance(activity).register(GcmUtils.SENDER_ID);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        waitFor("the registration", () -> id.equals(prefs.getString(GcmUtils.PROPERTY_REG_ID, null)));
        assertEquals(Arrays.asList(id), StubServer.state().gcmTokens);
    }

    /** Delivers a push to the receiver as the host does, and runs the service it starts. */
    private static void push(String... extras) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Extras come in key/value pairs, two at a time, so callers must pass an even count.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // The broadcast reaches the app's receiver, which starts GcmIntentService; Robolectric
        // records the started service but does not run it, so the test builds and starts it
        // itself.
        app.sendBroadcast(intent);
        Intent[] started = new Intent[1];
        waitFor("the push service", () -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        GcmIntentService service = Robolectric.buildIntentService(GcmIntentService.class, started[0]).create().get();
        service.onStartCommand(started[0], 0, 1);
        // The service stops itself once the push is handled, so the notification checks that
        // follow see the result.
        waitFor("the push to be handled", () -> shadowOf(service).isStoppedBySelf());
    }

    private static Notification notification(String tag, int id) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when nothing with that tag and id is posted, which the chat test relies on.
        return shadowOf(manager).getNotification(tag, id);
    }

    private static String text(Notification n, String key) {
        // String.valueOf turns a missing extra into "null" instead of throwing.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    @Test
    public void announcementPushPostsANotificationThatOpensTheApp() {
        // A start with no event is app level; the notification's title is the app's name.
        start(APP, null);
        push("announcement", "an-1", "default", "Doors open at 9");
        Notification n = notification("an-1", GcmIntentService.ANNOUNCEMENT_NOTIFICATION_ID);
        assertEquals("Demo Events", text(n, Notification.EXTRA_TITLE));
        assertEquals("Doors open at 9", text(n, Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /** Taps the post in the feed (again while the feed is still changing) until its thread shows. */
    private static View openPost(MainActivity activity, String text) {
        // The lambda taps again only while the content is not yet PostDetailsFragment, then gives
        // the tap 300 ms to land.
        waitFor("the thread", () -> {
            if (!(activity.getContentFragment() instanceof PostDetailsFragment)) {
                clickRow((ListView) waitForContent(activity, TimeLineFragment.class).getView().findViewById(R.id.list), text);
                idleFor(300);
            }
            View post = activity.getContentFragment().getView();
            // Done only once the details fragment has a view that shows the post's text.
            return activity.getContentFragment() instanceof PostDetailsFragment && post != null && texts(post).contains(text);
        });
        return activity.getContentFragment().getView();
    }

    /** The Keen events of the action, as the stand-in keeps them. */
    private static List<Map<String, Object>> keen(String action) {
        return new ArrayList<>(KeenClient.client().events).stream()
                .filter(e -> action.equals(e.get("action"))).collect(toList());
    }

    private static String storyOpened(String tag) {
        Notification n = notification(tag, GcmIntentService.ANNOUNCEMENT_NOTIFICATION_ID);
        // The saved intent's extra names the fragment that the modal activity will show for the
        // story.
        return shadowOf(n.contentIntent).getSavedIntent().getStringExtra("ModalEventActivity.PARAM_FRAGMENT_CLASS");
    }

    @Test
    public void notifyPushRefetchesTheOpenThreadAndEachNotificationOpensItsStory() {
        MainActivity activity = start(APP, EVENT);
        signIn(activity, EMAIL, PASSWORD);
        openPost(activity, "Who is going to the insiders workshop?");
        // A notify push for the open thread must fetch it again, which shows up as one more view
        // event.
        int views = keen("view").size();
        // The notify value becomes the notification's tag, and the part before the slash picks the
        // story the notification opens.
        push("notify", "post-000004/like-a-grace", "default", "Grace Hopper likes your post");
        waitFor("the thread fetched again", () -> keen("view").size() > views);
        // A different tag is a separate notification, so both can be read below.
        push("notify", "photo-000005/like-a-alan", "default", "Alan Turing likes your photo");
        assertEquals("Grace Hopper likes your post",
                text(notification("post-000004/like-a-grace", GcmIntentService.ANNOUNCEMENT_NOTIFICATION_ID), Notification.EXTRA_TEXT));
        assertEquals(PostDetailsFragment.class.getName(), storyOpened("post-000004/like-a-grace"));
        assertEquals(PhotoDetailsFragment.class.getName(), storyOpened("photo-000005/like-a-alan"));
    }

    @Test
    public void chatPushPostsTheUnreadMessagesAndOpensTheConversation() {
        MainActivity activity = start(APP, EVENT);
        signIn(activity, EMAIL, PASSWORD);
        // Without its text the push still posts the unread messages.
        push("chat", "msg-000003", "f", "b-alan");
        // The lines are the unread messages fetched for the conversation, here one, not the push's
        // own text.
        assertEquals("[Can I test your app?]", Arrays.toString(notification("b-alan", GcmIntentService.CHAT_NOTIFICATION_ID)
                .extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
        String[] chat = {"chat", "msg-000003", "f", "b-alan", "default", "Alan Turing: Quick one: can I test your app?"};
        push(chat);
        // The default text is split at ": ": the sender becomes the title and the rest the text.
        Notification n = notification("b-alan", GcmIntentService.CHAT_NOTIFICATION_ID);
        assertEquals("Alan Turing", text(n, Notification.EXTRA_TITLE));
        assertEquals("Quick one: can I test your app?", text(n, Notification.EXTRA_TEXT));
        assertEquals("[Can I test your app?]", Arrays.toString(n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));

        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        ModalEventActivity modal = Robolectric.buildActivity(ModalEventActivity.class, open).setup().get();
        // Opening the conversation reads it and cancels its notification, which is checked next.
        View conversation = waitForContent(modal, ChatFragment.class).getView();
        waitFor("the conversation", () -> texts(conversation).contains("Can I test your app?"));
        assertNull(notification("b-alan", GcmIntentService.CHAT_NOTIFICATION_ID));
        // Read now: the same push has nothing unread to show.
        push(chat);
        assertNull(notification("b-alan", GcmIntentService.CHAT_NOTIFICATION_ID));
    }

    @Test
    public void keenGetsInstallAndSessionAtStartAndTheLikeAndReplyOfAThread() {
        MainActivity activity = start(APP, EVENT);
        // The first install event carries the app as collection, the event, the platform and the
        // build.
        Map<String, Object> install = keen("install").get(0);
        assertEquals(Arrays.asList(APP, EVENT, "Android", "2.0.48"), Arrays.asList(install.get("collection"),
                install.get("event"), install.get("platform"), install.get("build")));
        // Exactly one session event after the first start.
        assertEquals(1, keen("session").size());
        signIn(activity, EMAIL, PASSWORD);
        View thread = openPost(activity, "Who is going to the insiders workshop?");
        click(thread, R.id.likeButton);
        waitFor("the like report", () -> keen("like").size() == 1);
        // The like is reported with the post's id, and the reply with an id under that post.
        assertEquals("post-000004", keen("like").get(0).get("objectId"));
        type(thread, R.id.comment_edit_text, "Count me in");
        click(thread, R.id.sendButton);
        waitFor("the reply report", () -> keen("reply").size() == 1);
        assertTrue(((String) keen("reply").get(0).get("objectId")).startsWith("post-000004/"));
        // A later start is one more session, not another install.
        Robolectric.buildActivity(MainActivity.class, activity.getIntent()).setup();
        // After the second start the counts are one install and two sessions.
        assertEquals(Arrays.asList(1, 2), Arrays.asList(keen("install").size(), keen("session").size()));
    }
}
