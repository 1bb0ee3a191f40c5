/*
 * Runs the event flows against the stub server: unlocking a hidden event by code, checking out
 * from the menu, opening an event and returning, and verifying a ticket by typed order number or
 * scanned barcode before an event opens. Helpers wait on alerts and started activities. Two checks
 * read side effects directly: the events recorded by the Keen client and the attendee records in
 * the stub server's state. Each test starts through AppRun.start, so orders added with
 * addEventbriteOrder belong to that test's server data.
 */
package com.brivivel.android.app;

import static com.brivivel.android.app.AppRun.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;

import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.fragments.EventCodeFragment;
import com.brivivel.android.app.fragments.EventsListFragment;
import com.brivivel.android.app.fragments.TimeLineFragment;
import com.brivivel.android.app.fragments.eventbrite.BarcodeScannerFragment;
import com.brivivel.android.app.fragments.eventbrite.EventbriteLoginFragment;
import com.brivivel.android.app.fragments.profile.SignupStep1Fragment;
import com.brivivel.android.app.fragments.profile.SignupStep2Fragment;
import com.brivivel.android.app.fragments.settings.EventBadgeSettings;
import com.brivivel.android.app.model.eventbrite.EventbriteAttendee;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import io.keen.client.android.KeenClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    private static final String SUMMIT = "Demo Summit 2024";

    private static ListView menu(MainActivity a) {
        return (ListView) a.findViewById(R.id.menu_list_view);
    }

    private static ListView events(MainActivity a) {
        // Waits for the events list screen first, so callers get its list only once it is shown.
        return (ListView) waitForContent(a, EventsListFragment.class).getView().findViewById(R.id.list);
    }

    private static AlertDialog alert(String message) {
        // String.valueOf turns the dialog's CharSequence message into a String for the exact
        // comparison with the expected text.
        waitFor("the alert " + message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The next MainActivity the activity starts. */
    private static Intent startedEvent(MainActivity a) {
        Intent[] next = {null};
        // Each getNextStartedActivity call takes an intent off the queue, so intents for other
        // activities are dropped while waiting.
        waitFor("an event to start", () -> (next[0] = shadowOf(a).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(MainActivity.class.getName()));
        return next[0];
    }

    private static boolean keen(String action, String eventId) {
        // True if any recorded event has the action and holds the event id among its values.
        return KeenClient.client().events.stream().anyMatch(e -> action.equals(e.get("action")) && e.containsValue(eventId));
    }

    /** Whether the server has Ada checked in to the event. */
    private static boolean adaIn(String event) {
        // Scans every attendee record. path gives empty text and false for missing fields, so
        // incomplete records never match.
        return StubServer.state().attendees.values().stream().anyMatch(x -> x.path("event").asText().equals(event)
                && x.path("profile").asText().equals("p-ada") && x.path("checkedIn").asBoolean());
    }

    @Test
    public void eventCodeUnlocksAHiddenEventThatOpensCheckedIn() {
        MainActivity a = start(APP, null);
        signIn(a, EMAIL, PASSWORD);
        clickMenu(a, "Events");
        ListView list = events(a);
        // Before the code is entered, only one event is listed.
        waitFor("the events", () -> rows(list).size() == 1);
        assertEquals(asList(SUMMIT + " | May 14, 2024 - May 15, 2024"), rows(list));
        clickMenu(a, "Event Code");
        View code = waitForContent(a, EventCodeFragment.class).getView();
        type(code, R.id.event_code_edit_text, "workshop24");
        click(code, R.id.unlock_button);
        ListView unlocked = events(a);
        clickRow(unlocked, "Insiders Workshop");
        // Tapping the unlocked event starts a new MainActivity that carries its id.
        assertEquals("workshop", startedEvent(a).getStringExtra(BaseAppActivity.PARAM_EVENT_ID));
        assertTrue(keen("checkin", "workshop") && adaIn("workshop"));
        // After the check-in, the menu lists the event with a check-out entry and no longer offers
        // the code screen.
        waitFor("the menu's events", () -> rows(menu(a)).contains("Insiders Workshop | Check out")
                && !rows(menu(a)).contains("Event Code"));
        // The checked-in group gets its own header row.
        assertTrue(rows(menu(a)).contains("YOUR EVENTS (CHECKED-IN)"));
    }

    @Test
    public void wrongOrEmptyEventCodeSaysSo() {
        MainActivity a = start(APP, null);
        signIn(a, EMAIL, PASSWORD);
        clickMenu(a, "Event Code");
        View code = waitForContent(a, EventCodeFragment.class).getView();
        // Unlocking with nothing typed comes first, so the empty case is shown before a wrong
        // code.
        click(code, R.id.unlock_button);
        alert("Please enter the event code.");
        type(code, R.id.event_code_edit_text, "NOPE");
        click(code, R.id.unlock_button);
        alert("Wrong event code");
    }

    @Test
    public void checkOutDropsTheEventFromTheMenu() {
        MainActivity a = start(APP, null);
        signIn(a, EMAIL, PASSWORD);
        ListView menu = menu(a);
        waitFor("the checked-in event", () -> rows(menu).contains(SUMMIT + " | Check out"));
        int row = rows(menu).indexOf(SUMMIT + " | Check out");
        // The check-out button sits inside the row, so it is clicked on a view built from the
        // adapter at that row's index.
        click(menu.getAdapter().getView(row, null, menu), R.id.checkout_button);
        // Confirms the dialog with its positive button.
        alert("Are you sure you want to check-out of " + SUMMIT + "?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the event to leave the menu", () -> !rows(menu).contains(SUMMIT + " | Check out"));
        assertTrue(keen("checkout", "summit") && !adaIn("summit"));
    }

    @Test
    public void menuEventOpensTheEventAndBackToEventsReturns() {
        MainActivity a = start(APP, null);
        signIn(a, EMAIL, PASSWORD);
        clickRow(menu(a), SUMMIT + " | Check out");
        // The started intent is built into a second activity, so the event runs in its own
        // MainActivity on top of the first.
        MainActivity event = Robolectric.buildActivity(MainActivity.class, startedEvent(a)).setup().get();
        View back = event.findViewById(R.id.back_to_events_list_container);
        waitFor("back to events", () -> back.getVisibility() == View.VISIBLE);
        back.performClick();
        // The back control finishes only the event activity; the app-level one underneath stays.
        assertTrue(event.isFinishing());
        assertFalse(a.isFinishing());
    }

    /** Signed out, the summit's tickets are checked before it opens. */
    private static View ticketScreen(MainActivity a) {
        clickRow(events(a), SUMMIT);
        return waitForContent(a, EventbriteLoginFragment.class).getView();
    }

    private static EventbriteAttendee storedTicket() {
        // The verified ticket is kept in a preferences file named after the app id.
        return EventbriteAttendee.readFromPrefs(RuntimeEnvironment.getApplication()
                .getSharedPreferences("app_" + APP, Context.MODE_PRIVATE), new ObjectMapper());
    }

    @Test
    public void ticketOrderIsVerifiedStoredAndOpensTheEvent() {
        MainActivity a = start(APP, null);
        clickMenu(a, "Events");
        View login = ticketScreen(a);
        // With no camera feature reported, the scan button is hidden.
        assertEquals(View.GONE, login.findViewById(R.id.scan_button).getVisibility());
        // The buy button starts an activity whose data is the event's ticket page.
        click(login, R.id.buy_tickets);
        assertEquals("https://www.eventbrite.com/e/eb-1001", shadowOf(a).getNextStartedActivity().getDataString());
        type(login, R.id.email_edit_text, "tom@example.com");
        type(login, R.id.order_id_edit_text, "ORD-5001");
        click(login, R.id.login_button);
        // The order is not on the server yet, so verification fails with the server's not_found
        // text.
        alert("not_found");
        // Adding the order to the running server makes the same retry succeed.
        StubServer.state().addEventbriteOrder(EVENT, "Tom", "tom@example.com", "ORD-5001", "100200300400");
        click(login, R.id.login_button);
        assertEquals(EVENT, startedEvent(a).getStringExtra(BaseAppActivity.PARAM_EVENT_ID));
        assertEquals("ORD-5001", storedTicket().orderId);
    }

    @Test
    public void scannedTicketIsVerified() {
        // Reporting a camera makes the scan button appear, unlike in the order test.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        MainActivity a = start(APP, null);
        clickMenu(a, "Events");
        click(ticketScreen(a), R.id.scan_button);
        BarcodeScannerFragment scanner = waitForContent(a, BarcodeScannerFragment.class);
        // The scan result is handed straight to the fragment; no camera runs in the test.
        scanner.handleResult(new Result("100200300400", null, null, BarcodeFormat.QR_CODE));
        alert("Ticket not found");
        StubServer.state().addEventbriteOrder(EVENT, "Tom", "tom@example.com", "ORD-5001", "100200300400");
        scanner.handleResult(new Result("100200300400", null, null, BarcodeFormat.QR_CODE));
        assertEquals(EVENT, startedEvent(a).getStringExtra(BaseAppActivity.PARAM_EVENT_ID));
        assertEquals("100200300400", storedTicket().barcode);
    }

    @Test
    public void singleAppTimelineActionAsksForTheTicketAndGoesNoFurtherWithoutAnOrder() {
        MainActivity a = start("demo-single-tickets", null);
        // In this single-event app, the timeline's send action asks for a ticket first.
        click(waitForContent(a, TimeLineFragment.class).getView(), R.id.action_send);
        View v = waitForContent(a, EventbriteLoginFragment.class).getView();
        type(v, R.id.email_edit_text, "tom@example.com");
        type(v, R.id.order_id_edit_text, "ORD-5001");
        click(v, R.id.login_button);
        alert("not_found");
        // With no matching order, the app stays on the ticket screen.
        assertTrue(a.getContentFragment() instanceof EventbriteLoginFragment);
    }

    @Test
    public void singleAppAsksForTheTicketBeforeSignUpAndChecksInWithIt() {
        MainActivity a = start("demo-single-tickets", null);
        // Here the create-account panel leads to the ticket screen before any sign-up step.
        click(a.findViewById(R.id.left_drawer), R.id.create_account_panel);
        View v = waitForContent(a, EventbriteLoginFragment.class).getView();
        // This time the order is added before the login, with no barcode.
        StubServer.state().addEventbriteOrder(EVENT, "Tom", "tom@example.com", "ORD-5001", null);
        type(v, R.id.email_edit_text, "tom@example.com");
        type(v, R.id.order_id_edit_text, "ORD-5001");
        click(v, R.id.login_button);
        click(waitForContent(a, SignupStep1Fragment.class).getView(), R.id.fragment_profile_sign_up__use_email_button);
        View up = waitForContent(a, SignupStep2Fragment.class).getView();
        type(up, R.id.email_edit_text, "tom@example.com");
        type(up, R.id.password_edit_text, "secret1");
        type(up, R.id.password_repeat_edit_text, "secret1");
        click(up, R.id.fragment_profile_sign_up_step_2__use_email_button);
        View badge = waitForContent(a, EventBadgeSettings.class).getView();
        waitFor("the badge panel", () -> badge.findViewById(R.id.name_edit_text) != null);
        type(badge, R.id.name_edit_text, "Tom");
        // Submitting the badge form ends sign-up. The check-in is then confirmed on the server by
        // an attendee record that carries the order number.
        shadowOf(a).clickMenuItem(R.id.submit);
        waitFor("the check-in with the ticket", () -> StubServer.state().attendees.values().stream().anyMatch(x ->
                x.at("/ticket/orderId").asText().equals("ORD-5001") && x.path("checkedIn").asBoolean()
                        && x.path("event").asText().equals(EVENT)));
    }
}
