/*
 * Drives the app's paged feature screens under Robolectric against the StubServer: news, Twitter,
 * exhibit maps and the venue map with its filter. Each test opens a screen from the menu through
 * AppRun. It then finds pager pages by the tag the support FragmentPagerAdapter gives its child
 * fragments, waits for rows or ProgressLayout states to settle, and checks what is shown. Some
 * tests stop and restart the StubServer partway through to reach error and offline paths, so
 * whether the server is running is part of each test's order of steps.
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
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.fragments.guide.AboutDetailsFragment;
import com.brivivel.android.app.fragments.guide.MapFiltersFragment;
import com.brivivel.android.app.fragments.guide.MapFragment;
import com.brivivel.android.app.fragments.guide.PagerFragment;
import com.brivivel.android.app.widget.ProgressLayout;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    /**
     * Set by open or by tests that start the app directly; later steps read it again to find the
     * details screen, the current content fragment or the external files directory.
     */
    private MainActivity mActivity;

    /**
     * Starts the app on the fixed app and event, picks the named menu entry and waits until a
     * PagerFragment is the content; tests read pages only from the pager returned here.
     */
    private PagerFragment open(String feature) {
        mActivity = AppRun.start(APP, EVENT);
        AppRun.clickMenu(mActivity, feature);
        return waitForContent(mActivity, PagerFragment.class);
    }

    private static View page(PagerFragment pager, int position) {
        // FragmentPagerAdapter tags each page fragment as android:switcher, the pager's view id
        // and the item position, so this finds a page without reaching into the adapter.
        String tag = "android:switcher:" + R.id.pager + ":" + position;
        // Pages are created after the pager lays out, so the lookup repeats until both the
        // fragment and its view exist; reading the view earlier could give null.
        waitFor("page " + position, () -> {
            Fragment page = pager.getChildFragmentManager().findFragmentByTag(tag);
            return page != null && page.getView() != null;
        });
        return pager.getChildFragmentManager().findFragmentByTag(tag).getView();
    }

    /** Waits until the rows, in order, show the texts. */
    static void waitForRows(AdapterView<?> list, String... texts) {
        waitFor(Arrays.toString(texts), () -> {
            List<String> rows = rows(list);
            // The count is compared first so a longer list cannot pass on its first rows alone;
            // for texts A, B the rows A 1, B 2 match, while A 1, B 2, C 3 or B 2, A 1 keep the
            // wait going.
            boolean same = rows.size() == texts.length;
            for (int i = 0; same && i < texts.length; i++) {
                // Each row only has to contain its text, so extra details in a row such as a date
                // or author do not break the match.
                same = rows.get(i).contains(texts[i]);
            }
            return same;
        });
    }

    /** A pull on the list, as the layout reports it. */
    static void pull(View page) throws Exception {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) page.findViewById(R.id.swipe_layout);
        // The refresh listener sits in the private mListener field of the support
        // SwipeRefreshLayout, so it is read by reflection; if the field is not there,
        // getDeclaredField throws and the test fails.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is switched on before onRefresh runs, as a real swipe would do, so a test
        // can later check that the page turns it off again.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /**
     * Reads the text of a TextView under the given root; the cast fails if the id names another
     * kind of view.
     */
    private static String title(View pager, int id) {
        return ((TextView) pager.findViewById(id)).getText().toString();
    }

    @Test
    public void newsPageListsTheFeedFiltersItAndOpensAnEntry() {
        PagerFragment pager = open("News");
        assertEquals("Summit news", title(pager.getView(), R.id.one_item_title_text_view));
        // Page 0 holds the feed, which must list its three entries in this order.
        ListView list = (ListView) page(pager, 0).findViewById(R.id.list);
        waitForRows(list, "Registration desk opens at 8:00", "Keynote speaker announced", "Exhibition floor plan published");
        // Row views are built straight from the adapter with no recycled view, so the visibility
        // checked is what getView sets per entry: the image is shown for the first entry and gone
        // for the second.
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.news_image_view).getVisibility());
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.news_image_view).getVisibility());

        // The upper-case query still leaves the keynote entry, so the search ignores case.
        AppRun.type(pager.getView(), R.id.pager_search_edit_text, "KEYNOTE");
        waitForRows(list, "Keynote speaker announced");
        AppRun.clickRow(list, "Keynote speaker announced");
        // Tapping the filtered row must replace the pager with the details screen for that entry.
        AboutDetailsFragment details = waitForContent(mActivity, AboutDetailsFragment.class);
        assertTrue(texts(details.getView()).contains("Keynote speaker announced"));
        // The entry body reaches the WebView through loadDataWithBaseURL, which the Robolectric
        // shadow records, so its HTML can be checked without rendering.
        WebView web = (WebView) details.getView().findViewById(R.id.description_web_view);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Ada Byron opens"));
    }

    @Test
    public void twitterPagesShowTheSearchAndTheUserTimeline() {
        PagerFragment pager = open("Twitter");
        View root = pager.getView();
        assertEquals("#demosummit", title(root, R.id.title_text_view));
        // Page 0 is the hashtag search with five tweets; the title follows the shown page, so the
        // next and prev buttons and the title popup all switch both page and title.
        ListView search = (ListView) page(pager, 0).findViewById(R.id.list);
        waitForRows(search, "Compilers are friends.", "Great keynote by @adabyron", "Doors open at 8:00",
                "Packing my slides", "Tickets for #demosummit");

        click(root, R.id.next_button);
        assertEquals("@demosummit", title(root, R.id.title_text_view));
        ListView timeline = (ListView) page(pager, 1).findViewById(R.id.list);
        waitForRows(timeline, "Lunch is served", "Doors open at 8:00", "Tickets for #demosummit");
        // The search field belongs to the pager, not to a page, and here narrows the timeline page
        // that is showing.
        AppRun.type(root, R.id.pager_search_edit_text, "Lunch");
        waitForRows(timeline, "Lunch is served");
        click(root, R.id.prev_button);
        assertEquals("#demosummit", title(root, R.id.title_text_view));
        click(root, R.id.title_container);
        // Tapping the title opens a popup whose content view is itself the list of page titles,
        // found through the application shadow's latest popup.
        ListView titles = (ListView) shadowOf(mActivity.getApplication()).getLatestPopupWindow().getContentView();
        waitForRows(titles, "#demosummit", "@demosummit");
        AppRun.clickRow(titles, "@demosummit");
        assertEquals("@demosummit", title(root, R.id.title_text_view));
    }

    @Test
    public void twitterPageLoadsAgainOnAPullAfterAnError() throws Exception {
        PagerFragment pager = open("Twitter");
        View page = page(pager, 0);
        ListView list = (ListView) page.findViewById(R.id.list);
        ProgressLayout progress = (ProgressLayout) page.findViewById(R.id.progress_layout);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) page.findViewById(R.id.swipe_layout);
        // All five tweets must be in before the server stops, so the error seen later comes from
        // the pull and not from the first load.
        waitFor("tweets", () -> rows(list).size() == 5);

        StubServer.stop();
        pull(page);
        waitFor("the error", () -> progress.getState() == ProgressLayout.State.ERROR);
        // After the error the app is given time to run before the spinner is checked, so a late
        // change to the refreshing state would still be caught.
        AppRun.idleFor(500);
        assertEquals(false, swipe.isRefreshing());
        // With the server back, a second pull must take the page from ERROR to CONTENT with the
        // same five rows.
        StubServer.start();
        pull(page);
        waitFor("tweets again", () -> progress.getState() == ProgressLayout.State.CONTENT && rows(list).size() == 5);
    }

    @Test
    public void exhibitMapPagesShowTheMapOnceDownloadedOrTheError() {
        PagerFragment pager = open("Exhibit map");
        ProgressLayout hall = (ProgressLayout) page(pager, 0).findViewById(R.id.progress_layout);
        ProgressLayout annex = (ProgressLayout) page(pager, 1).findViewById(R.id.progress_layout);
        ProgressLayout tent = (ProgressLayout) page(pager, 2).findViewById(R.id.progress_layout);
        // The first map downloads and the other two end in ERROR; exactly one file in the external
        // files directory shows only the downloaded map was stored.
        waitFor("the maps", () -> hall.getState() == ProgressLayout.State.CONTENT
                && annex.getState() == ProgressLayout.State.ERROR && tent.getState() == ProgressLayout.State.ERROR);
        assertTrue(texts(annex).contains("Error"));
        assertEquals(1, mActivity.getExternalFilesDir(null).list().length);

        // With the server down, picking the menu again builds a new pager, and its first page must
        // still reach CONTENT from the stored file.
        StubServer.stop();
        AppRun.clickMenu(mActivity, "Exhibit map");
        // The old pager is still referenced, so waiting for a different content fragment makes
        // sure the pages read next belong to the new screen.
        waitFor("a new pager", () -> mActivity.getContentFragment() != pager);
        ProgressLayout again = (ProgressLayout) page((PagerFragment) mActivity.getContentFragment(), 0).findViewById(R.id.progress_layout);
        waitFor("the kept map", () -> again.getState() == ProgressLayout.State.CONTENT);
    }

    @Test
    public void exhibitMapOfAUrlWithASlashInItsBase64LoadsAndABrokenDownloadLeavesNoFile() throws Exception {
        // A one-off server on a free loopback port answers a single request: it reads headers up
        // to the blank line, promises a 1000-byte body, sends only a short piece and closes, so
        // the download ends early.
        try (ServerSocket broken = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try (Socket socket = broken.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    while (!request.readLine().isEmpty()) {
                    }
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\npart of a map".getBytes());
                } catch (IOException ignored) {
                }
            }).start();
            // The StubServer is started here so its event data can be edited before the app reads
            // it: map 0 gets a crop URL with a query string, and map 2 points at the one-off
            // server.
            StubServer.start();
            // findValue returns the first field named maps anywhere under summit, and the edits
            // change that node in place.
            JsonNode maps = StubServer.state().events.path("summit").findValue("maps");
            ((ObjectNode) maps.path(0).path("photo").path("origin")).put("cropUrl", StubServer.BASE + "/files/venue-map.png?hall=b");
            ((ObjectNode) maps.path(2).path("photo").path("origin")).put("cropUrl", "http://127.0.0.1:" + broken.getLocalPort() + "/tent.png");
            mActivity = AppRun.open(APP, EVENT);
            AppRun.clickMenu(mActivity, "Exhibit map");
            PagerFragment pager = waitForContent(mActivity, PagerFragment.class);
            ProgressLayout hall = (ProgressLayout) page(pager, 0).findViewById(R.id.progress_layout);
            ProgressLayout tent = (ProgressLayout) page(pager, 2).findViewById(R.id.progress_layout);
            waitFor("the maps", () -> hall.getState() == ProgressLayout.State.CONTENT && tent.getState() == ProgressLayout.State.ERROR);
            // Only one file: the first map is stored, while the cut-short download of the third
            // map leaves nothing behind.
            assertEquals(1, mActivity.getExternalFilesDir(null).list().length);
        }
    }

    @Test
    public void mapFilterOfAMapRestoredOfflineDoesNothingUntilTheConfigComes() {
        // The activity is built by hand rather than through AppRun so that its controller can save
        // its instance state and a second activity can be set up from it.
        StubServer.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        BaseAppActivity.putArgs(intent, APP, EVENT);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        AppRun.clickMenu(controller.get(), "Venue map");
        waitForContent(controller.get(), MapFragment.class);
        Bundle saved = new Bundle();
        // The map screen's state is saved while the server is up; the server stops before a new
        // activity is set up from that bundle.
        controller.saveInstanceState(saved);
        // The process is gone; the screen comes back from its saved state, with no network.
        StubServer.stop();
        MainActivity again = Robolectric.buildActivity(MainActivity.class, intent).setup(saved).get();
        waitForContent(again, MapFragment.class);
        waitFor("the filter menu", () -> again.findViewById(R.id.menu_filter) != null);
        // The filter is pressed with no config fetched; after idling, the content must still be
        // the MapFragment, so the press did not open the filters.
        again.findViewById(R.id.menu_filter).performClick();
        AppRun.idleFor(300);
        assertTrue(again.getContentFragment() instanceof MapFragment);
    }

    @Test
    public void mapListsPlacesByGroupAndTheFilterNarrowsThem() {
        mActivity = AppRun.start(APP, EVENT);
        AppRun.clickMenu(mActivity, "Venue map");
        MapFragment map = waitForContent(mActivity, MapFragment.class);
        ListView list = (ListView) map.getView().findViewById(R.id.list);
        // Group headers and places share one list, each group followed by its places.
        waitForRows(list, "Rooms", "Main stage", "Room 2.01", "Food and drink", "Foyer cafe");

        waitFor("the filter menu", () -> mActivity.findViewById(R.id.menu_filter) != null);
        mActivity.findViewById(R.id.menu_filter).performClick();
        MapFiltersFragment filters = waitForContent(mActivity, MapFiltersFragment.class);
        ListView groups = (ListView) filters.getView().findViewById(R.id.list);
        // The filter lists only group names, in the same order as on the map.
        waitFor("the groups", () -> rows(groups).equals(Arrays.asList("Rooms", "Food and drink")));
        // Tapping Rooms and pressing show leaves that group and its places out, so only the other
        // group and its place remain.
        AppRun.clickRow(groups, "Rooms");
        click(filters.getView(), R.id.map_filters_show_button);
        MapFragment back = waitForContent(mActivity, MapFragment.class);
        ListView shown = (ListView) back.getView().findViewById(R.id.list);
        waitForRows(shown, "Food and drink", "Foyer cafe");
    }
}
