/*
 * Fires the system-message alarm by hand and checks which screen the service opens. The helper
 * peeks at the scheduled alarm without removing it, so calling it twice fires the same service
 * intent twice. That is how the test checks that a message appears only once.
 */
package com.evmelin.szdh1004;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.widget.TextView;

import com.evmelin.szdh1004.UI.activity.SysMsgInterstitial;
import com.evmelin.szdh1004.service.SysMessageIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The alarm that MainActivity sets runs SysMessageIntentService, which shows the server's system message once. */
public class SysMessageJobTest extends TestSupport {

    /** Runs the service that the main screen's alarm starts, as the alarm would. */
    private static void alarmGoesOff() {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        PendingIntent operation = shadowOf(alarms).peekNextScheduledAlarm().operation;
        assertTrue(shadowOf(operation).isServiceIntent());
        // create() followed by handleIntent() runs the service's work on the test thread, so any
        // screen it requests is already queued when this returns.
        Robolectric.buildIntentService(SysMessageIntentService.class, shadowOf(operation).getSavedIntent())
                .create().handleIntent();
    }

    @Test
    public void showsTheMessageOnceAndOpenBringsUpTheApp() {
        TestSupport.launchLoggedIn("13800000001", "123456");
        alarmGoesOff();
        Activity message = TestSupport.startNext();
        assertTrue(message instanceof SysMsgInterstitial);
        assertEquals("尊敬的用户，您好！新版本已发布，欢迎更新体验。",
                ((TextView) TestSupport.find(message, "tv_sys_msg")).getText().toString());

        // The open button must both close the message and bring up the main screen.
        TestSupport.find(message, "notify_app").performClick();
        assertTrue(message.isFinishing());
        assertTrue(TestSupport.startNext() instanceof MainActivity);

        // A second firing after the message was shown must start nothing.
        alarmGoesOff();
        assertNull("no second message", TestSupport.startNext());
    }

    @Test
    public void withoutServerShowsNothing() {
        // Stopping the server before launch makes the service's request fail, and the test expects
        // no screen rather than an error.
        server.stop();
        TestSupport.launchLoggedIn("13800000001", "123456");
        alarmGoesOff();
        assertNull(TestSupport.startNext());
    }
}
