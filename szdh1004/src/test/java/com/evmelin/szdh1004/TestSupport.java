package com.evmelin.szdh1004;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.evmelin.szdh1004.tools.Common;
import com.evmelin.szdh1004.tools.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

import phone.PhoneProvider;
import server.BackendServer;

/**
 * Base of the job tests and their helpers: for each test a fresh backend stand-in in-process with the app pointed at
 * it and the phone's providers registered; waiting on the main looper; starting screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {

    protected BackendServer server;

    @Before
    public void startServerAndPhone() {
        server = startServer();
        registerPhone();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The phone's contacts and call log (the stand-in providers), registered with the host. */
    public static void registerPhone() {
        // Both authorities map to the same provider class, so contacts and the call log come from
        // one provider.
        Robolectric.setupContentProvider(PhoneProvider.class, "call_log");
        Robolectric.setupContentProvider(PhoneProvider.class, "com.android.contacts");
    }

    /** Starts a fresh backend stand-in on a free port and points the app's server setting at it. */
    public static BackendServer startServer() {
        // Port 0 lets the system choose a free port. The URL settings are static, so they must be
        // set again for each new server.
        BackendServer server = BackendServer.start(0);
        Common.mServerUrl = server.url();
        Common.mWapUrl = Common.mServerUrl + "/wap?";
        return server;
    }

    /** Starts the app from its launcher, as a user does, and returns the screen it opens after its second. */
    public static Activity launch() {
        Robolectric.buildActivity(MyLauncherActivity.class).setup();
        // One second matches the launcher's delay before it asks for the next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return startNext();
    }

    /** Starts the app from its launcher with the account saved, as after a login: the main screen. */
    public static MainActivity launchLoggedIn(String phone, String password) {
        Preferences preferences = new Preferences(RuntimeEnvironment.getApplication());
        preferences.setPreferenceStringValue("my_phone", phone);
        preferences.setPreferenceStringValue("my_password", password);
        return (MainActivity) launch();
    }

    /** Runs the main looper until the condition holds (background threads deliver there), or fails after 10 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline uses wall-clock time because the wait covers real background threads, not
        // only the looper's clock.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives background threads time to post their results.
            Thread.sleep(20);
        }
    }

    /** Starts the activity that the app asked for last, as the system would. */
    public static Activity startNext() {
        Application app = RuntimeEnvironment.getApplication();
        // getNextStartedActivity removes the intent it returns, so each call starts a different
        // request. Null means nothing was asked for.
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The view of the given id name in the activity. */
    public static View find(Activity activity, String idName) {
        // Ids are resolved by name at run time, so the tests need not refer to the app's R class.
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        return activity.findViewById(id);
    }

}
