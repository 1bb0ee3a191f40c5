/*
 * Robolectric tests cover badge and account settings: editing and submitting a badge, signing up
 * through a social network, picking and cropping an avatar, linking and unlinking networks,
 * per-badge social switches, general settings, the badges list and a badge that cannot load. Each
 * test drives the screens through AppRun and then checks what StubServer stored (badges, profiles,
 * attendees, uploads) rather than only the screen. Every step waits because loads and saves are
 * asynchronous, and waitForAlert dismisses each alert it matches so the next wait looks at a new
 * one.
 */
package com.brivivel.android.app;

import static com.brivivel.android.app.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.fragments.BadgesListFragment;
import com.brivivel.android.app.fragments.TimeLineFragment;
import com.brivivel.android.app.fragments.WebViewFragment;
import com.brivivel.android.app.fragments.profile.SignupStep1Fragment;
import com.brivivel.android.app.fragments.profile.SignupStep2Fragment;
import com.brivivel.android.app.fragments.settings.AppSettingsFragment;
import com.brivivel.android.app.fragments.settings.EventBadgeSettings;
import com.brivivel.android.app.widget.SocialSwitch;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static String text(View root, int id) {
        // The cast fits only the badge's edit fields.
        return ((EditText) root.findViewById(id)).getText().toString();
    }

    private static void waitForAlert(String message) {
        waitFor("alert " + message, () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // Matches only a showing dialog whose message equals the text; String.valueOf makes a
            // null message compare as "null" instead of throwing.
            return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
        });
        // Dismissing keeps the alert from covering later steps and from matching a later wait.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    private static JsonNode badge(String id) {
        // Null when StubServer has no badge with that id.
        return StubServer.state().badges.get(id);
    }

    private static ObjectNode ada() {
        // The signed-in profile p-ada as the server now holds it.
        return StubServer.state().profiles.get("p-ada");
    }

    private static SocialSwitch row(View root, int id) {
        return (SocialSwitch) root.findViewById(id);
    }

    /** Taps a social row and waits for the panel to redraw with the profile the server then has. */
    private static void tapRow(View root, int id, String network, boolean linked) {
        row(root, id).performClick();
        // Waits until the server's social map has, or lacks, the network and the progress bar is
        // gone, then idles 300 ms so the redraw lands before any assertion.
        waitFor(network + (linked ? " linked" : " unlinked"), () -> ada().path("social").has(network) == linked
                && root.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        idleFor(300);
    }

    private static void toggle(View root, int id) {
        ((Switch) ((ViewGroup) row(root, id)).getChildAt(2)).performClick();
    }

    private static View attendeeMenu(MainActivity a) {
        View menu = a.findViewById(R.id.left_drawer);
        // The avatar is tapped only once the menu header shows the signed-in attendee's name.
        waitFor("the attendee", () -> "Ada Byron".equals(((TextView) menu.findViewById(R.id.badge_name_text_view)).getText().toString()));
        return menu;
    }

    /** Taps the menu's avatar of the signed-in attendee: the badge settings. */
    private static View openOwnBadge(MainActivity a) {
        View menu = attendeeMenu(a);
        click(menu, R.id.avatar_image_view);
        View v = waitForContent(a, EventBadgeSettings.class).getView();
        // Loaded once the name is filled and the Twitter row is visible.
        waitFor("the badge", () -> text(v, R.id.name_edit_text).length() > 0
                && row(v, R.id.twitter_switch).getVisibility() == View.VISIBLE);
        return v;
    }

    /** Signs in at the app level and opens the menu's account settings. */
    private static View openAccountSettings(MainActivity a) {
        signIn(a, EMAIL, PASSWORD);
        View menu = a.findViewById(R.id.left_drawer);
        // The account settings entry shows only after sign-in.
        waitFor("account settings", () -> menu.findViewById(R.id.account_settings_container).getVisibility() == View.VISIBLE);
        click(menu, R.id.account_settings_container);
        View v = waitForContent(a, AppSettingsFragment.class).getView();
        // Both panels have loaded once the email and a "1" text show.
        waitFor("the panels", () -> texts(v).contains("ada@example.com") && texts(v).contains("1"));
        return v;
    }

    private static void submit(MainActivity a) {
        // Submit is an options menu item; the shadow's clickMenuItem fires it without any action
        // bar.
        shadowOf(a).clickMenuItem(R.id.submit);
    }

    @Test
    public void menuAvatarOpensTheBadgeAndSubmitSavesIt() {
        MainActivity a = start(APP, EVENT);
        signIn(a, EMAIL, PASSWORD);
        View v = openOwnBadge(a);
        assertEquals("Demo Corp", text(v, R.id.company_edit_text));
        // The email row is hidden on badge settings.
        assertEquals(View.GONE, row(v, R.id.email_switch).getVisibility());
        // An empty name blocks the submit with an alert and no save.
        type(v, R.id.name_edit_text, "");
        submit(a);
        waitForAlert("Please enter your name");
        type(v, R.id.name_edit_text, "Ada Lovelace");
        type(v, R.id.company_edit_text, "Engines Ltd");
        submit(a);
        waitForContent(a, TimeLineFragment.class);
        // rev 2 after this single accepted submit, with both fields changed.
        assertEquals("2", badge("b-ada").path("rev").asText());
        assertEquals("Ada Lovelace", badge("b-ada").path("attrs").path("name").asText());
        assertEquals("Engines Ltd", badge("b-ada").path("attrs").path("company").asText());
    }

    @Test
    public void newSocialAccountOfASingleEventAppFillsItsBadgeAndChecksIn() {
        // "demo-single" starts a single-event app with no event chosen.
        MainActivity a = start("demo-single", null);
        click(a.findViewById(R.id.left_drawer), R.id.create_account_panel);
        click(waitForContent(a, SignupStep1Fragment.class).getView(), R.id.fragment_profile_sign_up_signin_layout__twitter_button);
        View v = waitForContent(a, EventBadgeSettings.class).getView();
        waitFor("the general panel", () -> v.findViewById(R.id.private_policy_button) != null);
        assertEquals("Twitter User", text(v, R.id.name_edit_text));
        // The badges button is hidden in a single-event app.
        assertEquals(View.GONE, v.findViewById(R.id.badges_button).getVisibility());
        submit(a);
        waitForContent(a, TimeLineFragment.class);
        // The new attendee is the one whose profile id does not begin with "p-", the prefix the
        // existing profiles use.
        JsonNode attendee = StubServer.state().attendees.values().stream()
                .filter(at -> !at.path("profile").asText().startsWith("p-")).findFirst().get();
        assertEquals("summit", attendee.path("event").asText());
        assertTrue(attendee.path("checkedIn").asBoolean());
        assertEquals("Twitter User", badge(attendee.path("badge").asText()).path("attrs").path("name").asText());
    }

    @Test
    public void avatarIsPickedCroppedAndUploadedAsTheBadgeIcon() throws IOException {
        MainActivity a = start(APP, EVENT);
        signIn(a, EMAIL, PASSWORD);
        View v = openOwnBadge(a);
        click(v, R.id.avatar_image_view);
        // The avatar tap starts a GET_CONTENT picker for a result, which the test answers with a
        // file it writes itself.
        IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File picked = new File(a.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A 40x30 PNG as the picked image; the crop request then names it as its data and
            // gives an EXTRA_OUTPUT path, where the test writes a 30x30 result.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Uri.fromFile(picked), crop.intent.getData());
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The crop result carries the output Uri back, and submit uploads that file.
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        submit(a);
        waitForContent(a, TimeLineFragment.class);
        String icon = badge("b-ada").path("attrs").path("icon").asText();
        assertTrue(icon, icon.startsWith(StubServer.BASE + "/uploads/"));
        // The icon's last path segment is the upload's key, and its stored bytes must not be
        // empty.
        assertTrue(StubServer.state().uploads.get(icon.substring(icon.lastIndexOf('/') + 1)).bytes.length > 0);
    }

    @Test
    public void accountSettingsLinkAndUnlinkSocialNetworks() {
        MainActivity a = start(APP, null);
        View v = openAccountSettings(a);
        tapRow(v, R.id.twitter_switch, "twitter", true);
        // The linked row shows the account's handle.
        assertTrue(texts(row(v, R.id.twitter_switch)).contains("twitter_user"));
        // Unlinking "brivivel" leaves twitter as the only network.
        tapRow(v, R.id.email_switch, "brivivel", false);
        row(v, R.id.twitter_switch).performClick();
        // Unlinking the last network is refused with an alert, and the server still has twitter.
        waitForAlert("Can not disconnect last Social Network.");
        assertEquals("twitter-user", ada().path("social").path("twitter").asText());
        row(v, R.id.email_switch).performClick();
        // Tapping the unlinked email row opens signup step 2 in connect mode.
        assertTrue(((SignupStep2Fragment) waitForContent(a, SignupStep2Fragment.class)).getArguments().getBoolean("connect"));
    }

    @Test
    public void badgeSwitchesSaveWhatTheUserLastSet() {
        MainActivity a = start(APP, EVENT);
        signIn(a, EMAIL, PASSWORD);
        View v = openOwnBadge(a);
        tapRow(v, R.id.twitter_switch, "twitter", true);
        // Linking the network checks its switch.
        assertTrue(row(v, R.id.twitter_switch).isChecked());
        toggle(v, R.id.twitter_switch);
        submit(a);
        waitForContent(a, TimeLineFragment.class);
        // The unchecked switch is saved as disable_twitter true.
        assertTrue(badge("b-ada").path("settings").path("disable_twitter").asBoolean());
        v = openOwnBadge(a);
        assertFalse(row(v, R.id.twitter_switch).isChecked());
        // Rechecked, then another network is linked, which redraws the panel; the switch must keep
        // the user's choice, and submit saves false.
        toggle(v, R.id.twitter_switch);
        tapRow(v, R.id.linkedin_switch, "linkedin", true);
        assertTrue(row(v, R.id.twitter_switch).isChecked());
        submit(a);
        waitForContent(a, TimeLineFragment.class);
        assertFalse(badge("b-ada").path("settings").path("disable_twitter").asBoolean());
    }

    @Test
    public void generalSettingsStoreTheMessagesSwitchAndOpenThePages() {
        MainActivity a = start(APP, null);
        View v = openAccountSettings(a);
        // Child 1 of the container is its Switch.
        Switch messages = (Switch) ((ViewGroup) v.findViewById(R.id.private_messages_container)).getChildAt(1);
        idleFor(1500); // the sign-in's profile refresh lands first: a later one would set the switch again
        assertTrue(messages.isChecked());
        messages.performClick();
        // asText matches a boolean true as well as the string "true".
        waitFor("the setting", () -> "true".equals(ada().path("settings").path("disable_messaging").asText()));
        click(v, R.id.terms_of_services_button);
        // Terms opens a WebViewFragment with this title.
        assertEquals("Terms of Service", waitForContent(a, WebViewFragment.class).getTitle(a));
    }

    @Test
    public void badgesListShowsMyBadgesAndOpensOne() {
        MainActivity a = start(APP, null);
        click(openAccountSettings(a), R.id.badges_button);
        ListView list = (ListView) waitForContent(a, BadgesListFragment.class).getView().findViewById(R.id.list);
        // Badge rows read as name and company.
        clickRow(list, "Ada Byron | Demo Corp");
        View v = waitForContent(a, EventBadgeSettings.class).getView();
        // The opened badge is loaded once its objective shows.
        waitFor("the badge", () -> "Meet app builders".equals(text(v, R.id.objective_edit_text)));
    }

    @Test
    public void aBadgeThatCannotBeLoadedAlertsAndCloses() {
        MainActivity a = start(APP, EVENT);
        signIn(a, EMAIL, PASSWORD);
        View menu = attendeeMenu(a);
        // With the server stopped the badge cannot load, so the app alerts and returns to the
        // timeline.
        StubServer.stop();
        click(menu, R.id.avatar_image_view);
        waitForAlert("Can not load badge now");
        waitForContent(a, TimeLineFragment.class);
    }
}
