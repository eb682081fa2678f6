package com.evmelin.szdh1004;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.evmelin.szdh1004.UI.activity.LoginGetfeeActivity;
import com.evmelin.szdh1004.tools.Common;
import com.evmelin.szdh1004.tools.ParseXML;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Jobs 4-6, on the main screen: the daily sign-in bonus, the update (the stand-in offers 1.1, the app is 1.0)
 * and the tabs.
 */
public class MainScreenJobTest extends TestSupport {

    @Test
    public void signInShowsTheBonusOnceADay() throws Exception {
        TestSupport.launchLoggedIn("13900000000", "123456");

        TestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Activity bonus = TestSupport.startNext();
        assertTrue(bonus instanceof LoginGetfeeActivity);
        assertEquals("text and 15 falling coins", 16, ((ViewGroup) TestSupport.find(bonus, "rlyt_login_getfee")).getChildCount());

        // started again the same day: the server refuses a second bonus and nothing shows
        TestSupport.launchLoggedIn("13900000000", "123456");
        final long end = System.currentTimeMillis() + 1500;
        TestSupport.waitFor(() -> System.currentTimeMillis() > end);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void updateDownloadsWithProgressAndOpensTheInstaller() throws Exception {
        TestSupport.launchLoggedIn("13900000000", "123456");
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("检查到新的版本,是否更新", shadowOf(ask).getMessage());

        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ProgressBar bar = (ProgressBar) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.progressBar1);
        final Intent[] installer = {null};
        TestSupport.waitFor(() -> { // passes over the sign-in's bonus screen
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) {
                installer[0] = next;
            }
            return installer[0] != null;
        });
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        assertEquals(100, bar.getProgress());
    }

    @Test
    public void noUpdateDialogWhenUpToDate() throws Exception {
        // asks as 1.1: the server reads the first version=
        Common.mServerUrl = server.url() + "/update?version=1.1&";
        TestSupport.launchLoggedIn("13900000000", "123456");
        // a task queued after the update check's request runs after it
        CountDownLatch checked = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(checked::countDown);
        checked.await(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void parseXmlGivesEmptyForAMissingTagOrNoXml() {
        assertEquals("", ParseXML.parseResponseXML("<?xml version=\"1.0\"?><Response><Ret>1</Ret></Response>", "url"));
        assertEquals("", ParseXML.parseResponseXML("not found: /update", "Ret"));
    }

    @Test
    public void dialTabAgainTogglesThePadAndBackMovesToBackground() {
        MainActivity main = TestSupport.launchLoggedIn("13900000000", "123456");
        View dialTab = TestSupport.find(main, "tv_dial");
        View pad = TestSupport.find(main, "dialpad");

        dialTab.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("down", pad.getTag());
        assertEquals(View.GONE, pad.getVisibility());
        dialTab.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("up", pad.getTag());
        assertEquals(View.VISIBLE, pad.getVisibility());

        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(main.isFinishing());
    }
}
