/*
 * Robolectric tests drive the app's schedule screens through AppRun against StubServer, and they
 * wait on views instead of asserting at once because data arrives asynchronously. Helpers find a
 * row by its visible text, read list rows as joined texts with narrow spaces flattened, and count
 * saves through the "favorite" events kept by KeenClient.client(). The tests cover the day pages,
 * the time order of My Schedule, the track filter, a session's details with saving and removal,
 * per-event bookmarks synced with the server, saves surviving a restart, and the parsing of a
 * session's track colour.
 */
package com.brivivel.android.app;

import static com.brivivel.android.app.AppRun.APP;
import static com.brivivel.android.app.AppRun.EVENT;
import static com.brivivel.android.app.AppRun.click;
import static com.brivivel.android.app.AppRun.rows;
import static com.brivivel.android.app.AppRun.texts;
import static com.brivivel.android.app.AppRun.waitFor;
import static com.brivivel.android.app.AppRun.waitForContent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.ModalEventActivity;
import com.brivivel.android.app.fragments.bookmarks.BookmarkEventFragment;
import com.brivivel.android.app.fragments.bookmarks.BookmarksFragment;
import com.brivivel.android.app.fragments.guide.DocumentsFragment;
import com.brivivel.android.app.fragments.guide.SpeakersInSessionFragment;
import com.brivivel.android.app.fragments.schedule.DayFragment;
import com.brivivel.android.app.fragments.schedule.MyScheduleFragment;
import com.brivivel.android.app.fragments.schedule.ScheduleFilteredByTracksFragment;
import com.brivivel.android.app.fragments.schedule.ScheduleRootFragment;
import com.brivivel.android.app.fragments.schedule.SessionFragment;
import com.brivivel.android.app.model.features.base.Feature;
import com.brivivel.android.app.model.features.guide.ScheduleFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.keen.client.android.KeenClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    /**
     * Taps the menu's Schedule entry and waits until the root fragment is the content; every
     * schedule test reaches the day pages this way.
     */
    private static ScheduleRootFragment schedule(MainActivity activity) {
        AppRun.clickMenu(activity, "Schedule");
        return waitForContent(activity, ScheduleRootFragment.class);
    }

    /** The view of the schedule's page shown now, once it is of the class. */
    private static View page(ScheduleRootFragment root, Class<?> type) {
        // A one-element array lets the lambda store its result, since it can only capture
        // effectively final locals; the scan keeps the last matching child that has a view and is
        // visible to the user.
        View[] shown = {null};
        waitFor(type.getSimpleName(), () -> {
            for (Fragment f : root.getChildFragmentManager().getFragments()) {
                // The user-visible hint leaves out child pages that exist but are not on screen;
                // without it a neighbouring DayFragment could be returned.
                if (type.isInstance(f) && f.getUserVisibleHint() && f.getView() != null) {
                    shown[0] = f.getView();
                }
            }
            return shown[0] != null;
        });
        return shown[0];
    }

    private static List<String> list(View page) {
        // Goes through the sticky-header list's wrapped ListView, so each entry is one row's texts
        // joined with " | ", e.g. "Lunch | 12:00 PM - 1:00 PM | Foyer | 12:00 PM" after plain.
        return plain(rows(((StickyListHeadersListView) page.findViewById(R.id.list)).getWrappedList()));
    }

    /** The texts with the narrow spaces of formatted times as plain ones. */
    private static List<String> plain(List<String> texts) {
        return texts.stream().map(text -> text.replace('\u202f', ' ')).collect(Collectors.toList());
    }

    /** The on-screen row (the view taking taps and long presses) that shows the text. */
    private static View row(View root, String text) {
        View[] found = {null};
        // Repeats the search until the text shows, because rows are filled only after their data
        // loads.
        waitFor(text, () -> (found[0] = find(root, text)) != null);
        return found[0];
    }

    /**
     * Depth-first search in child order: the first shown TextView whose text equals the argument
     * wins, so hidden views never match.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            // Climbs to the nearest long-clickable ancestor, which is the list row that takes taps
            // and presses; if there is none, it stops at the topmost View parent.
            while (!view.isLongClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            return view;
        }
        // The instanceof test sits in the loop condition, so a view that is not a group falls
        // straight through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Long-presses the row to save its session and waits for the save. */
    private static void longPress(View root, String text) {
        // The count taken before the press lets the wait end only once one more favorite has been
        // reported, not merely after the tap.
        int saved = favorites().size();
        row(root, text).performLongClick();
        waitFor("the save of " + text, () -> favorites().size() > saved);
    }

    private static Map<String, ObjectNode> server() {
        // Briefcase entries are keyed by object id; an empty map before the first save keeps
        // size() checks valid from the start.
        return StubServer.state().briefcases.getOrDefault("p-ada", Collections.emptyMap());
    }

    private static List<String> favorites() {
        List<String> ids = new ArrayList<>();
        // Iterates a copy so events recorded during the scan cannot disturb the loop; ids come in
        // recording order and a repeated save appears twice.
        for (Map<String, Object> event : new ArrayList<>(KeenClient.client().events)) {
            if ("favorite".equals(event.get("action"))) {
                ids.add((String) event.get("objectId"));
            }
        }
        return ids;
    }

    @Test
    public void scheduleShowsDaysMyScheduleInTimeOrderAndTracks() {
        MainActivity activity = AppRun.start(APP, EVENT);
        ScheduleRootFragment root = schedule(activity);
        View day1 = page(root, DayFragment.class);
        // Waiting for all three rows keeps the assertion from seeing a half-filled list.
        waitFor("day 1", () -> list(day1).size() == 3);
        assertEquals(Arrays.asList("Opening keynote | 9:00 AM - 10:00 AM | Main stage | 9:00 AM",
                "Building event apps | 10:30 AM - 11:30 AM | Room 2.01 | 10:30 AM",
                "Lunch | 12:00 PM - 1:00 PM | Foyer | 12:00 PM"), list(day1));
        // The row's track_view is filled with the colour of its session's track, read back as an
        // ARGB int.
        assertEquals(0xFFE53935, ((ColorDrawable) row(day1, "Opening keynote").findViewById(R.id.track_view)
                .getBackground()).getColor());
        click(root.getView(), R.id.next_button);
        // After one next tap the second day is shown and My Schedule already exists off screen; it
        // is picked from the child fragments directly because page() would wait for it to become
        // visible.
        View mine = root.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MyScheduleFragment).findFirst().get().getView();
        waitFor("the hint", () -> texts(mine).toString().contains("Your schedule is empty."));

        // saved in this order; Reactive Android (day 2) comes first by priority, last by time
        longPress(root.getView(), "Reactive Android");
        longPress(root.getView(), "Building event apps");
        // The favorite ids follow the order of the presses; the My Schedule list below sorts the
        // same two by date and time instead.
        assertEquals(Arrays.asList("s-rx", "s-apps"), favorites());
        click(root.getView(), R.id.next_button);
        page(root, MyScheduleFragment.class);
        // On My Schedule the last field is the day and date, not a start time, because the list
        // spans days.
        waitFor("my sessions", () -> list(mine).size() == 2);
        assertEquals(Arrays.asList("Building event apps | 10:30 AM - 11:30 AM | Room 2.01 | Tue, May 14, 2024",
                "Reactive Android | 9:30 AM - 10:30 AM | Room 2.01 | Wed, May 15, 2024"), list(mine));

        // Fires the tracks action through onMenuItemSelected with a RoboMenuItem; the app answers
        // with a list dialog of tracks.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.action_tracks));
        AppRun.clickRow(ShadowAlertDialog.getLatestAlertDialog().getListView(), "Main stage");
        View tracks = waitForContent(activity, ScheduleFilteredByTracksFragment.class).getView();
        // The track filter leaves two sessions, and the panel coming second shows they are in time
        // order.
        waitFor("the track's sessions", () -> list(tracks).size() == 2);
        assertTrue(list(tracks).get(1).startsWith("Panel: the future of events | 11:00 AM"));
        row(tracks, "Opening keynote").performClick();
        waitForContent(activity, SessionFragment.class);
    }

    @Test
    public void sessionShowsItsDetailsSavesAndRemovesItAndOpensSpeakersAndDocuments() {
        MainActivity activity = AppRun.start(APP, EVENT);
        // Signing in is what makes saves and removals reach the profile's briefcase on StubServer,
        // which server() reads.
        AppRun.signIn(activity, AppRun.EMAIL, AppRun.PASSWORD);
        row(schedule(activity).getView(), "Opening keynote").performClick();
        View session = waitForContent(activity, SessionFragment.class).getView();
        waitFor("the session", () -> texts(session).contains("Main stage"));
        // Detail texts in screen order: title, date with time range, room, schedule button label,
        // then Speakers and Documents, the latter with the document count.
        assertEquals(Arrays.asList("Opening keynote", "May 14, 2024, 9:00 AM - 10:00 AM", "Main stage",
                "Add to My Schedule", "Speakers", "Documents (1)"), plain(texts(session)));
        // The description goes into the WebView as data, so the shadow's last loadDataWithBaseURL
        // call holds exactly the given text.
        assertEquals("Why events go mobile.", shadowOf((WebView) session.findViewById(R.id.description_web_view))
                .getLastLoadDataWithBaseURL().data);
        click(session, R.id.schedule_button);
        // The label changes right after the tap, before the server answers.
        assertEquals("Remove from My Schedule", ((Button) session.findViewById(R.id.schedule_button)).getText().toString());
        // removed at once, in the same second: the server keeps the later entry
        click(session, R.id.schedule_button);
        // The server keeps the entry but marks it hidden; path() gives missing nodes instead of
        // null, so asBoolean stays false until the entry exists with hidden.status true.
        waitFor("the removal", () -> server().containsKey("s-keynote")
                && server().get("s-keynote").path("hidden").path("status").asBoolean());
        // Only the add is reported as a favorite; the removal adds no event.
        assertEquals(Arrays.asList("s-keynote"), favorites());
        // Lets both requests be answered so the label checked next is the final state, not a
        // passing one.
        AppRun.idleFor(500);
        assertEquals("Add to My Schedule", ((Button) session.findViewById(R.id.schedule_button)).getText().toString());

        click(session, R.id.speakers_button);
        ListView speakers = (ListView) waitForContent(activity, SpeakersInSessionFragment.class).getView().findViewById(R.id.list);
        waitFor("the speakers", () -> rows(speakers).equals(Arrays.asList("Ada Byron | CTO | Demo Corp")));
        // Back leaves the speakers list; the session's view is fetched again from the content
        // before Documents is tapped.
        activity.onBackPressed();
        click(waitForContent(activity, SessionFragment.class).getView(), R.id.documents_button);
        ListView documents = (ListView) waitForContent(activity, DocumentsFragment.class).getView().findViewById(R.id.list);
        AppRun.clickRow(documents, "Keynote slides");
        // The toast text is compared word for word.
        assertEquals("Start downloading Keynote slides, please check you downloads.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bookmarksPerEventSyncAndOpenTheBookmarkedItems() throws Exception {
        // The event-level activity makes the bookmark, and a second, app-level activity with no
        // event lists bookmarks grouped by event.
        MainActivity event = AppRun.start(APP, EVENT);
        AppRun.signIn(event, AppRun.EMAIL, AppRun.PASSWORD);
        View day = schedule(event).getView();
        longPress(day, "Opening keynote");
        waitFor("the server's bookmark", () -> server().size() == 1);

        MainActivity app = AppRun.open(APP, null);
        AppRun.clickMenu(app, "Bookmarks");
        View bookmarks = waitForContent(app, BookmarkEventFragment.class).getView();
        ListView events = (ListView) bookmarks.findViewById(R.id.list);
        // The event row reads the event's name and its bookmark count.
        waitFor("the event's row", () -> rows(events).equals(Arrays.asList("Demo Summit 2024 | 1")));

        // Saved through the first activity, so the app-level list learns of it only when it syncs.
        longPress(day, "Building event apps");
        // made elsewhere since: a pull while offline fails, the next pull's sync brings it
        waitFor("the server's second bookmark", () -> server().size() == 2);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) bookmarks.findViewById(R.id.swipe_layout);
        // With the server stopped the first pull fails; waiting for the spinner to stop before
        // resuming ensures the new count can only come from the second pull.
        StubServer.stop();
        PagesTest.pull(bookmarks);
        waitFor("the failed sync", () -> !swipe.isRefreshing());
        StubServer.resume();
        PagesTest.pull(bookmarks);
        waitFor("the new count", () -> rows(events).equals(Arrays.asList("Demo Summit 2024 | 2")) && !swipe.isRefreshing());

        AppRun.clickRow(events, "Demo Summit 2024");
        View items = waitForContent(app, BookmarksFragment.class).getView();
        ListView list = (ListView) items.findViewById(R.id.list);
        // Three rows: a Schedule section header, then the two saved sessions.
        waitFor("the bookmarked items", () -> rows(list).size() == 3);
        assertEquals(Arrays.asList("Schedule", "Opening keynote | May 14, 2024, 9:00 AM - 10:00 AM | Main stage",
                "Building event apps | May 14, 2024, 10:30 AM - 11:30 AM | Room 2.01"), plain(rows(list)));
        row(items, "Building event apps").performClick();
        // A bookmark tap starts ModalEventActivity by intent; Robolectric only records that
        // intent, so the test builds the activity from it.
        Intent intent = shadowOf(app).getNextStartedActivity();
        ModalEventActivity modal = Robolectric.buildActivity(ModalEventActivity.class, intent).setup().get();
        View details = waitForContent(modal, SessionFragment.class).getView();
        // The session shows as saved there because its bookmark is on the server.
        waitFor("the session", () -> texts(details).contains("Remove from My Schedule"));
    }

    @Test
    public void savedSessionsSurviveARestart() {
        MainActivity activity = AppRun.start(APP, EVENT);
        longPress(schedule(activity).getView(), "Building event apps");
        // AppRun.open creates a fresh MainActivity for the same app and event, so the saved
        // session has to come back from storage.
        ScheduleRootFragment root = schedule(AppRun.open(APP, EVENT));
        // Two next taps move past both days to My Schedule, as in the first test.
        click(root.getView(), R.id.next_button);
        click(root.getView(), R.id.next_button);
        View mine = page(root, MyScheduleFragment.class);
        waitFor("the saved session", () -> list(mine).size() == 1);
        assertTrue(list(mine).get(0).startsWith("Building event apps"));
    }

    @Test
    public void sessionOfAnUnknownTrackTakesTheNextTracksColour() throws Exception {
        // Feature's type mapping turns "guide.schedule" into a ScheduleFeature.
        Feature feature = new ObjectMapper().readValue("{\"type\": \"guide.schedule\", \"tracks\": [{\"id\": \"t\", "
                + "\"color\": \"#43A047\"}], \"days\": [{\"sessions\": [{\"id\": \"s\", \"track\": [\"gone\", \"t\"]}]}]}", Feature.class);
        // The session names "gone", which no track has, then "t", so its colour is t's: "#43A047"
        // read as an opaque 0xFF43A047.
        assertEquals(0xFF43A047, ((ScheduleFeature) feature).days.get(0).sessions.get(0).trackColor);
    }
}
