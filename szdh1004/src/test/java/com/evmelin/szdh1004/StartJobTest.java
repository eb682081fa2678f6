/*
 * Checks start-up behaviour under Robolectric, whose main looper stays paused until the test
 * advances it. The screen tests advance the clock past the launcher's delay, then build whichever
 * activity the app asked for through TestSupport.startNext. A phone and password saved in
 * Preferences decide whether that screen is the login or the main screen. The contact test fills
 * the phone's contacts provider before launching and then polls the app's shared contact list.
 */
package com.evmelin.szdh1004;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.TabHost;

import com.evmelin.szdh1004.UI.activity.LoginActivity;
import com.evmelin.szdh1004.mode.ContactInfo;
import com.evmelin.szdh1004.tools.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

/** The launcher opens the login screen, or the main screen when a phone is saved; the app loads the contacts. */
public class StartJobTest extends TestSupport {

    /**
     * The 900 ms and 100 ms steps pin the launcher's delay: nothing may be started by 900 ms, and
     * by 1000 ms the launcher must have requested its next screen and be finishing, so a delay
     * outside that window fails here.
     */
    private Activity launchAfterASecond() {
        Activity loading = Robolectric.buildActivity(MyLauncherActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull("waits a second first", shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(loading.isFinishing());
        return TestSupport.startNext();
    }

    @Test
    public void withoutSavedPhoneOpensLogin() {
        assertTrue(launchAfterASecond() instanceof LoginActivity);
    }

    @Test
    public void withSavedPhoneOpensMainWithFourTabs() {
        Preferences preferences = new Preferences(RuntimeEnvironment.getApplication());
        // Saving both values before the launcher runs is what makes it choose the main screen over
        // login.
        preferences.setPreferenceStringValue("my_phone", "13800000001");
        preferences.setPreferenceStringValue("my_password", "123456");

        Activity main = launchAfterASecond();

        assertTrue(main instanceof MainActivity);
        TabHost tabHost = (TabHost) main.findViewById(android.R.id.tabhost);
        assertEquals("拨打", tabHost.getCurrentTabTag());
        // Each pair is a tab-bar text id and a view that only that tab's screen contains; dial is
        // last, so the loop leaves the starting tab and comes back to it.
        String[][] tabs = {{"tv_contact", "lv_contact"}, {"tv_recharge", "gv_product_list"}, {"tv_more", "rlyt_account"}, {"tv_dial", "lv_calllog"}};
        for (String[] tab : tabs) {
            TestSupport.find(main, tab[0]).performClick();
            assertNotNull(tab[0] + " shows its screen", TestSupport.find(main, tab[1]));
        }
    }

    @Test
    public void loadsThePhonesContactsLeavingOutShortNumbers() throws Exception {
        // The first number carries a +86 prefix, spaces and dashes and must come back as
        // 13812345678; the five-digit 10086 must be dropped, leaving exactly one contact.
        String[][] contacts = {{"张三", "+86 138-1234-5678"}, {"客服", "10086"}};
        for (String[] contact : contacts) {
            ContentValues values = new ContentValues();
            values.put(Phone.DISPLAY_NAME, contact[0]);
            values.put(Phone.NUMBER, contact[1]);
            RuntimeEnvironment.getApplication().getContentResolver().insert(Phone.CONTENT_URI, values);
        }

        TestSupport.launch();

        // The list reference is read once, so the app has to fill this same list instance from its
        // background load; waitFor idles the main looper until it is non-empty or 10 s pass.
        final List<ContactInfo> loaded = MyApplication.getInstance().mContactInfoList;
        TestSupport.waitFor(() -> !loaded.isEmpty());
        assertEquals(1, loaded.size());
        assertEquals("张三", loaded.get(0).getName());
        assertEquals("13812345678", loaded.get(0).getPhone1());
    }
}
