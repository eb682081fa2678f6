package com.evmelin.wclm1010;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evmelin.wclm1010.tools.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.BackendServer;

/**
 * Starts the app under Robolectric, as the launcher does, against the backend stand-in, and prints each screen.
 * Not a test: the README's start command runs it (its folder is added to the test sources, for Robolectric). Optional steps, separated by ';', in the property "steps":
 * "type ID TEXT", "click ID" (on the top-most open screen that has that view), "restart" (forgets the saved phone
 * and password and starts the app again).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** The screens opened so far, the last on top. */
    private final List<Activity> screens = new ArrayList<>();

    @Test
    public void start() throws Exception {
        BackendServer server = TestSupport.startServer();
        TestSupport.registerPhone();
        System.out.println("Backend stand-in at " + server.url());
        launch();
        for (String step : System.getProperty("steps", "").split(";")) {
            String[] words = step.trim().split(" +", 3);
            if (words[0].isEmpty()) {
                continue;
            }
            System.out.println("> " + step.trim());
            if (words[0].equals("type")) {
                ((TextView) view(words[1])).setText(words.length > 2 ? words[2] : "");
            } else if (words[0].equals("click")) {
                view(words[1]).performClick();
                follow();
            } else if (words[0].equals("restart")) {
                Preferences preferences = new Preferences(RuntimeEnvironment.getApplication());
                preferences.setPreferenceStringValue("my_phone", "");
                preferences.setPreferenceStringValue("my_password", "");
                while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
                    // what the old run still asked for is gone with it
                }
                launch();
            }
        }
        server.stop();
    }

    private void launch() throws Exception {
        screens.clear();
        Activity loading = Robolectric.buildActivity(MyLauncherActivity.class).setup().get();
        screens.add(loading);
        System.out.print(describe(loading));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        follow();
    }

    /** The view of that id on the top-most open screen that has one. */
    private View view(String idName) {
        for (int i = screens.size() - 1; i >= 0; i--) {
            View view = screens.get(i).isFinishing() ? null : TestSupport.find(screens.get(i), idName);
            if (view != null) {
                return view;
            }
        }
        throw new AssertionError("no open screen shows " + idName);
    }

    private Activity top() {
        for (int i = screens.size() - 1; i > 0; i--) {
            if (!screens.get(i).isFinishing()) {
                return screens.get(i);
            }
        }
        return screens.get(0);
    }

    /**
     * Waits up to 5 s for the next screen or a message, then prints what shows; a screen that opens another by
     * itself soon after (MainActivity: the daily sign-in bonus) is followed by that one.
     */
    private void follow() throws Exception {
        final CharSequence oldToast = ShadowToast.getTextOfLatestToast();
        final long end = System.currentTimeMillis() + 5000;
        TestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
                || ShadowToast.getTextOfLatestToast() != oldToast || System.currentTimeMillis() > end);
        if (ShadowToast.getTextOfLatestToast() != oldToast) {
            System.out.println("Message: " + ShadowToast.getTextOfLatestToast());
        }
        Activity next = TestSupport.startNext();
        if (next == null) {
            System.out.print(describe(top()));
        }
        while (next != null) {
            screens.add(next);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            System.out.print(describe(next));
            final long settle = System.currentTimeMillis() + 1000;
            TestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
                    || System.currentTimeMillis() > settle);
            next = TestSupport.startNext();
        }
    }

    /** The screen's name and the texts it shows, one line each. */
    private static String describe(Activity activity) {
        StringBuilder out = new StringBuilder("Screen: " + activity.getClass().getSimpleName() + "\n");
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence text = tv.getText().length() > 0 ? tv.getText() : (view instanceof EditText ? tv.getHint() : null);
            if (text != null && text.length() > 0) {
                String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
                out.append("  ").append(name.isEmpty() ? "" : "[" + name + "] ").append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }
}
