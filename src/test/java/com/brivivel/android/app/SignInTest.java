/*
 * Drives the account flows of MainActivity under Robolectric by tapping and typing into its real
 * views. The flows are email and social sign-in, the sign-up form and its checks, password reset,
 * linking an email to a social profile, the demo request form and logout. Screens change
 * asynchronously, so each step first waits for the expected content fragment and only then reads
 * or clicks its view. The signup and login helpers chain from the left drawer, so login always
 * passes through the sign-up screen. Results are checked both on screen and in the profiles, reset
 * codes and demo requests held in StubServer.state().
 */
package com.brivivel.android.app;

import static com.brivivel.android.app.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.androidsocialnetworks.lib.SocialNetworkManager;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.fragments.LoginFragment;
import com.brivivel.android.app.fragments.PoweredByBrivivelFragment;
import com.brivivel.android.app.fragments.RequestADemoFragment;
import com.brivivel.android.app.fragments.TimeLineFragment;
import com.brivivel.android.app.fragments.WebViewFragment;
import com.brivivel.android.app.fragments.guide.GuideDashboardFragment;
import com.brivivel.android.app.fragments.profile.ResetPasswordStep1Fragment;
import com.brivivel.android.app.fragments.profile.ResetPasswordStep2Fragment;
import com.brivivel.android.app.fragments.profile.SignupStep1Fragment;
import com.brivivel.android.app.fragments.profile.SignupStep2Fragment;
import com.brivivel.android.app.fragments.settings.AppSettingsFragment;
import com.brivivel.android.app.fragments.settings.EventBadgeSettings;
import com.brivivel.android.app.utils.rx.SocialManagerUtils;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Reaches the first sign-up screen from the create-account panel in the left drawer and
     * returns its view once SignupStep1Fragment is the content; the first test shows that panel
     * hidden after sign-in, so this helper fits only a signed-out activity.
     */
    private static View signup(MainActivity a) {
        click(a.findViewById(R.id.left_drawer), R.id.create_account_panel);
        return waitForContent(a, SignupStep1Fragment.class).getView();
    }

    /**
     * No drawer entry leads to the login screen; it is reached through the sign-up screen's
     * sign-in button, so it carries the same signed-out precondition as signup.
     */
    private static View login(MainActivity a) {
        click(signup(a), R.id.fragment_profile_sign_up__signin_button);
        return waitForContent(a, LoginFragment.class).getView();
    }

    /**
     * Only a dialog that is still showing and whose message equals the text exactly satisfies the
     * wait, so an earlier alert with other text, or one already closed, never does.
     */
    private static void waitAlert(String message) {
        waitFor("alert " + message, () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && message.equals(shadowOf(d).getMessage().toString());
        });
        // Dismissing is what lets two alerts in a row be told apart: until a new dialog opens, the
        // next waitAlert still sees this one as latest, and the isShowing check now rejects it.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    /**
     * String.valueOf turns a missing error into the text "null", so a field with no error fails as
     * an unequal string rather than a null pointer; the focus check proves the form moved the
     * cursor to the field it rejected.
     */
    private static void assertError(EditText field, String error) {
        assertEquals(error, String.valueOf(field.getError()));
        assertTrue(field.hasFocus());
    }

    /** Taps the link that clickify made of the word. */
    private static void tapLink(View root, int id, String word) {
        // The cast needs text that carries spans; a view whose text is a plain String would throw
        // ClassCastException here.
        TextView view = (TextView) root.findViewById(id);
        Spanned text = (Spanned) view.getText();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            // Every span covering exactly the word is clicked, so a word linked twice fires twice,
            // while a span over a longer phrase is skipped.
            if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(word)) {
                span.onClick(view);
            }
        }
    }

    /**
     * asText(null) yields null for a missing path and value.equals(null) is false, so profiles
     * without the field are skipped rather than matched; profiles("/email", EMAIL) finds the
     * account the email tests sign in with.
     */
    private static List<ObjectNode> profiles(String field, String value) {
        List<ObjectNode> found = new ArrayList<>();
        for (ObjectNode p : StubServer.state().profiles.values()) {
            if (value.equals(p.at(field).asText(null))) {
                found.add(p);
            }
        }
        return found;
    }

    private static String title(MainActivity a) {
        return String.valueOf(a.getSupportActionBar().getTitle());
    }

    /**
     * Signing in with the preset account must land on the timeline, fill the drawer's profile
     * badge with the user's name once it is fetched, and hide the create-account panel.
     */
    @Test
    public void emailSignInRefreshesTheUserAndLeavesTheLoginScreens() {
        MainActivity a = start(APP, EVENT);
        signIn(a, EMAIL, PASSWORD);
        waitForContent(a, TimeLineFragment.class);
        View profile = a.findViewById(R.id.profile_container);
        waitFor("the badge in the menu", () -> texts(profile).contains("Ada Byron"));
        assertEquals(View.GONE, a.findViewById(R.id.create_account_panel).getVisibility());
    }

    /**
     * The form reports one problem per tap in a fixed order: empty email, then empty password, and
     * only with both filled does it ask the server.
     */
    @Test
    public void signInChecksEmailThenPasswordThenTheServersAnswer() {
        View v = login(start(APP, EVENT));
        EditText email = (EditText) v.findViewById(R.id.email_edit_text);
        EditText password = (EditText) v.findViewById(R.id.password_edit_text);
        click(v, R.id.signin_button);
        assertError(email, "Please enter your email here");
        email.setText(EMAIL);
        click(v, R.id.signin_button);
        assertError(password, "Please enter your password here");
        // A wrong password passes the local checks, so the rejection comes back from the server as
        // an alert, not as a field error.
        password.setText("wrong");
        click(v, R.id.signin_button);
        waitAlert("Incorrect email or password");
    }

    /**
     * The demo-app-list configuration enables only Twitter; Facebook and Gmail are hidden through
     * their parent containers, which is why visibility is read from getParent().
     */
    @Test
    public void socialSignInShowsTheEnabledNetworksAndRegistersANewUser() {
        MainActivity a = start("demo-app-list", null);
        View v = signup(a);
        assertEquals(View.GONE, ((View) v.findViewById(R.id.fragment_profile_sign_up__facebook_button).getParent()).getVisibility());
        assertEquals(View.GONE, ((View) v.findViewById(R.id.fragment_profile_sign_up__gmail_button).getParent()).getVisibility());
        assertTrue(v.findViewById(R.id.fragment_profile_sign_up_signin_layout__twitter_button).isShown());
        click(v, R.id.fragment_profile_sign_up__signin_button);
        View login = waitForContent(a, LoginFragment.class).getView();
        assertEquals(View.GONE, ((View) login.findViewById(R.id.facebook_login_button).getParent()).getVisibility());
        // A Twitter sign-in with no existing profile registers one and goes straight to badge
        // settings, prefilled with the network's display name.
        click(login, R.id.twitter_login_button);
        View badge = waitForContent(a, EventBadgeSettings.class).getView();
        waitFor("the prefilled name", () -> badge.findViewById(R.id.name_edit_text) != null
                && ((TextView) badge.findViewById(R.id.name_edit_text)).getText().toString().equals("Twitter User"));
        assertFalse(a.isFinishing());
        // Exactly one profile may carry the Twitter id, so registration is not repeated; the
        // network metadata is stored as a JSON string, hence the substring check on its nickname.
        List<ObjectNode> made = profiles("/social/twitter", "twitter-user");
        assertEquals(1, made.size());
        assertTrue(made.get(0).at("/settings/twitter_metadata").asText().contains("\"nickname\":\"twitter_user\""));
    }

    /**
     * The email asks the server for a code, then the code plus a repeated new password sets it;
     * success returns to the sign-up screen with a toast, and the new password must then sign in.
     */
    @Test
    public void forgotPasswordResetsItWithTheCodeAndTheNewOneSignsIn() {
        MainActivity a = start(APP, EVENT);
        tapLink(login(a), R.id.forgot_password_text_view, "Forgot Password?");
        View step1 = waitForContent(a, ResetPasswordStep1Fragment.class).getView();
        type(step1, R.id.email_edit_text, EMAIL);
        click(step1, R.id.fragment_profile_reset_password_step_1__request_reset_code_button);
        View step2 = waitForContent(a, ResetPasswordStep2Fragment.class).getView();
        // The code is read from the server state for that email, the one the first step made the
        // server issue.
        type(step2, R.id.reset_code, StubServer.state().resetCodes.get(EMAIL));
        type(step2, R.id.new_password, "newpass1");
        type(step2, R.id.repeat, "newpass1");
        click(step2, R.id.fragment_profile_reset_password_step_2__reset_password_button);
        waitForContent(a, SignupStep1Fragment.class);
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        assertEquals("newpass1", profiles("/email", EMAIL).get(0).path("password").asText());
        // The content fragment now is the sign-up screen the reset returned to.
        View signup = a.getContentFragment().getView();
        click(signup, R.id.fragment_profile_sign_up__signin_button);
        View v = waitForContent(a, LoginFragment.class).getView();
        type(v, R.id.email_edit_text, EMAIL);
        type(v, R.id.password_edit_text, "newpass1");
        click(v, R.id.signin_button);
        waitForContent(a, TimeLineFragment.class);
    }

    /**
     * Tapping the TOS word opens a web view titled by the link text; back returns to the first
     * sign-up screen, whose email option leads to the form that registers and then opens badge
     * settings.
     */
    @Test
    public void signUpLinksTermsAndRegistersThenOpensBadgeSettings() {
        MainActivity a = start(APP, EVENT);
        tapLink(signup(a), R.id.sign_up_info_text_view, "TOS");
        waitForContent(a, WebViewFragment.class);
        assertEquals("TOS", title(a));
        a.onBackPressed();
        click(waitForContent(a, SignupStep1Fragment.class).getView(), R.id.fragment_profile_sign_up__use_email_button);
        View v = waitForContent(a, SignupStep2Fragment.class).getView();
        type(v, R.id.email_edit_text, "new@example.com");
        type(v, R.id.password_edit_text, "secret1");
        type(v, R.id.password_repeat_edit_text, "secret1");
        click(v, R.id.fragment_profile_sign_up_step_2__use_email_button);
        waitForContent(a, EventBadgeSettings.class);
        assertEquals("secret1", profiles("/email", "new@example.com").get(0).path("password").asText());
    }

    @Test
    public void signUpChecksInOrderAndAlreadyHaveAProfileOpensSignIn() {
        MainActivity a = start(APP, EVENT);
        click(signup(a), R.id.fragment_profile_sign_up__use_email_button);
        View v = waitForContent(a, SignupStep2Fragment.class).getView();
        EditText email = (EditText) v.findViewById(R.id.email_edit_text);
        EditText password = (EditText) v.findViewById(R.id.password_edit_text);
        // Each row is email, password and expected error, in order, each adding one valid input so
        // the next check fires: no email, an email without '@', a valid email with no password,
        // then five characters.
        String[][] steps = {{"", "", "Please enter your email here"}, {"x", "", "Email address is not valid"},
                {"x@y", "", "Password can not be empty"}, {"x@y", "12345", "Password is too short"}};
        for (String[] step : steps) {
            email.setText(step[0]);
            password.setText(step[1]);
            click(v, R.id.fragment_profile_sign_up_step_2__use_email_button);
            // Rows whose email holds '@' have passed the email checks, so their error belongs to
            // the password field; the others belong to the email field.
            assertError(step[0].contains("@") ? password : email, step[2]);
        }
        // Six characters pass the length check, so with the repeat field still empty the match
        // check fails first; with the five-character row this puts the shortest accepted password
        // at six.
        password.setText("123456");
        click(v, R.id.fragment_profile_sign_up_step_2__use_email_button);
        assertError((EditText) v.findViewById(R.id.password_repeat_edit_text), "Passwords don't match");
        // None of the failed attempts may create a profile.
        assertTrue(profiles("/email", "x@y").isEmpty());
        click(v, R.id.fragment_profile_sign_up_step_2__already_have_profile_button);
        waitForContent(a, LoginFragment.class);
    }

    /**
     * A Twitter-signed user turns on the email switch in account settings, which opens the same
     * email form; submitting links the address to that profile under /social/brivivel, returns to
     * settings and leaves one profile with that email.
     */
    @Test
    public void connectEmailLinksItToTheSocialProfile() {
        MainActivity a = start(APP, null);
        click(signup(a), R.id.fragment_profile_sign_up_signin_layout__twitter_button);
        waitForContent(a, EventBadgeSettings.class);
        View menu = a.findViewById(R.id.left_drawer);
        // The account settings row appears only after the social sign-in finishes in the
        // background, hence the wait before clicking.
        waitFor("account settings", () -> menu.findViewById(R.id.account_settings_container).getVisibility() == View.VISIBLE);
        click(menu, R.id.account_settings_container);
        View settings = waitForContent(a, AppSettingsFragment.class).getView();
        // The settings panel is filled in after the fragment shows, so the switch may not exist
        // yet.
        waitFor("the panel", () -> settings.findViewById(R.id.email_switch) != null);
        click(settings, R.id.email_switch);
        View v = waitForContent(a, SignupStep2Fragment.class).getView();
        type(v, R.id.email_edit_text, "tw@example.com");
        type(v, R.id.password_edit_text, "secret1");
        type(v, R.id.password_repeat_edit_text, "secret1");
        click(v, R.id.fragment_profile_sign_up_step_2__use_email_button);
        waitForContent(a, AppSettingsFragment.class);
        assertFalse(a.isFinishing());
        ObjectNode profile = profiles("/social/twitter", "twitter-user").get(0);
        assertEquals("tw@example.com", profile.at("/social/brivivel").asText());
        assertEquals(1, profiles("/email", "tw@example.com").size());
    }

    /**
     * Missing name and missing email are reported as alerts one at a time; a failed request keeps
     * the form, and resubmitting once the server is back shows the success panel.
     */
    @Test
    public void requestADemoNeedsNameAndEmailAndShowsTheServersAnswer() {
        MainActivity a = start(APP, EVENT);
        click(a.findViewById(R.id.left_drawer), R.id.powered_by_brivivel);
        click(waitForContent(a, PoweredByBrivivelFragment.class).getView(), R.id.request_a_demo_button);
        View v = waitForContent(a, RequestADemoFragment.class).getView();
        assertEquals("Request a demo", title(a));
        click(v, R.id.submit_button);
        waitAlert("Please enter your name.");
        type(v, R.id.name_edit_text, "Bo");
        click(v, R.id.submit_button);
        waitAlert("Please enter email.");
        type(v, R.id.email_edit_text, "bo@example.com");
        // With the server stopped the submit fails, which must raise an "Error" alert and leave
        // the form on screen for a retry.
        StubServer.stop();
        click(v, R.id.submit_button);
        waitAlert("Error");
        assertTrue(v.findViewById(R.id.form_container).isShown());
        StubServer.start();
        click(v, R.id.submit_button);
        waitFor("the success panel", () -> v.findViewById(R.id.success_container).isShown());
        assertEquals("bo@example.com", StubServer.state().demoRequests.get(0).path("email").asText());
    }

    /**
     * Logout must empty the app's preference files, disconnect the social network and restart the
     * activity signed out.
     */
    @Test
    public void logoutClearsTheStoresAndRestartsSignedOut() {
        MainActivity a = start(APP, null);
        click(signup(a), R.id.fragment_profile_sign_up_signin_layout__twitter_button);
        waitForContent(a, EventBadgeSettings.class);
        // Writing an entry first means the later emptiness check proves logout cleared this file
        // rather than that it was never written.
        RuntimeEnvironment.getApplication().getSharedPreferences("storate_demo-app_summit", 0).edit().putString("k", "v").commit();
        View menu = a.findViewById(R.id.left_drawer);
        waitFor("account settings", () -> menu.findViewById(R.id.account_settings_container).getVisibility() == View.VISIBLE);
        click(menu, R.id.account_settings_container);
        View settings = waitForContent(a, AppSettingsFragment.class).getView();
        waitFor("the logout button", () -> settings.findViewById(R.id.logout_button) != null);
        click(settings, R.id.logout_button);
        // Logout finishes the activity and starts a new one, whose intent is captured for the last
        // step.
        waitFor("the restart", a::isFinishing);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("storate_demo-app_summit", 0).getAll().isEmpty());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("app_demo-app", 0).getAll().isEmpty());
        // The network with id 1 in the manager fragment must report not connected.
        assertFalse(((SocialNetworkManager) a.getSupportFragmentManager().findFragmentByTag(SocialManagerUtils.SN_MANAGER_TAG))
                .getSocialNetwork(1).isConnected());
        // A fresh activity built from the captured intent shows what the restart opens: the guide
        // dashboard, with the create-account panel visible again.
        MainActivity b = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        waitForContent(b, GuideDashboardFragment.class);
        assertEquals(View.VISIBLE, b.findViewById(R.id.create_account_panel).getVisibility());
    }
}
