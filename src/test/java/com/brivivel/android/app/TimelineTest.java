/*
 * Exercises the timeline feed of MainActivity under Robolectric: ordering and hidden items,
 * pull-to-refresh and the new-items button, paging to older items, text and photo posts, the post
 * thread, the photo viewer, and ads. A second activity on the same app and event often plays
 * another device: it posts or likes, and the first must pick the change up through a pull or a
 * broadcast. Rows are compared by the joined texts that rows() and texts() return, server effects
 * are read from StubServer.state(), and analytics from KeenClient.client().events. Loading is
 * asynchronous, so helpers wait on conditions, and idleFor is used where a change must be given
 * time to happen or not.
 */
package com.brivivel.android.app;

import static com.brivivel.android.app.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.androidsocialnetworks.lib.SocialNetworkManager;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.fragments.AttendeeActivityFragment;
import com.brivivel.android.app.fragments.LoginFragment;
import com.brivivel.android.app.fragments.PhotoDetailsFragment;
import com.brivivel.android.app.fragments.PostDetailsFragment;
import com.brivivel.android.app.fragments.SendMessageFragment;
import com.brivivel.android.app.fragments.TimeLineFragment;
import com.brivivel.android.app.fragments.guide.ExhibitorDetailsFragment;
import com.brivivel.android.app.fragments.guide.SponsorDetailsFragment;
import com.brivivel.android.app.fragments.profile.SignupStep1Fragment;
import com.brivivel.android.app.fragments.schedule.SessionFragment;
import com.brivivel.android.app.utils.rx.SocialManagerUtils;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.keen.client.android.KeenClient;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TimelineTest {

    /**
     * The list counts as the feed only once it is shown with more than three rows, so a list
     * holding just a header or a loading row is not taken for it.
     */
    private static ListView feed(MainActivity a) {
        ListView list = (ListView) waitForContent(a, TimeLineFragment.class).getView().findViewById(R.id.list);
        waitFor("the feed", () -> list.isShown() && list.getAdapter().getCount() > 3);
        return list;
    }

    /**
     * A row matches when its joined text contains the text anywhere, so a short text can match
     * several rows.
     */
    private static boolean shows(ListView list, String text) {
        return rows(list).stream().anyMatch(r -> r.contains(text));
    }

    /** Scrolls to the row that shows the text and returns its view on screen. */
    private static View onScreen(ListView list, String text) {
        // A one-element array lets the lambda hand out the found view, since a local captured by a
        // lambda must be effectively final.
        View[] row = {null};
        waitFor(text, () -> {
            // Only child views laid out now are on screen and have a view to return, so they are
            // searched first.
            for (int i = 0; i < list.getChildCount(); i++) {
                if (String.join("|", texts(list.getChildAt(i))).contains(text)) {
                    row[0] = list.getChildAt(i);
                    return true;
                }
            }
            // Otherwise the text is looked up among all adapter rows and that position is
            // selected, so the next poll finds it laid out; a row already first visible is not
            // reselected, and when several match the last one is selected.
            List<String> rows = rows(list);
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).contains(text) && i != list.getFirstVisiblePosition()) {
                    list.setSelection(i);
                }
            }
            return false;
        });
        return row[0];
    }

    /**
     * Opens the composer from the timeline, types, sends through the menu item and waits to be
     * back on the timeline; the activity must be signed in, since a signed-out tap on send opens
     * the sign-up screen instead.
     */
    private static void compose(MainActivity a, String text) {
        click(waitForContent(a, TimeLineFragment.class).getView(), R.id.action_send);
        type(waitForContent(a, SendMessageFragment.class).getView(), R.id.message_edit_text, text);
        shadowOf(a).clickMenuItem(R.id.send_send_send);
        waitForContent(a, TimeLineFragment.class);
    }

    /**
     * A pull: the gesture ends in a view animation, which Robolectric does not run; its listener is called as it
     * would. Waits for the refresh to bring the text.
     */
    private static void pull(MainActivity a, ListView list, String text) throws Exception {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) a.findViewById(R.id.swipe_layout);
        // The private mListener field is read by reflection and called directly; if the library
        // names that field differently this throws NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The refresh counts as done only when the text is shown and the spinner has stopped; a
        // further second of idling follows before the caller goes on.
        waitFor("the pulled " + text, () -> shows(list, text) && !swipe.isRefreshing());
        idleFor(1000);
    }

    /**
     * Returns the last recorded event with this action, because reduce keeps the later of each
     * pair; after two ad actions it gives the second.
     */
    private static Map<String, Object> keen(String action) {
        waitFor(action, () -> KeenClient.client().events.stream().anyMatch(e -> action.equals(e.get("action"))));
        return KeenClient.client().events.stream().filter(e -> action.equals(e.get("action"))).reduce((x, y) -> y).get();
    }

    /**
     * Counts like records on the server whose target is the id, one per record.
     */
    private static long likes(String id) {
        return StubServer.state().likes.stream().filter(l -> l.path("target").asText().equals(id)).count();
    }

    @Test
    public void feedShowsNewestFirstWithoutHiddenItemsAndLoadsNewer() throws Exception {
        MainActivity a = start(APP, EVENT);
        ListView list = feed(a);
        // One item of each kind the feed shows; all must be present before the order is checked.
        List<String> expected = List.of("3 People Joined", "3 new Feeds", "5 new Tweets", "2 photos",
                "Which track do you like most?", "Acme Cloud: deploy in seconds", "Hooli at booth B4", "Opening keynote");
        waitFor("every kind of item", () -> expected.stream().allMatch(String.join("\n", rows(list))::contains));
        List<String> rows = rows(list);
        // The first row is the event header, name and venue joined with the dates.
        assertEquals("Demo Summit 2024 | Congress Center, Hall A, May 14, 2024 - May 15, 2024", rows.get(0));
        String all = String.join("\n", rows);
        // Newer first: the slides post must sit above the morning post.
        assertTrue(all.indexOf("The keynote slides") < all.indexOf("Good morning"));
        // Draft and unpublished items must not be listed.
        assertFalse(all.contains("Draft: notes for the panel.") || all.contains("Not published yet"));

        // Another device posts after the first refresh (2 s); a pull at the top brings it in.
        idleFor(2500);
        MainActivity b = open(APP, EVENT);
        signIn(b, EMAIL, PASSWORD);
        compose(b, "Fresh from the foyer");
        idleFor(1000);
        // Posting on the other device does not change this feed by itself; a second later it still
        // lacks the post, so only the pull can bring it.
        assertFalse(shows(list, "Fresh from the foyer"));
        pull(a, list, "Fresh from the foyer");

        // Away from the top, a refresh (60 s, or a pull) counts only the new posts on the button, which scrolls up.
        list.smoothScrollBy(list.getChildAt(0).getHeight() + 20, 100);
        idleFor(1500);
        compose(b, "Second from the foyer");
        pull(a, list, "Second from the foyer");
        Button button = (Button) a.findViewById(R.id.new_items_button);
        // One new post off the top reads "New 1 item"; a second one before the button is tapped
        // adds to it, giving "New 2 items".
        assertEquals("New 1 item", button.getText().toString());
        compose(b, "Third from the foyer");
        pull(a, list, "Third from the foyer");
        assertEquals("New 2 items", button.getText().toString());
        // Tapping the button must scroll back to position 0 and hide the button.
        button.performClick();
        waitFor("the top", () -> list.getFirstVisiblePosition() == 0 && button.getVisibility() != View.VISIBLE);
    }

    @Test
    public void reachingTheEndLoadsOlderItems() {
        ListView list = feed(start(APP, "workshop"));
        // The workshop event's first page ends with tip 3; older tips come only once the end is
        // reached.
        waitFor("the first page", () -> rows(list).get(list.getCount() - 1).endsWith("| Workshop tip 3"));
        idleFor(3000); // the first refresh (2 s) brings the list back to the top
        // Scrolling to the last row asks for the next older page, whose last row is tip 1.
        list.smoothScrollToPosition(list.getCount() - 1);
        waitFor("older items", () -> rows(list).get(list.getCount() - 1).endsWith("| Workshop tip 1"));
    }

    @Test
    public void singleAppHeaderAndRecentsFollowItsConfig() {
        ListView list = feed(start("demo-single", null));
        assertEquals("Demo Summit | A single-event app", rows(list).get(0));
        assertTrue(shows(list, "3 People Joined"));
        assertFalse(shows(list, "new Tweets") || shows(list, "new Feeds"));
    }

    /**
     * A signed-out tap on send opens the sign-up screen; after signing in through the login screen
     * the same tap opens the composer titled "Create Post".
     */
    @Test
    public void textPostAsksForSignInThenPostsAndCrossPosts() {
        MainActivity a = start(APP, EVENT);
        click(waitForContent(a, TimeLineFragment.class).getView(), R.id.action_send);
        click(waitForContent(a, SignupStep1Fragment.class).getView(), R.id.fragment_profile_sign_up__signin_button);
        View login = waitForContent(a, LoginFragment.class).getView();
        type(login, R.id.email_edit_text, EMAIL);
        type(login, R.id.password_edit_text, PASSWORD);
        click(login, R.id.signin_button);
        click(waitForContent(a, TimeLineFragment.class).getView(), R.id.action_send);
        View compose = waitForContent(a, SendMessageFragment.class).getView();
        assertEquals("Create Post", a.getSupportActionBar().getTitle());
        int before = StubServer.state().content.size();
        shadowOf(a).clickMenuItem(R.id.send_send_send);
        // Sending empty must only show a toast; the idle gives any request time to reach the
        // server, and the content count must stay at before.
        idleFor(500);
        assertEquals("Message is empty", ShadowToast.getTextOfLatestToast());
        assertEquals(before, StubServer.state().content.size());

        type(compose, R.id.message_edit_text, "Hello, summit");
        // Thirteen characters typed leave 127, so the counter starts at 140.
        assertEquals("127", ((TextView) compose.findViewById(R.id.chars_left_text_view)).getText().toString());
        CheckBox twitter = (CheckBox) compose.findViewById(R.id.twitter_checkbox);
        assertEquals(View.VISIBLE, twitter.getVisibility());
        twitter.setChecked(true);
        // Checking the box starts a Twitter sign-in, so the send waits until the box is still
        // checked after it.
        waitFor("the Twitter sign-in", twitter::isChecked);
        shadowOf(a).clickMenuItem(R.id.send_send_send);
        ListView list = feed(a);
        waitFor("the post in the feed", () -> shows(list, "Hello, summit"));
        // The stored post must belong to the signed-in account and hold the typed text in attrs.
        assertTrue(StubServer.state().content.values().stream().anyMatch(c -> c.path("owner").asText().equals("a-ada")
                && c.path("attrs").path("text").asText().equals("Hello, summit")));
        SocialNetworkManager sn = (SocialNetworkManager) a.getSupportFragmentManager()
                .findFragmentByTag(SocialManagerUtils.SN_MANAGER_TAG);
        // The Twitter network in the manager fragment must have been sent the same text.
        waitFor("the tweet", () -> sn.getTwitterSocialNetwork().postedMessages.contains("Hello, summit"));
    }

    /**
     * The picker, then the crop screen, then the caption screen; the post creates a photo whose
     * uploaded file must equal the picked bytes, and a "photo" analytics event must name the new
     * photo's id.
     */
    @Test
    public void photoPostPicksCropsUploadsAndCreatesThePhoto() throws Exception {
        MainActivity a = start(APP, EVENT);
        signIn(a, EMAIL, PASSWORD);
        click(waitForContent(a, TimeLineFragment.class).getView(), R.id.action_send_photo);
        // The host's part: the system picker and the crop screen answer with a real PNG file.
        byte[] png = StubServer.class.getResourceAsStream("/server-data/files/avatar.png").readAllBytes();
        File picked = new File(a.getCacheDir(), "picked.png");
        Files.write(picked.toPath(), png);
        waitFor("the picker", () -> shadowOf(a).peekNextStartedActivityForResult() != null);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Answers the picker with a file URI, as if the user had chosen the saved file.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitFor("the crop", () -> shadowOf(a).peekNextStartedActivityForResult() != null);
        Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
        // The crop screen must be asked to crop the very file picked.
        assertEquals(Uri.fromFile(picked), crop.getData());
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The PNG is written to the output URI the app named for the crop before that URI is
        // returned.
        Files.write(new File(cropped.getPath()).toPath(), png);
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));

        View compose = waitForContent(a, SendMessageFragment.class).getView();
        // A photo post titles the composer "Add Caption" and shows the preview.
        assertEquals("Add Caption", a.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, compose.findViewById(R.id.photo_image_view).getVisibility());
        type(compose, R.id.message_edit_text, "Our booth");
        shadowOf(a).clickMenuItem(R.id.send_send_send);
        ListView list = feed(a);
        waitFor("the photo in the feed", () -> shows(list, "1 photo | 0 minutes ago | Our booth | Ada Byron"));
        ObjectNode photo = StubServer.state().content.values().stream()
                .filter(c -> c.path("attrs").path("title").asText().equals("Our booth")).findFirst().get();
        String url = photo.path("attrs").path("url").asText();
        // Uploads are keyed by the last path segment of the photo's URL.
        assertArrayEquals(png, StubServer.state().uploads.get(url.substring(url.lastIndexOf('/') + 1)).bytes);
        assertEquals(photo.path("id").asText(), keen("photo").get("objectId"));
    }

    @Test
    public void postThreadLikesRepliesAndRefetchesOnBroadcast() {
        MainActivity a = start(APP, EVENT);
        signIn(a, EMAIL, PASSWORD);
        clickRow(feed(a), "Good morning");
        View thread = waitForContent(a, PostDetailsFragment.class).getView();
        ListView list = (ListView) thread.findViewById(R.id.list);
        // The thread shows the post, at 2 likes, and one reply by the signed-in user.
        waitFor("the thread", () -> rows(list).size() == 2);
        assertEquals("Grace Hopper | Rear Admiral | Navy Labs | May 14, 2024 | Good morning, Demo Summit! "
                + "Coffee is in the foyer. | 2 likes", rows(list).get(0));
        assertEquals("Ada Byron | Thanks for the coffee tip! | May 14, 2024", rows(list).get(1));
        click(thread, R.id.likeButton);
        // The first tap takes the count from 2 to 1 both on screen and on the server, so the
        // signed-in account's like was one of the two; the second tap restores it.
        waitFor("the unlike", () -> rows(list).get(0).endsWith("| 1 like") && likes("post-000001") == 1);
        click(thread, R.id.likeButton);
        waitFor("the like", () -> rows(list).get(0).endsWith("| 2 likes") && likes("post-000001") == 2);
        int replies = StubServer.state().replies.size();
        click(thread, R.id.sendButton);
        idleFor(500);
        // An empty reply must not reach the server.
        assertEquals(replies, StubServer.state().replies.size());
        type(thread, R.id.comment_edit_text, "See you there");
        click(thread, R.id.sendButton);
        // The new reply is appended as the third row.
        waitFor("the reply", () -> rows(list).size() == 3 && rows(list).get(2).startsWith("Ada Byron | See you there"));

        // Another device unlikes; the push's local broadcast makes this thread fetch again.
        MainActivity b = open(APP, EVENT);
        clickRow(feed(b), "Good morning");
        View other = waitForContent(b, PostDetailsFragment.class).getView();
        ListView otherList = (ListView) other.findViewById(R.id.list);
        // The other thread also starts at 2 likes, and its tap removes a like on the server.
        waitFor("the other thread", () -> rows(otherList).get(0).endsWith("| 2 likes"));
        click(other, R.id.likeButton);
        waitFor("the other unlike", () -> likes("post-000001") == 1);
        idleFor(500);
        // Without a broadcast this thread still shows 2 likes.
        assertTrue(rows(list).get(0).endsWith("| 2 likes"));
        // The like shown here is gone, so this unlike fails; a later tap still works.
        click(thread, R.id.likeButton);
        idleFor(500);
        // The broadcast action the app listens for, carrying the item id of the post's like, makes
        // this thread fetch again and show 1 like.
        LocalBroadcastManager.getInstance(a).sendBroadcast(
                new Intent("COM.BRIVIVEL.LIKE_REPLY_UPDATE").putExtra("itemId", "post-000001/like"));
        waitFor("the refetch", () -> rows(list).get(0).endsWith("| 1 like"));
        click(thread, R.id.likeButton);
        waitFor("the like after a failed unlike", () -> rows(list).get(0).endsWith("| 2 likes") && likes("post-000001") == 2);
    }

    /**
     * Tapping the first photo of the two-photo item opens a pager of two pages with the action bar
     * hidden; the viewer's last three texts are title, like count and reply count.
     */
    @Test
    public void photoViewerPagesLikesAndOpensRepliesAndOwner() {
        MainActivity a = start(APP, EVENT);
        signIn(a, EMAIL, PASSWORD);
        ListView list = feed(a);
        ((ViewGroup) onScreen(list, "2 photos").findViewById(R.id.photos_layout)).getChildAt(0).performClick();
        View viewer = waitForContent(a, PhotoDetailsFragment.class).getView();
        assertEquals(2, ((ViewPager) viewer.findViewById(R.id.pager)).getAdapter().getCount());
        assertFalse(a.getSupportActionBar().isShowing());
        // Waiting for exactly six texts ensures the page has loaded before its last three are
        // compared.
        waitFor("the photo", () -> texts(viewer).size() == 6);
        assertEquals(List.of("Booth B4", "1", "0"), texts(viewer).subList(3, 6));
        click(viewer, R.id.likeButton);
        // A like raises the count to 2 on screen and on the server.
        waitFor("the like", () -> texts(viewer).get(4).equals("2") && likes("photo-000005") == 2);
        click(viewer, R.id.replyButton);
        waitForContent(a, PostDetailsFragment.class);
        // Back leaves the thread for the viewer, and back again leaves the viewer for the feed.
        a.onBackPressed();
        waitForContent(a, PhotoDetailsFragment.class);
        a.onBackPressed();

        // The owner's badge opens the owner's activity, whose story opens the photo liked there.
        ((ViewGroup) onScreen(feed(a), "Reactive Android").findViewById(R.id.photos_layout)).getChildAt(0).performClick();
        View alan = waitForContent(a, PhotoDetailsFragment.class).getView();
        waitFor("the owner", () -> texts(alan).contains("Alan Turing"));
        // The viewer's badge opens the owner's activity list.
        click(alan, R.id.badge_layout);
        View activity = waitForContent(a, AttendeeActivityFragment.class).getView();
        clickRow((ListView) activity.findViewById(R.id.list), "liked the photo \"Booth B4\"");
        View single = waitForContent(a, PhotoDetailsFragment.class).getView();
        // A photo opened from an activity story is shown alone, as a one-page pager, with its
        // current like count.
        assertEquals(1, ((ViewPager) single.findViewById(R.id.pager)).getAdapter().getCount());
        waitFor("the liked photo", () -> texts(single).containsAll(List.of("Booth B4", "2")));
    }

    /**
     * An ad on screen reports "ads.view" with the ad and attendee ids; tapping its button opens
     * its link and reports "ads.action"; the app ad opens its store page; the gallery ad pages
     * through two images.
     */
    @Test
    public void adsReportViewsAndActionsForTheAttendeeSignedInFromTheTimeline() {
        MainActivity a = start(APP, EVENT);
        signIn(a, EMAIL, PASSWORD);
        ListView list = feed(a);
        // Bringing the ad onto the screen is what triggers the view event.
        onScreen(list, "Acme Cloud: deploy");
        Map<String, Object> view = keen("ads.view");
        assertEquals("ad-banner", view.get("adId"));
        assertEquals("a-ada", view.get("attendee"));
        click(onScreen(list, "Acme Cloud: deploy"), R.id.button);
        assertEquals("https://acme.example.com", shadowOf(a).getNextStartedActivity().getDataString());
        // keen returns the latest "ads.action", so each check reads the action just made.
        assertEquals("a-ada", keen("ads.action").get("attendee"));
        click(onScreen(list, "Get the Umbrella"), R.id.button);
        assertEquals("https://play.google.com/store/apps/details?id=com.example.umbrella",
                shadowOf(a).getNextStartedActivity().getDataString());
        assertEquals("ad-app", keen("ads.action").get("adId"));
        View gallery = onScreen(list, "Hooli at booth B4");
        assertEquals(2, ((ViewPager) gallery.findViewById(R.id.pager)).getAdapter().getCount());
    }

    /**
     * Opening the item's second photo shows that page's owner; moving the pager to the first page
     * must switch the badge to its owner, and tapping the badge opens that owner's activity.
     */
    @Test
    public void photoViewerBadgeFollowsThePageShown() {
        MainActivity a = start(APP, EVENT);
        ((ViewGroup) onScreen(feed(a), "2 photos").findViewById(R.id.photos_layout)).getChildAt(1).performClick();
        View viewer = waitForContent(a, PhotoDetailsFragment.class).getView();
        TextView owner = (TextView) viewer.findViewById(R.id.badge_name_text_view);
        waitFor("Grace's photo", () -> texts(viewer).contains("Main stage before the keynote"));
        // The extra second lets a late badge change appear before the owner is checked.
        idleFor(1000);
        assertEquals("Grace Hopper", owner.getText().toString());
        ((ViewPager) viewer.findViewById(R.id.pager)).setCurrentItem(0);
        waitFor("Ada's photo", () -> texts(viewer).contains("Booth B4")
                && owner.getText().toString().equals("Ada Byron"));
        click(viewer, R.id.badge_layout);
        // The activity screen receives the owner's id as its "id" argument.
        assertEquals("a-ada", waitForContent(a, AttendeeActivityFragment.class).getArguments().getString("id"));
    }

    /**
     * Hiding an ad from its popup menu removes it at once, and a refresh by pull must not bring it
     * back while other ads stay.
     */
    @Test
    public void hiddenAdLeavesTheFeedAndStaysOutAfterARefresh() throws Exception {
        MainActivity a = start(APP, EVENT);
        ListView list = feed(a);
        click(onScreen(list, "Acme Cloud: deploy"), R.id.moreButton);
        // The menu is the latest popup window, whose content is a list with a "Hide" row.
        clickRow((ListView) shadowOf(a.getApplication()).getLatestPopupWindow().getContentView(), "Hide");
        waitFor("the ad to leave", () -> !shows(list, "Acme Cloud: deploy"));
        MainActivity b = open(APP, EVENT);
        signIn(b, EMAIL, PASSWORD);
        compose(b, "Fresh from the foyer");
        pull(a, list, "Fresh from the foyer");
        assertFalse(shows(list, "Acme Cloud: deploy"));
        assertTrue(shows(list, "Get the Umbrella"));
    }

    @Test
    public void adOfAnUnknownSponsorOpensDetailsWhoseButtonsDoNothing() {
        StubServer.start();
        ((ObjectNode) StubServer.state().events.path("summit").path("ads").path(0)).put("targetId", "spn-gone");
        MainActivity a = open(APP, EVENT);
        click(onScreen(feed(a), "Acme Cloud: deploy"), R.id.sponsor_layout);
        View sponsor = waitForContent(a, SponsorDetailsFragment.class).getView();
        // The idle gives the details screen time to finish loading before its buttons are tapped.
        idleFor(300);
        click(sponsor, R.id.website_button);
        click(sponsor, R.id.email_button);
        click(sponsor, R.id.phone_button);
        // None of the three buttons may start an activity for an unknown sponsor.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /**
     * The ad's sponsor area opens sponsor details, the gallery ad's opens exhibitor details, and a
     * session row bookmarks on long click and opens the session on tap.
     */
    @Test
    public void adSponsorAndSessionRowsOpenTheirScreensAndBookmark() {
        MainActivity a = start(APP, EVENT);
        click(onScreen(feed(a), "Acme Cloud: deploy"), R.id.sponsor_layout);
        View sponsor = waitForContent(a, SponsorDetailsFragment.class).getView();
        waitFor("the sponsor", () -> texts(sponsor).contains("sponsor@acme.example.com"));
        a.onBackPressed();
        click(onScreen(feed(a), "Hooli at booth B4"), R.id.sponsor_layout);
        View exhibitor = waitForContent(a, ExhibitorDetailsFragment.class).getView();
        waitFor("the exhibitor", () -> texts(exhibitor).contains("Hooli"));
        a.onBackPressed();
        ListView list = feed(a);
        onScreen(list, "Globex presents").findViewById(R.id.session_container).performLongClick();
        // The bookmark shows as a left compound drawable on the title; onScreen is called again on
        // every poll because the row view may have been rebuilt.
        waitFor("the bookmark", () -> ((TextView) onScreen(list, "Globex presents")
                .findViewById(R.id.title_text_view)).getCompoundDrawables()[0] != null);
        click(onScreen(list, "Globex presents"), R.id.session_container);
        View session = waitForContent(a, SessionFragment.class).getView();
        // The session screen offers removal, so the bookmark from the long click was kept.
        waitFor("the session", () -> texts(session).containsAll(List.of("Opening keynote", "Remove from My Schedule")));
    }
}
