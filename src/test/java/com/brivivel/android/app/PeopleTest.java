/*
 * Tests the attendee screens under Robolectric: the people list, a profile with its activity feed
 * and Twitter button, the chat with one attendee, chat push notifications and the notification
 * center. The helpers build on each other. people opens the list from the menu, profile taps a row
 * and waits until the profile is ready to use, chatWithGrace presses its message button, and
 * conversation checks the chat that results, whichever activity hosts it. Tests that send messages
 * or read their own items sign in first through AppRun. Chat push tests run the GCM service by
 * hand and read what it posted from the NotificationManager shadow.
 */
package com.brivivel.android.app;

import static com.brivivel.android.app.AppRun.APP;
import static com.brivivel.android.app.AppRun.EMAIL;
import static com.brivivel.android.app.AppRun.EVENT;
import static com.brivivel.android.app.AppRun.PASSWORD;
import static com.brivivel.android.app.AppRun.click;
import static com.brivivel.android.app.AppRun.clickMenu;
import static com.brivivel.android.app.AppRun.clickRow;
import static com.brivivel.android.app.AppRun.rows;
import static com.brivivel.android.app.AppRun.signIn;
import static com.brivivel.android.app.AppRun.start;
import static com.brivivel.android.app.AppRun.tapRow;
import static com.brivivel.android.app.AppRun.texts;
import static com.brivivel.android.app.AppRun.waitFor;
import static com.brivivel.android.app.AppRun.waitForContent;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.androidsocialnetworks.lib.SocialNetwork;
import com.androidsocialnetworks.lib.SocialNetworkManager;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.ModalEventActivity;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.fragments.AttendeeActivityFragment;
import com.brivivel.android.app.fragments.AttendeeFragment;
import com.brivivel.android.app.fragments.ChatFragment;
import com.brivivel.android.app.fragments.PeopleFragment;
import com.brivivel.android.app.fragments.PostDetailsFragment;
import com.brivivel.android.app.fragments.TimeLineFragment;
import com.brivivel.android.app.fragments.profile.SignupStep1Fragment;
import com.brivivel.android.app.fragments.settings.EventBadgeSettings;
import com.brivivel.android.app.fragments.slidingmenu.NotificationCenterFragment;
import com.brivivel.android.app.gcm.GcmIntentService;
import com.brivivel.android.app.utils.rx.SocialManagerUtils;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Collections;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

    /**
     * Opens the attendee list from the menu and returns its ListView; its rows may still be
     * loading when this returns, so callers wait on them.
     */
    private static ListView people(MainActivity activity) {
        clickMenu(activity, "Attendees");
        return (ListView) waitForContent(activity, AttendeeFragment.class).getView().findViewById(R.id.list);
    }

    private static View profile(MainActivity activity, String name) {
        tapRow(people(activity), name);
        View view = waitForContent(activity, AttendeeActivityFragment.class).getView();
        // Waiting also for a click listener on the message button means callers can press it
        // straight away without clicking a button that has nothing attached.
        waitFor("the badge and its buttons", () -> texts(view).contains(name)
                && view.findViewById(R.id.send_message_button).hasOnClickListeners());
        return view;
    }

    private static ListView chatWithGrace(MainActivity activity) {
        click(profile(activity, "Grace Hopper"), R.id.send_message_button);
        // The message button leads to a chat, so the same checks serve this path and the
        // notification path.
        return conversation(activity);
    }

    /**
     * Takes any BaseAppActivity so the chat can be checked whether it opened inside MainActivity
     * or in the ModalEventActivity a notification starts; it needs at least two rows and the other
     * attendee's name in the action bar.
     */
    private static ListView conversation(BaseAppActivity activity) {
        ListView list = (ListView) waitForContent(activity, ChatFragment.class).getView().findViewById(R.id.list);
        waitFor("the conversation", () -> rows(list).size() >= 2);
        assertEquals("Grace Hopper", activity.getSupportActionBar().getTitle());
        return list;
    }

    /** Taps the item of the latest list dialog, then answers Yes to the confirmation when asked. */
    private static void choose(String item, boolean confirm) {
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        clickRow(menu.getListView(), item);
        if (confirm) {
            // The menu dialog was captured first, so the wait can tell a newer confirmation dialog
            // from the menu still being the latest.
            waitFor("the confirmation", () -> ShadowAlertDialog.getLatestAlertDialog() != menu);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    /** A chat push from Grace, handled on a worker thread as the service does; its notification. */
    private static Notification chatPush() {
        // The push carries its chat id, sender id and message text as the extras chat, f and
        // message.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("chat", "msg-000001")
                .putExtra("f", "b-grace").putExtra("message", "Grace Hopper: Welcome to the summit, Ada!");
        // onHandleIntent is protected, so it is called through ReflectionHelpers; running it on
        // its own thread keeps it off the main thread, as IntentService does, and the wait ends
        // once that thread has finished.
        GcmIntentService service = Robolectric.buildIntentService(GcmIntentService.class, push).create().get();
        Thread worker = new Thread(() -> ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
                ClassParameter.from(Intent.class, push)));
        worker.start();
        waitFor("the push", () -> !worker.isAlive());
        return chatNotification();
    }

    private static Notification chatNotification() {
        // The notification is looked up with the sender id as tag and the service's chat
        // notification id; null means nothing is posted under that pair.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification("b-grace", GcmIntentService.CHAT_NOTIFICATION_ID);
    }

    @Test
    public void peopleListShowsNamedUnbannedAttendeesByNameAndARowOpensTheProfile() {
        MainActivity activity = start(APP, EVENT);
        ListView list = people(activity);
        // The exact match below fixes both content and order: three rows, each name, title and
        // company, in name order.
        waitFor("the people", () -> rows(list).size() == 3);
        assertEquals(asList("Ada Byron | CTO | Demo Corp", "Alan Turing | Researcher | Bletchley Analytics",
                "Grace Hopper | Rear Admiral | Navy Labs"), rows(list));
        tapRow(list, "Grace Hopper");
        View view = waitForContent(activity, AttendeeActivityFragment.class).getView();
        // The profile must show the tapped attendee's name, title and company.
        waitFor("the badge", () -> texts(view).containsAll(asList("Grace Hopper", "Rear Admiral", "Navy Labs")));
    }

    @Test
    public void aConfigsPeopleFeatureListsThePeople() {
        MainActivity activity = start(APP, EVENT);
        clickMenu(activity, "People");
        ListView list = (ListView) waitForContent(activity, PeopleFragment.class).getView().findViewById(R.id.list);
        waitFor("the people", () -> rows(list).size() == 3);
    }

    @Test
    public void profileShowsTheActivityWithoutHiddenItemsAndAStoryOpensItsPost() {
        MainActivity activity = start(APP, EVENT);
        ListView list = (ListView) profile(activity, "Grace Hopper").findViewById(R.id.list);
        // Four rows are expected; the first is not checked, and rows 1 to 3 must be a like, an
        // item about the main stage and a post, in that order.
        waitFor("the activity", () -> rows(list).size() == 4);
        List<String> rows = rows(list);
        assertTrue(rows.get(1).endsWith("liked \"Who is going to the insiders workshop?\""));
        assertTrue(rows.get(2).contains("Main stage before the keynote"));
        assertTrue(rows.get(3).endsWith("Good morning, Demo Summit! Coffee is in the foyer."));
        // The row is found by this text, and clicking it must open the post the like was about.
        clickRow(list, "liked \"Who is going");
        View post = waitForContent(activity, PostDetailsFragment.class).getView();
        waitFor("the post", () -> texts(post).contains("Who is going to the insiders workshop?"));
    }

    @Test
    public void twitterButtonShowsTheProfileAndFollowsAndUnfollowsThroughTheSocialSignIn() {
        MainActivity activity = start(APP, EVENT);
        View view = profile(activity, "Grace Hopper");
        View twitter = view.findViewById(R.id.twitter_button);
        // The button reads Follow before any action, and the LinkedIn button is gone for this
        // attendee.
        waitFor("the twitter button", () -> texts(twitter).equals(singletonList("Follow")));
        assertEquals(View.GONE, view.findViewById(R.id.linked_in_button).getVisibility());
        twitter.performClick();
        // Show profile needs no confirmation and starts an activity whose data is the attendee's
        // Twitter address.
        choose("Show profile", false);
        assertEquals("https://twitter.com/gracehopper", shadowOf(activity).getNextStartedActivity().getDataString());
        // The Twitter network held by the SocialNetworkManager fragment records friends, so follow
        // and unfollow are checked there as well as on the button text.
        SocialNetwork network = ((SocialNetworkManager) activity.getSupportFragmentManager()
                .findFragmentByTag(SocialManagerUtils.SN_MANAGER_TAG)).getTwitterSocialNetwork();
        twitter.performClick();
        choose("Follow", true);
        waitFor("following", () -> texts(twitter).equals(singletonList("Following")));
        // Follow adds the attendee's id to friends and unfollow takes it out again, leaving an
        // empty set.
        assertEquals(Collections.singleton("2001"), network.friends);
        twitter.performClick();
        choose("Unfollow", true);
        waitFor("not following", () -> texts(twitter).equals(singletonList("Follow")));
        assertEquals(Collections.emptySet(), network.friends);
    }

    @Test
    public void ownProfileFromThePanelHidesMessageAndSocialAndOffersSettings() {
        MainActivity activity = start(APP, EVENT);
        signIn(activity, EMAIL, PASSWORD);
        // The drawer's profile panel must be visible before it is clicked, since that click opens
        // one's own profile.
        waitFor("the profile panel", () -> activity.findViewById(R.id.profile_container).getVisibility() == View.VISIBLE);
        click(activity.findViewById(R.id.left_drawer), R.id.profile_container);
        View view = waitForContent(activity, AttendeeActivityFragment.class).getView();
        waitFor("the badge", () -> texts(view).contains("Ada Byron"));
        // Menu item 1 must become visible on one's own profile, and clicking it opens
        // EventBadgeSettings.
        waitFor("settings", () -> shadowOf(activity).getOptionsMenu().findItem(1).isVisible());
        assertEquals(View.GONE, view.findViewById(R.id.send_message_button).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.social_buttons_container).getVisibility());
        shadowOf(activity).clickMenuItem(1);
        waitForContent(activity, EventBadgeSettings.class);
    }

    @Test
    public void messageOpensTheChatWhereSendingReachesTheOtherSide() {
        MainActivity activity = start(APP, EVENT);
        signIn(activity, EMAIL, PASSWORD);
        ListView list = chatWithGrace(activity);
        View chat = activity.getContentFragment().getView();
        assertEquals(asList("Welcome to the summit, Ada! | May 14, 2024", "Thanks! See you at the keynote. | May 14, 2024"),
                rows(list));
        List<ObjectNode> messages = StubServer.state().messages;
        int before = messages.size();
        // Sending with an empty field must not reach the server: after idling, the server's stored
        // message count is unchanged.
        click(chat, R.id.chat_send_button);
        AppRun.idleFor(300);
        assertEquals(before, messages.size());
        AppRun.type(chat, R.id.chat_message_edit_text, "Lunch at noon?");
        click(chat, R.id.chat_send_button);
        // The sent text shows as a third row, and the server's last stored message holds the
        // sender's id, the recipient's id and the text.
        waitFor("the message", () -> rows(list).size() == 3 && rows(list).get(2).startsWith("Lunch at noon?"));
        ObjectNode sent = messages.get(messages.size() - 1);
        assertEquals(asList("b-ada", "b-grace", "Lunch at noon?"),
                asList(sent.path("from").asText(), sent.path("to").asText(), sent.path("text").asText()));
    }

    @Test
    public void messageWhenSignedOutAsksToSignInFirst() {
        MainActivity activity = start(APP, EVENT);
        click(profile(activity, "Grace Hopper"), R.id.send_message_button);
        waitForContent(activity, SignupStep1Fragment.class);
    }

    @Test
    public void chatNotificationOpensTheConversation() {
        signIn(start(APP, EVENT), EMAIL, PASSWORD);
        // The notification's PendingIntent is unpacked through its shadow, and that intent alone
        // sets up a ModalEventActivity that must show the same conversation.
        Intent intent = shadowOf(chatPush().contentIntent).getSavedIntent();
        conversation(Robolectric.buildActivity(ModalEventActivity.class, intent).setup().get());
    }

    @Test
    public void openingTheChatFromTheProfileMarksItReadSoItsPushShowsNothingNew() {
        MainActivity activity = start(APP, EVENT);
        signIn(activity, EMAIL, PASSWORD);
        // A push that arrives before the chat is opened posts a notification.
        assertNotNull(chatPush());
        chatWithGrace(activity);
        // Opening the chat removes the notification, and a second push of the same message then
        // posts none, so the chat counts as read.
        waitFor("the notification to go", () -> chatNotification() == null);
        assertNull(chatPush());
    }

    @Test
    public void notificationCenterShowsMyStoriesAndATapOpensTheirContent() {
        MainActivity activity = start(APP, EVENT);
        signIn(activity, EMAIL, PASSWORD);
        waitForContent(activity, TimeLineFragment.class);
        // The item is clicked by the id read from the options menu, so the menu must already hold
        // it once the timeline is showing.
        shadowOf(activity).clickMenuItem(shadowOf(activity).getOptionsMenu().findItem(R.id.action_notifications).getItemId());
        ListView list = (ListView) waitForContent(activity, NotificationCenterFragment.class).getView().findViewById(R.id.list);
        waitFor("the stories", () -> rows(list).size() == 3);
        // Row 1 is a reply on a post; clicking it starts a new activity instead of changing this
        // one's content, so its intent is taken and set up as a ModalEventActivity.
        assertTrue(rows(list).get(1).endsWith("replied \"Me! Is there a code?\" on \"Who is going to the insiders workshop?\""));
        clickRow(list, "Me! Is there a code?");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ModalEventActivity modal = Robolectric.buildActivity(ModalEventActivity.class, intent).setup().get();
        View post = waitForContent(modal, PostDetailsFragment.class).getView();
        waitFor("the post", () -> texts(post).contains("Who is going to the insiders workshop?"));
    }

    @Test
    public void notificationCenterSignedOutShowsNone() {
        MainActivity activity = start(APP, EVENT);
        waitForContent(activity, TimeLineFragment.class);
        // The notifications item is clicked by its id without a sign-in, so the screen must open
        // even with no user.
        shadowOf(activity).clickMenuItem(R.id.action_notifications);
        View view = waitForContent(activity, NotificationCenterFragment.class).getView();
        // Signed out, the screen's only text is the empty-list message.
        waitFor("no notifications", () -> texts(view).equals(singletonList("No notifications")));
    }
}
