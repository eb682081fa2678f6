package com.evmelin.wclm1010;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.evmelin.wclm1010.tools.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import server.BackendServer;

/**
 * Starts the app under Robolectric, as the launcher does, against the backend stand-in, and prints each screen.
 * Not a test: the README's start command runs it. Optional steps, separated by ';', in the property "steps":
 * "type ID TEXT", "click ID", "restart" (forgets the saved phone and password and starts the app again).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer server = TestSupport.startServer();
        PhoneProvider.register();
        System.out.println("Backend stand-in at " + server.url());
        Activity screen = launch();
        for (String step : System.getProperty("steps", "").split(";")) {
            String[] words = step.trim().split(" +", 3);
            if (words[0].isEmpty()) {
                continue;
            }
            System.out.println("> " + step.trim());
            if (words[0].equals("type")) {
                ((TextView) TestSupport.find(screen, words[1])).setText(words.length > 2 ? words[2] : "");
            } else if (words[0].equals("click")) {
                TestSupport.find(screen, words[1]).performClick();
                screen = follow(screen);
            } else if (words[0].equals("restart")) {
                Preferences preferences = new Preferences(RuntimeEnvironment.getApplication());
                preferences.setPreferenceStringValue("my_phone", "");
                preferences.setPreferenceStringValue("my_password", "");
                screen = launch();
            }
        }
        server.stop();
    }

    private Activity launch() throws Exception {
        Activity loading = Robolectric.buildActivity(MyLauncherActivity.class).setup().get();
        System.out.print(TestSupport.describe(loading));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return follow(loading);
    }

    /** Waits up to 5 s for the next screen or a message, then prints what shows. */
    private Activity follow(Activity current) throws Exception {
        final CharSequence oldToast = ShadowToast.getTextOfLatestToast();
        final long end = System.currentTimeMillis() + 5000;
        TestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
                || ShadowToast.getTextOfLatestToast() != oldToast || System.currentTimeMillis() > end);
        if (ShadowToast.getTextOfLatestToast() != oldToast) {
            System.out.println("Message: " + ShadowToast.getTextOfLatestToast());
        }
        Activity next = TestSupport.startNext();
        if (next != null) {
            current = next;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        System.out.print(TestSupport.describe(current));
        return current;
    }
}
