/*
 * Checks the guide features of the apps. These include dashboards in grid and list form, grouped
 * and searchable lists of exhibitors, sponsors and speakers with their detail screens, bookmarking
 * from a detail header, about pages, session documents and web-page features. Most tests open a
 * feature from the menu through open, which stores the activity in mActivity for the other
 * helpers; search and started both work on that activity. Content that loads asynchronously is
 * awaited with waitFor or waitForRows before it is checked.
 */
package com.brivivel.android.app;

import static com.brivivel.android.app.AppRun.APP;
import static com.brivivel.android.app.AppRun.EVENT;
import static com.brivivel.android.app.AppRun.click;
import static com.brivivel.android.app.AppRun.tapRow;
import static com.brivivel.android.app.AppRun.texts;
import static com.brivivel.android.app.AppRun.waitFor;
import static com.brivivel.android.app.AppRun.waitForContent;
import static com.brivivel.android.app.PagesTest.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.fragments.WebViewFeatureFragment;
import com.brivivel.android.app.fragments.guide.*;
import com.brivivel.android.app.fragments.schedule.ScheduleRootFragment;
import com.brivivel.android.app.fragments.schedule.SessionFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import io.keen.client.android.KeenClient;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    /**
     * Set by each test, since every test starts its own activity.
     */
    private MainActivity mActivity;

    private <T extends Fragment> T open(String feature, Class<T> screen) {
        // Every feature opened this way is at the event level, for the shared app and event ids.
        mActivity = AppRun.start(APP, EVENT);
        AppRun.clickMenu(mActivity, feature);
        return waitForContent(mActivity, screen);
    }

    /** The first shown view under the root that passes the test. */
    private static View find(View root, Predicate<View> test) {
        // Depth first in pre-order: the root is tested before its children. isShown also requires
        // every ancestor to be visible, so views in hidden branches never match.
        if (root.isShown() && test.test(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static AdapterView<?> list(Fragment screen) {
        // Each list screen keeps its list under the same id.
        return (AdapterView<?>) screen.getView().findViewById(R.id.list);
    }

    /** Types into the action bar's search view, as a user does after tapping its icon. */
    private void search(String query) {
        // Waited for, since the action-bar item may not exist yet when the screen first appears.
        waitFor("the search icon", () -> mActivity.findViewById(R.id.action_search) != null);
        mActivity.findViewById(R.id.action_search).performClick();
        View decor = mActivity.getWindow().getDecorView();
        // The expanded search view is looked up under the whole window, because it lives in the
        // action bar rather than in the fragment. setQuery then types without submitting, so the
        // list filters on the text alone.
        waitFor("the search view", () -> find(decor, SearchView.class::isInstance) != null);
        ((SearchView) find(decor, SearchView.class::isInstance)).setQuery(query, false);
    }

    private static Object lastKeenObject() {
        List<java.util.Map<String, Object>> events = KeenClient.client().events;
        // The object id of the newest Keen event, which is the one a detail screen just reported;
        // an empty event list throws.
        return events.get(events.size() - 1).get("objectId");
    }

    private static boolean bookmarked(View row) {
        // A bookmarked row shows a drawable at the left of its name, which is index 0 of the
        // compound drawables.
        return ((TextView) row.findViewById(R.id.name)).getCompoundDrawables()[0] != null;
    }

    private String started() {
        // Takes the next started intent off the queue, so each call checks one launch.
        return shadowOf(mActivity).getNextStartedActivity().getDataString();
    }

    @Test
    public void gridDashboardShowsTheAppAndItsFeaturesAndATileOpensOne() {
        // Started at the app level, where the home is the grid dashboard.
        mActivity = AppRun.start(APP, null);
        View dashboard = waitForContent(mActivity, GuideDashboardFragment.class).getView();
        waitFor("the header", () -> texts(dashboard).containsAll(Arrays.asList("Demo Events", "Conferences by Demo Corp")));
        assertEquals(View.GONE, dashboard.findViewById(R.id.pager_indicator).getVisibility());
        waitFor("the grid", () -> mActivity.findViewById(R.id.grid_view) != null);
        AdapterView<?> grid = (AdapterView<?>) mActivity.findViewById(R.id.grid_view);
        waitForRows(grid, "About us", "News", "Our website");
        AppRun.clickRow(grid, "About us");
        // A tile opens its feature, here the about list.
        waitForRows(list(waitForContent(mActivity, AboutListFragment.class)), "Who we are", "Contact");
    }

    @Test
    public void listDashboardShowsFeatureRowsAndARowOpensOne() {
        // A separate app id whose dashboard is a list.
        mActivity = AppRun.start("demo-app-list", null);
        GuideDashboardListFragment dashboard = waitForContent(mActivity, GuideDashboardListFragment.class);
        waitForRows(list(dashboard), "About", "Twitter");
        assertTrue(texts(dashboard.getView()).contains("Demo Events (list)"));
        AppRun.clickRow(list(dashboard), "Twitter");
        // A row opens its feature in a pager, titled after the row.
        assertEquals("Twitter", waitForContent(mActivity, PagerFragment.class).getTitle(mActivity));
    }

    @Test
    public void exhibitorsAreGroupedRefreshedSearchedAndOpenTheirDetails() throws Exception {
        ExhibitorsFragment screen = open("Exhibitors", ExhibitorsFragment.class);
        AdapterView<?> list = list(screen);
        // A letter header row comes before each group, and each exhibitor row joins the
        // exhibitor's name and booth.
        waitForRows(list, "H", "Hooli | B4", "S", "Stark Badges | B7", "U", "Umbrella Devices | B1");
        // Pulls to refresh, then waits until the refresh indicator stops, so the reload has ended
        // before searching.
        PagesTest.pull(screen.getView());
        waitFor("the refresh", () -> !((SwipeRefreshLayout) screen.getView().findViewById(R.id.swipe_layout)).isRefreshing());
        // A query that matches nothing shows the empty text; a partial name then narrows the list
        // to one group.
        search("zzz");
        waitFor("the empty text", () -> screen.getView().findViewById(R.id.empty_text).isShown());
        search("Hoo");
        waitForRows(list, "H", "Hooli | B4");
        tapRow(list, "Hooli");

        View root = waitForContent(mActivity, ExhibitorDetailsFragment.class).getView();
        // Opening the details reports the exhibitor's object id to Keen.
        assertEquals("ex-hooli", lastKeenObject());
        waitFor("the exhibitor", () -> texts(root).containsAll(Arrays.asList("Hooli", "B4",
                "https://hooli.example.com", "booth@hooli.example.com", "+1 555 0104")));
        WebView web = (WebView) root.findViewById(R.id.description_web_view);
        // The description goes to the web view as data, not as a loaded URL.
        assertEquals("Search for everything.", shadowOf(web).getLastLoadDataWithBaseURL().data);
        click(root, R.id.website_button);
        assertEquals("https://hooli.example.com", started());
        click(root, R.id.phone_button);
        // The phone button starts a tel: intent with the number exactly as written.
        assertEquals("tel:+1 555 0104", started());
        click(root, R.id.email_button);
        // The email button starts a chooser, so the mail intent is read from the chooser's
        // EXTRA_INTENT.
        Intent mail = shadowOf(mActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("booth@hooli.example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void longPressOnAnExhibitorsHeaderBookmarksIt() {
        tapRow(list(open("Exhibitors", ExhibitorsFragment.class)), "Stark Badges");
        View header = waitForContent(mActivity, ExhibitorDetailsFragment.class).getView().findViewById(R.id.header_container);
        waitFor("the header", () -> texts(header).contains("Stark Badges"));
        assertTrue(!bookmarked(header));
        header.performLongClick();
        waitFor("the bookmark icon", () -> bookmarked(header));
        mActivity.onBackPressed();
        AdapterView<?> list = list(waitForContent(mActivity, ExhibitorsFragment.class));
        waitForRows(list, "H", "Hooli", "S", "Stark Badges", "U", "Umbrella Devices");
        // Index 3 is the bookmarked exhibitor: rows 0 and 2 are letter headers and row 1 is the
        // first exhibitor, so the mark carries over to the list.
        assertTrue(bookmarked(list.getAdapter().getView(3, null, list)));
    }

    @Test
    public void sponsorsAreGroupedByLevelAndOpenTheirDetails() {
        AdapterView<?> list = list(open("Sponsors", SponsorsFragment.class));
        // A level header row precedes each level's sponsors.
        waitForRows(list, "Gold", "Acme Cloud", "Globex", "Silver", "Initech");
        tapRow(list, "Globex");
        View root = waitForContent(mActivity, SponsorDetailsFragment.class).getView();
        assertEquals("spn-globex", lastKeenObject());
        waitFor("the sponsor", () -> texts(root).containsAll(Arrays.asList("Globex", "https://globex.example.com")));
    }

    @Test
    public void speakersOpenTheirDetailsWithTheirSessions() {
        AdapterView<?> list = list(open("Speakers", SpeakersFragment.class));
        waitForRows(list, "Ada Byron", "Grace Hopper", "Alan Turing");
        tapRow(list, "Grace Hopper");
        SpeakerDetailsFragment details = waitForContent(mActivity, SpeakerDetailsFragment.class);
        waitFor("the speaker", () -> texts(details.getView()).containsAll(Arrays.asList("Grace Hopper", "Rear Admiral", "Navy Labs")));
        // The details screen lists the speaker's sessions under the same list id.
        waitForRows(list(details), "Building event apps", "Panel: the future of events");
    }

    @Test
    public void aboutPagesOpenAsTitledHtml() {
        AdapterView<?> list = list(open("About", AboutListFragment.class));
        waitForRows(list, "About the summit", "Wi-Fi");
        tapRow(list, "Wi-Fi");
        View root = waitForContent(mActivity, AboutDetailsFragment.class).getView();
        assertTrue(texts(root).contains("Wi-Fi"));
        WebView web = (WebView) root.findViewById(R.id.description_web_view);
        // The HTML is checked in the data handed to the web view, tags included.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<b>DemoSummit</b>"));
    }

    @Test
    public void sessionDocumentsAreHandedToTheDownloadManager() {
        View day = open("Schedule", ScheduleRootFragment.class).getView();
        // Matches a clickable view that shows the keynote title. Because find tests parents first,
        // it returns the outermost such view, which is the session cell rather than its text.
        Predicate<View> keynote = v -> v.hasOnClickListeners() && texts(v).contains("Opening keynote");
        waitFor("the keynote", () -> find(day, keynote) != null);
        find(day, keynote).performClick();
        View session = waitForContent(mActivity, SessionFragment.class).getView();
        waitFor("the documents button", () -> session.findViewById(R.id.documents_button).isShown());
        click(session, R.id.documents_button);
        // Choosing a document queues one request with the download manager and shows a toast
        // instead of opening it.
        AppRun.clickRow(list(waitForContent(mActivity, DocumentsFragment.class)), "Keynote slides");
        DownloadManager manager = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertEquals(StubServer.BASE + "/files/keynote-slides.pdf",
                shadowOf(shadowOf(manager).getRequest(0)).getUri().toString());
        assertEquals("Start downloading Keynote slides, please check you downloads.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webPageFeatureShowsItsUrlAndOneWithoutAPageShowsAnAlert() {
        WebViewFeatureFragment page = open("Getting there", WebViewFeatureFragment.class);
        WebView web = (WebView) page.getView().findViewById(R.id.web_view);
        // A feature that has a page loads its URL from the stub server.
        assertEquals(StubServer.BASE + "/files/venue.html", shadowOf(web).getLastLoadedUrl());
        AppRun.clickMenu(mActivity, "Floor plan");
        // No screen change is expected, so the test waits a fixed time rather than for a
        // condition.
        AppRun.idleFor(200);
        assertTrue(texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("WebView is empty!"));
        // The alert leaves the previous page as the content.
        assertTrue(mActivity.getContentFragment() == page);
    }
}
