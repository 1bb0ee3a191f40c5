// Stand-in host example: the host's part of the start command (Robolectric launches MainActivity).
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.TextView;

import com.brivivel.android.app.R;
import com.brivivel.android.app.SearchPushTest;
import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.base.BaseAppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * The host example (Robolectric is the app's host here): starts the stub server, launches
 * MainActivity for the app id in system property "app" (default demo-app) and the event id in
 * "event" (optional), waits for the server's answers and prints what the screen shows. The host is a
 * device with Play services, so the start registers for push as on a device.
 * Run: mvn -q test -Dtest=Start -Dapp=demo-app [-Devent=summit]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchPushTest.PlayServices.class)
public class Start {

    @Test
    public void start() throws Exception {
        StubServer.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        BaseAppActivity.putArgs(intent, System.getProperty("app", "demo-app"), System.getProperty("event"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        // Idle the main looper while the server answers, until the row counts of the menu and the
        // content lists (some content shown) stay the same for 1 s, or 20 s have passed.
        String last = "";
        int stable = 0;
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end && stable < 20; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            String now = counts(activity);
            stable = now.equals(last) && now.matches(".*[1-9].*/.*[1-9].*") ? stable + 1 : 0;
            last = now;
        }

        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        System.out.println("Menu:");
        rows(activity.findViewById(R.id.menu_list_view)).forEach(row -> System.out.println("  " + row));
        System.out.println("Content:");
        contentRows(activity).forEach(row -> System.out.println("  " + row));
    }

    /** "menu rows / rows of each content list". */
    private static String counts(MainActivity activity) {
        StringBuilder counts = new StringBuilder(count(activity.findViewById(R.id.menu_list_view)) + " /");
        contentLists(activity).forEach(list -> counts.append(' ').append(count(list)));
        return counts.toString();
    }

    private static int count(View list) {
        return list instanceof AbsListView && ((AbsListView) list).getAdapter() != null
                ? ((AbsListView) list).getAdapter().getCount() : 0;
    }

    private static List<AbsListView> contentLists(MainActivity activity) {
        Fragment content = activity.getContentFragment();
        List<AbsListView> lists = new ArrayList<>();
        if (content != null && content.getView() != null) {
            collectLists(content.getView(), lists);
        }
        return lists;
    }

    private static List<String> contentRows(MainActivity activity) {
        List<String> rows = new ArrayList<>();
        contentLists(activity).forEach(list -> rows.addAll(rows(list)));
        return rows;
    }

    private static void collectLists(View view, List<AbsListView> lists) {
        if (view instanceof AbsListView && view.isShown()) {
            lists.add((AbsListView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectLists(((ViewGroup) view).getChildAt(i), lists);
            }
        }
    }

    /** The visible texts of each row the list's adapter makes, " | " between them. */
    private static List<String> rows(View view) {
        List<String> rows = new ArrayList<>();
        Adapter adapter = view instanceof AbsListView ? ((AbsListView) view).getAdapter() : null;
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, (ViewGroup) view);
            List<String> texts = new ArrayList<>();
            collectTexts(row, texts);
            if (row.getVisibility() == View.VISIBLE && !texts.isEmpty()) {
                rows.add(String.join(" | ", texts));
            }
        }
        return rows;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
            texts.add(((TextView) view).getText().toString().trim().replace('\n', ' '));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
