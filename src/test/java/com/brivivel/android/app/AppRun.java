/*
 * Drives the app inside Robolectric for the tests. Every helper that depends on asynchronous work
 * goes through waitFor, which alternates idling the main looper with real sleeps until a condition
 * holds. The view helpers read what a user would see: texts walks the visible text views, rows
 * renders each adapter row into those texts, and clickRow, tapRow and clickMenu find a row by its
 * text before acting. signIn chains these helpers into the whole flow from the menu to the login
 * screen.
 */
package com.brivivel.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.brivivel.android.app.activities.MainActivity;
import com.brivivel.android.app.activities.base.BaseActivity;
import com.brivivel.android.app.activities.base.BaseAppActivity;
import com.brivivel.android.app.fragments.LoginFragment;
import com.brivivel.android.app.fragments.profile.SignupStep1Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Runs the app as its host does in the tests: the stub server with fresh data, MainActivity, and
 * the main looper idled (with the clock moving) while the server answers on other threads.
 */
public final class AppRun {
    /**
     * The app id, event id and account that the tests share.
     */
    public static final String APP = "demo-app";
    public static final String EVENT = "summit";
    public static final String EMAIL = "ada@example.com";
    public static final String PASSWORD = "demo1234";

    private AppRun() {
    }

    /** Starts MainActivity for the app id and event id (null for the app level) and waits for its home. */
    public static MainActivity start(String appId, String eventId) {
        StubServer.start();
        return open(appId, eventId);
    }

    /** Starts MainActivity as start does, on the running server as it is (e.g. a restart). */
    public static MainActivity open(String appId, String eventId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        BaseAppActivity.putArgs(intent, appId, eventId);
        // setup() takes the activity through creation, start and resume before the wait begins.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitFor("the home screen", () -> activity.getContentFragment() != null
                && activity.getContentFragment().getView() != null);
        return activity;
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        // The 30-second limit is measured in real time; with a 20 ms sleep per pass, a condition
        // gets at most about 1500 passes.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Runs the main-thread tasks that are due and moves the looper clock 20 ms, so a
            // one-second delayed post falls due after about 50 passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (holds(condition)) {
                return;
            }
            // Checked after the condition, so a condition that holds at the deadline still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                // The real sleep gives the stub server's threads time to answer.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A condition on rows or views not there yet doesn't hold yet. */
    private static boolean holds(BooleanSupplier condition) {
        try {
            return condition.getAsBoolean();
        } catch (IndexOutOfBoundsException | NullPointerException e) {
            return false;
        }
    }

    /** Lets the app run for a while, e.g. for a delayed post or an answer that must not change things. */
    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Each pass also advances the looper, so idleFor(200) runs about ten passes of both real
        // time and looper time.
        waitFor("time to pass", () -> System.currentTimeMillis() >= end);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T waitForContent(BaseActivity activity, Class<T> type) {
        // Both the fragment's type and its view are required, so the cast below cannot fail once
        // the wait returns.
        waitFor(type.getSimpleName(), () -> type.isInstance(activity.getContentFragment())
                && activity.getContentFragment().getView() != null);
        return (T) activity.getContentFragment();
    }

    /** The texts of the visible text views under a view, depth first. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view cuts off its whole subtree, whatever its children's own visibility.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Each row of a list or grid as the texts its adapter shows, joined by " | ". */
    public static List<String> rows(AdapterView<?> list) {
        List<String> rows = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Each row is built fresh from the adapter with no recycled view. A row whose visible
            // texts are A and B becomes "A | B", and an adapter that is still null gives no rows.
            rows.add(String.join(" | ", texts(adapter.getView(i, null, list))));
        }
        return rows;
    }

    /** Waits for the row that shows the text and taps it. */
    public static void clickRow(AdapterView<?> list, String text) {
        // A one-element array, because the lambda can capture only effectively final locals. Once
        // it is set, the index survives later passes, and the loop stops at the first match.
        int[] row = {-1};
        waitFor("a row with " + text, () -> {
            List<String> rows = rows(list);
            for (int i = 0; i < rows.size() && row[0] < 0; i++) {
                if (rows.get(i).contains(text)) {
                    row[0] = i;
                }
            }
            return row[0] >= 0;
        });
        Adapter adapter = list.getAdapter();
        // Goes through the list's item-click listener, passing the row's view, position and
        // adapter id.
        list.performItemClick(adapter.getView(row[0], null, list), row[0], adapter.getItemId(row[0]));
    }

    /** Waits for the row that shows the text and taps the row's own view (rows with a click listener). */
    public static void tapRow(AdapterView<?> list, String text) {
        waitFor("a row with " + text, () -> rows(list).stream().anyMatch(r -> r.contains(text)));
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) {
                // The freshly built view carries the click listener the adapter sets on it; only
                // the first matching row is tapped.
                list.getAdapter().getView(i, null, list).performClick();
                return;
            }
        }
    }

    /** Taps the left menu's row that shows the label. */
    public static void clickMenu(MainActivity activity, String label) {
        clickRow((AdapterView<?>) activity.findViewById(R.id.menu_list_view), label);
    }

    public static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    public static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    /** Signs in from the menu's create-account panel through the sign-in screen, as a user does. */
    public static void signIn(MainActivity activity, String email, String password) {
        // The menu panel opens sign-up first, so the path goes through the sign-up screen's
        // sign-in button.
        click(activity.findViewById(R.id.left_drawer), R.id.create_account_panel);
        View signup = waitForContent(activity, SignupStep1Fragment.class).getView();
        click(signup, R.id.fragment_profile_sign_up__signin_button);
        View login = waitForContent(activity, LoginFragment.class).getView();
        type(login, R.id.email_edit_text, email);
        type(login, R.id.password_edit_text, password);
        click(login, R.id.signin_button);
        // Ends once the content is neither of the two screens; a failed sign-in that stays on the
        // login screen times out here.
        waitFor("the sign-in to end", () -> !(activity.getContentFragment() instanceof LoginFragment)
                && !(activity.getContentFragment() instanceof SignupStep1Fragment));
    }
}
