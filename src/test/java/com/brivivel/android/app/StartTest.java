/*
 * Checks what MainActivity shows on a fresh start in three configurations: an event, the app with
 * no event, and an app whose appearance asks for a list. Each test waits for the expected content
 * fragment, then compares the leading menu rows by text and order.
 */
package com.brivivel.android.app;

import static com.brivivel.android.app.AppRun.APP;
import static com.brivivel.android.app.AppRun.EVENT;
import static com.brivivel.android.app.AppRun.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.fragments.TimeLineFragment;
import com.brivivel.android.app.fragments.guide.GuideDashboardFragment;
import com.brivivel.android.app.fragments.guide.GuideDashboardListFragment;
import com.brivivel.android.app.fragments.slidingmenu.LeftMenuFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The menu fills in after start, so this waits for at least count rows and returns the first
     * count; extra rows never fail a test, but a missing or reordered one does.
     */
    private static List<String> menu(MainActivity activity, int count) {
        ListView menu = (ListView) activity.findViewById(R.id.menu_list_view);
        AppRun.waitFor("the menu", () -> rows(menu).size() >= count);
        return rows(menu).subList(0, count);
    }

    @Test
    public void eventStartShowsTheTimelineAndTheEventMenuByPriority() {
        MainActivity activity = AppRun.start(APP, EVENT);
        // The left drawer must already hold the menu fragment before the content arrives.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.left_drawer) instanceof LeftMenuFragment);
        AppRun.waitForContent(activity, TimeLineFragment.class);
        // Twelve rows in this exact order; any change to the order fails the test.
        assertEquals(Arrays.asList("Timeline", "Attendees", "Speakers", "Schedule", "Exhibitors", "Sponsors",
                "About", "Venue map", "Exhibit map", "News", "Twitter", "Getting there"), menu(activity, 12));
    }

    @Test
    public void appStartShowsTheGuideDashboardAndTheEventsMenu() {
        MainActivity activity = AppRun.start(APP, null);
        AppRun.waitForContent(activity, GuideDashboardFragment.class);
        assertEquals(Arrays.asList("Events", "Event Code", "About us", "News", "Our website"), menu(activity, 5));
    }

    @Test
    public void appearanceAskingForAListShowsTheGuideAsRows() {
        // A list appearance swaps the guide dashboard for its list fragment, with a three-row
        // menu.
        MainActivity activity = AppRun.start("demo-app-list", null);
        AppRun.waitForContent(activity, GuideDashboardListFragment.class);
        assertEquals(Arrays.asList("Events", "About", "Twitter"), menu(activity, 3));
    }
}
