/*
 * Covers what the main activity does after a logged-in launch: the sign-in bonus screen, the
 * update offer and its download, and the dial tab and back key, plus a direct check of ParseXML.
 * With Common.mVersion at "1.0" a launch is expected to get the update dialog;
 * noUpdateDialogWhenUpToDate sets "1.1" and restores "1.0" in finally so later tests still see the
 * offer. afterTasks waits for the tasks already queued on AsyncTask's serial executor before
 * idling the main looper, so their results on the main thread are visible.
 */
package com.evmelin.wclm1010;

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

import com.evmelin.wclm1010.UI.activity.LoginGetfeeActivity;
import com.evmelin.wclm1010.tools.Common;
import com.evmelin.wclm1010.tools.ParseXML;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * On the main screen: the daily sign-in bonus, the update (the stand-in offers 1.1, the app is 1.0)
 * and the tabs.
 */
public class MainScreenJobTest extends TestSupport {

    @Test
    public void signInShowsTheBonusOnceADay() throws Exception {
        TestSupport.launchLoggedIn("13900000000", "123456");

        // The bonus screen is started only after the server answers the sign-in, so the test waits
        // for a pending activity before taking it.
        TestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Activity bonus = TestSupport.startNext();
        assertTrue(bonus instanceof LoginGetfeeActivity);
        assertEquals("text and 15 falling coins", 16, ((ViewGroup) TestSupport.find(bonus, "rlyt_login_getfee")).getChildCount());

        // started again the same day: the server refuses a second bonus and nothing shows
        TestSupport.launchLoggedIn("13900000000", "123456");
        // When nothing should happen there is no event to wait for, so the test lets 1.5 s of wall
        // time pass for the server's refusal before checking that no screen was started.
        final long end = System.currentTimeMillis() + 1500;
        TestSupport.waitFor(() -> System.currentTimeMillis() > end);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Launches the app and waits for the update that the server offers. */
    private static AlertDialog offeredUpdate() throws Exception {
        TestSupport.launchLoggedIn("13900000000", "123456");
        // The dialog appears only after the version check answers, so the test polls for it.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Runs the main looper once the tasks queued so far (the update's check or download) have run. */
    private static void afterTasks() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks one at a time, so this latch counts down only after every
        // task queued before it; the 10-second await bounds the wait, and idle then runs what
        // those tasks posted to the main thread.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void updateDownloadsWithProgressAndOpensTheInstaller() throws Exception {
        AlertDialog ask = offeredUpdate();
        assertEquals("检查到新的版本,是否更新", shadowOf(ask).getMessage());

        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the button's listener put up the download dialog that holds progressBar1.
        shadowOf(Looper.getMainLooper()).idle();

        ProgressBar bar = (ProgressBar) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.progressBar1);
        // A one-element array lets the lambda below keep the intent it finds.
        final Intent[] installer = {null};
        TestSupport.waitFor(() -> { // passes over the sign-in's bonus screen
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) {
                installer[0] = next;
            }
            return installer[0] != null;
        });
        // The intent must carry the package MIME type, and the bar must show the download complete
        // at 100.
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        assertEquals(100, bar.getProgress());
        // without an SD card (as here), the package is made readable for the installer, not writable by other apps
        File apk = new File(installer[0].getData().getPath());
        // Checks again and again for a full second, so a permission change made just after the
        // intent is sent would also fail the test.
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; ) {
            assertFalse(Files.getPosixFilePermissions(apk.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
        }
    }

    @Test
    public void failedDownloadOpensNoInstaller() throws Exception {
        AlertDialog ask = offeredUpdate();
        // Stopping the server after the offer but before the click makes the download itself fail.
        server.stop();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the button's listener starts the download
        afterTasks();
        // Drains every started intent; a bonus screen may be among them, but no ACTION_VIEW
        // installer may be.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            assertFalse(Intent.ACTION_VIEW.equals(next.getAction()));
        }
        // The download dialog must be dismissed after the failure.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void noUpdateDialogWhenUpToDate() throws Exception {
        // Common.mVersion is static and shared by all tests, hence the restore in finally.
        Common.mVersion = "1.1";
        try {
            TestSupport.launchLoggedIn("13900000000", "123456");
            afterTasks(); // the update check has answered
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            Common.mVersion = "1.0";
        }
    }

    @Test
    public void parseXmlGivesEmptyForAMissingTagOrNoXml() {
        // A response without the asked tag and a body that is not XML at all both give an empty
        // string.
        assertEquals("", ParseXML.parseResponseXML("<?xml version=\"1.0\"?><Response><Ret>1</Ret></Response>", "url"));
        assertEquals("", ParseXML.parseResponseXML("not found: /update", "Ret"));
    }

    @Test
    public void dialTabAgainTogglesThePadAndBackMovesToBackground() {
        MainActivity main = TestSupport.launchLoggedIn("13900000000", "123456");
        View dialTab = TestSupport.find(main, "tv_dial");
        View pad = TestSupport.find(main, "dialpad");

        // The first tap while the pad is up hides it and tags it "down"; the second reverses both,
        // with idleFor letting each click's delayed work finish first.
        dialTab.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("down", pad.getTag());
        assertEquals(View.GONE, pad.getVisibility());
        dialTab.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("up", pad.getTag());
        assertEquals(View.VISIBLE, pad.getVisibility());

        // Back is sent as a down then an up event; the activity must move its task to the
        // background rather than finish.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(main.isFinishing());
    }
}
