/*
 * Drives the call flow from the dial pad. The choice screen offers callback, normal call and
 * cancel. The callback request shows its answer as a toast, sets Common.mShowAutoAnswer and is
 * written to the call log. Phone-state broadcasts then show the number overlay and start
 * AutoAnswerIntentService. The helpers share the main field, which each test sets first, and the
 * app's started-service queue, which started drains as it looks.
 */
package com.evmelin.wclm1010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog.Calls;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.evmelin.wclm1010.UI.activity.CallingActivity;
import com.evmelin.wclm1010.UI.activity.SelectCallActivity;
import com.evmelin.wclm1010.service.AutoAnswerIntentService;
import com.evmelin.wclm1010.service.MediaPlayService;
import com.evmelin.wclm1010.tools.Common;
import com.evmelin.wclm1010.tools.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

/** Choosing how to call, the callback call, and the incoming callback. */
public class CallbackJobTest extends TestSupport {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Preferences preferences = new Preferences(app);
    private MainActivity main;

    @Before
    public void setUp() {
        // Common's fields are static and outlive a test in the same JVM, so both flags are cleared
        // before each test.
        Common.mShowAutoAnswer = Common.mIsAutoAnswer = false; // statics: as in a new process
    }

    /** Types the number on the dial pad and taps call: the screen that asks how to call. */
    private SelectCallActivity select(String number) {
        DialPadJobTest.type(main, number);
        TestSupport.find(main, "bt_dial").performClick();
        // DialPadJobTest.type enters the number, and the dial button opens the choice screen as
        // the next started activity.
        return (SelectCallActivity) TestSupport.startNext();
    }

    /** Asks for a callback of 13800138000 and waits for the answer's message. */
    private CallingActivity callback() throws Exception {
        // Clearing the last toast lets the wait below see only the answer to this request.
        ShadowToast.reset();
        TestSupport.find(select("13800138000"), "bt_call_1").performClick();
        CallingActivity calling = (CallingActivity) TestSupport.startNext();
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return calling;
    }

    private boolean started(Class<?> service) {
        // Each call consumes queued intents up to the first match, so a later check sees only
        // services started after that point.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return true;
            }
        }
        return false;
    }

    /** The system's broadcast of the phone's state, to the app's manifest receiver. */
    private void phone(String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        // Idling the main looper runs the receiver before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean overlayShown() {
        // The overlay counts as shown while the window manager still holds the app's call widget
        // among its views.
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return windows.getViews().contains(MyApplication.getInstance().mCallPhoneWidget);
    }

    @Test
    public void callbackIsAskedForAndLogged() throws Exception {
        main = DialPadJobTest.launchMain();
        CallingActivity calling = callback();

        assertEquals("呼叫成功，请稍后", ShadowToast.getTextOfLatestToast());
        assertTrue(Common.mShowAutoAnswer);
        assertEquals("13800138000", ((TextView) TestSupport.find(calling, "tv_name")).getText().toString());
        // Exactly one outgoing call-log row for the number shows that the callback was logged
        // once.
        assertEquals(1, app.getContentResolver().query(Calls.CONTENT_URI, null, "number=? AND type=?",
                new String[]{"13800138000", "" + Calls.OUTGOING_TYPE}, null).getCount());
        assertFalse("no waiting ring unless set", started(MediaPlayService.class));
    }

    @Test
    public void callingScreenShowsTheAreaBesideTheCancelButton() {
        // The area is set before the screen is built, because its setup reads the area from
        // Common.
        Common.mCallAera = "北京";
        CallingActivity calling = Robolectric.buildActivity(CallingActivity.class).setup().get();
        assertEquals("北京", ((TextView) TestSupport.find(calling, "tv_aera")).getText().toString());
        assertEquals("取消", ((TextView) TestSupport.find(calling, "tv_cancel")).getText().toString());
    }

    @Test
    public void callbackIsRefusedWithAMessage() throws Exception {
        main = DialPadJobTest.launchMain();
        String[][] refused = {{"13900000009", "123456"}, {"13900000000", "654321"}, {"13900000001", "123456"}};
        for (String[] account : refused) {
            // The account changes after launch, so the request is expected to use the phone and
            // password stored at tap time. Each pair must get the failure toast and leave
            // mShowAutoAnswer false.
            preferences.setPreferenceStringValue("my_phone", account[0]);
            preferences.setPreferenceStringValue("my_password", account[1]);
            callback();
            assertEquals(account[0], "呼叫失败，请重试", ShadowToast.getTextOfLatestToast());
            assertFalse(Common.mShowAutoAnswer);
        }
    }

    @Test
    public void selectCallOffersCallbackNormalCallAndCancel() throws Exception {
        main = DialPadJobTest.launchMain();
        SelectCallActivity select = select("13800138000");
        TestSupport.find(select, "bt_cancel").performClick();
        assertTrue(select.isFinishing());
        // Cancel only finishes the choice screen; no activity is started.
        assertNull(shadowOf(app).getNextStartedActivity());

        select = select("13800138000");
        TestSupport.find(select, "bt_call_2").performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The normal call goes out as ACTION_CALL with a tel: URI of the typed number.
        assertEquals("tel:13800138000", call.getDataString());
        assertTrue(select.isFinishing());
    }

    @Test
    public void waitingRingWhenSetAndCallingClosesAfter20s() throws Exception {
        preferences.setPreferenceBooleanValue("call_wait_ring", true);
        main = DialPadJobTest.launchMain();
        CallingActivity calling = callback();
        assertTrue(started(MediaPlayService.class));
        assertFalse(calling.isFinishing());
        // Advancing the main looper by 20 seconds closes the calling screen on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(calling.isFinishing());
    }

    @Test
    public void ringingCallbackIsAnsweredUnderTheOverlay() throws Exception {
        preferences.setPreferenceBooleanValue("auto_ring", true);
        main = DialPadJobTest.launchMain();
        CallingActivity calling = callback();

        // A ringing state after a successful callback with auto_ring on starts auto-answer,
        // finishes the calling screen and shows the overlay with the called number.
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        assertTrue(started(AutoAnswerIntentService.class));
        assertTrue("closed by the in-coming broadcast", calling.isFinishing());
        assertTrue(overlayShown());
        TextView shown = MyApplication.getInstance().mCallPhoneWidget.findViewById(R.id.tv_callphone);
        assertEquals("13800138000", shown.getText().toString());

        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertFalse(overlayShown());
    }

    @Test
    public void autoAnswerNeedsTheSettingAndACallback() throws Exception {
        main = DialPadJobTest.launchMain();
        callback();
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        // Without auto_ring the ring still shows the overlay but answers nothing.
        assertFalse("auto_ring off", started(AutoAnswerIntentService.class));
        assertTrue(overlayShown());
        phone(TelephonyManager.EXTRA_STATE_IDLE);

        Common.mIsAutoAnswer = true; // as the dial settings' switch sets it
        // After the first ring and the return to idle, a second ring no longer counts as the
        // requested callback. It gets neither auto-answer nor the overlay, even with the switch
        // on.
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        assertFalse("a call that was not asked for", started(AutoAnswerIntentService.class));
        assertFalse(overlayShown());
    }
}
