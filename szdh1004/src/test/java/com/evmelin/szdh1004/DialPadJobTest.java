/*
 * Tests for the dial tab: digit keys, delete and clear, the call bar, the call log grouped by
 * number, contact search from the keys, and the dial settings screen. launchMain logs in and takes
 * the activity that the day's first launch starts, so the next startNext sees only what a test
 * opens. insert writes provider rows from alternating column and value pairs. rows renders the
 * list as text, whichever of its two adapters it holds, and icon tells which drawable a log row's
 * type icon came from.
 */
package com.evmelin.szdh1004;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.evmelin.szdh1004.UI.activity.DialSetActivity;
import com.evmelin.szdh1004.UI.activity.SelectCallActivity;
import com.evmelin.szdh1004.adapter.CallLogAdapter;
import com.evmelin.szdh1004.tools.Common;
import com.evmelin.szdh1004.tools.Preferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.Duration;

/** The dial pad and the call log on the dial tab, and its settings. */
public class DialPadJobTest extends TestSupport {

    private MainActivity main;

    /** The app logged in as 13900000000, past the sign-in bonus screen of the day's first launch. */
    static MainActivity launchMain() throws Exception {
        MainActivity main = TestSupport.launchLoggedIn("13900000000", "123456");
        // getNextStartedActivity removes the intent it returns, so the sign-in bonus screen is
        // taken off the queue here rather than caught by a later startNext.
        TestSupport.waitFor(() -> shadowOf(main.getApplication()).getNextStartedActivity() != null);
        return main;
    }

    /** A row the phone holds: columns and values in turn. */
    static void insert(Uri uri, Object... columns) {
        ContentValues values = new ContentValues();
        // Even indexes are column names and the following odd indexes their values, each stored as
        // its string form. An odd count fails at columns[i + 1].
        for (int i = 0; i < columns.length; i += 2) {
            values.put((String) columns[i], String.valueOf(columns[i + 1]));
        }
        RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values);
    }

    static void type(MainActivity main, String digits) {
        for (char digit : digits.toCharArray()) {
            // Each digit maps to the key with id iv_dial_<digit>; a character with no such key
            // fails to find a view.
            TestSupport.find(main, "iv_dial_" + digit).performClick();
        }
    }

    private View view(String id) {
        return TestSupport.find(main, id);
    }

    private String number() {
        return ((TextView) view("et_call_num")).getText().toString();
    }

    private void launchWithCalls() throws Exception {
        // Two calls to 13900000002, the newest (date 3000) outgoing, and one older missed call to
        // 13900000003.
        insert(Calls.CONTENT_URI, "number", "13900000002", "type", Calls.OUTGOING_TYPE, "date", 3000);
        insert(Calls.CONTENT_URI, "number", "13900000002", "type", Calls.INCOMING_TYPE, "date", 2000);
        insert(Calls.CONTENT_URI, "number", "13900000003", "type", Calls.MISSED_TYPE, "date", 1000);
        main = launchMain();
        // The call log loads asynchronously; the wait ends once the list holds the call log
        // adapter.
        TestSupport.waitFor(() -> list().getAdapter() instanceof CallLogAdapter);
    }

    private ListView list() {
        return (ListView) view("lv_calllog");
    }

    private View row(int i) {
        // Builds a new row view each time from the adapter, so the result does not depend on which
        // rows the list has laid out.
        return list().getAdapter().getView(i, null, list());
    }

    /** What the list shows: call log rows as "name(count)", contact rows as "name number". */
    private String rows() {
        // The same list holds call log rows when no digits are typed and matching contacts
        // otherwise, with different ids for name and detail.
        boolean log = list().getAdapter() instanceof CallLogAdapter;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            TextView name = row(i).findViewById(log ? R.id.tv_call_name : R.id.tv_contact_name);
            TextView more = row(i).findViewById(log ? R.id.tv_call_count : R.id.tv_contact_phone);
            // Worked example: a number called twice with no contact shows as "13900000002(2)", and
            // one called once as just the number, as the expected strings show.
            out.append(i == 0 ? "" : ", ").append(name.getText()).append(log ? "" : " ").append(more.getText());
        }
        return out.toString();
    }

    private int icon(int i) {
        // The resource id the icon was built from tells which call type was drawn.
        return shadowOf(((ImageView) row(i).findViewById(R.id.iv_call_type)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void typedNumberIsCalledFromTheCallBar() throws Exception {
        launchWithCalls();
        type(main, "13800138000");
        view("bt_dial").performClick();

        SelectCallActivity select = (SelectCallActivity) TestSupport.startNext();
        assertEquals("13800138000", ((TextView) TestSupport.find(select, "tv_diaplay_name")).getText().toString());
        // After dialing, the typed number is cleared and the list is back to the call log.
        assertEquals("", number());
        assertEquals("13900000002(2), 13900000003", rows());
    }

    @Test
    public void wrongDigitIsDeletedAndLongPressClearsAll() throws Exception {
        launchWithCalls();
        // Delete on an empty field is expected to do nothing, so the typing below starts clean.
        view("iv_dial_del").performClick();
        type(main, "1399");
        view("iv_dial_del").performClick();
        assertEquals("139", number());
        // No contacts exist in this test, so a typed number shows an empty list instead of the
        // log.
        assertEquals("no contact has it", "", rows());

        view("iv_dial_del").performLongClick();
        assertEquals("", number());
        // The dial button's parent is the call bar, hidden once the field is empty.
        assertEquals("call bar hidden", View.GONE, ((View) view("bt_dial").getParent()).getVisibility());
        assertEquals("13900000002(2), 13900000003", rows());
    }

    @Test
    public void callLogIsGroupedByNumberWithCountAndTypeAndDeletedByNumber() throws Exception {
        // An older incoming call makes 13900000003's group count 2. Its icon still follows the
        // missed call at 1000, the newer one.
        insert(Calls.CONTENT_URI, "number", "13900000003", "type", Calls.INCOMING_TYPE, "date", 500);
        launchWithCalls();
        assertEquals("13900000002(2), 13900000003(2)", rows());
        assertEquals("newest call's type", R.drawable.ic_call_out, icon(0));
        assertEquals(R.drawable.ic_call_mis, icon(1));
        insert(Calls.CONTENT_URI, "number", "13900000004", "type", Calls.INCOMING_TYPE, "date", 4000);
        // A call added after launch reaches the list without reopening it, so the test waits for
        // the third group.
        TestSupport.waitFor(() -> list().getAdapter().getCount() == 3);
        // The new call at 4000 is now the newest, so an incoming icon heads the list.
        assertEquals(R.drawable.ic_call_in, icon(0));

        View row = row(1);
        row.findViewById(R.id.iv_call).performClick();
        row.findViewById(R.id.tv_del_item).performClick();
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        TestSupport.waitFor(() -> list().getAdapter().getCount() == 2);
        // Deleting row 1 removes both calls of 13900000002, leaving the new number first and
        // 13900000003 with its count.
        assertEquals("13900000004, 13900000003(2)", rows());
    }

    @Test
    public void searchesContactsByNumberAndPinyinInitials() throws Exception {
        insert(Phone.CONTENT_URI, "display_name", "张三", "data1", "+86 139-0000-0002");
        insert(Phone.CONTENT_URI, "display_name", "Tom Lee", "data1", "138 0013 8001");
        insert(Phone.CONTENT_URI, "display_name", "赵四", "data1", "13900000004");
        main = launchMain();
        // Contacts load into the application's list asynchronously, so the test waits until all
        // three are there.
        TestSupport.waitFor(() -> MyApplication.getInstance().mContactInfoList.size() == 3);

        type(main, "97");
        // On a phone pad, 9 holds w–z and 7 holds p–s, so ZHANG SAN and ZHAO SI both match z then
        // s.
        assertEquals("z-s on 9-7", "张三 13900000002, 赵四 13900000004", rows());
        type(main, "7");
        // A third key finds no contact, since neither name has a third syllable.
        assertEquals("more keys than syllables", "", rows());
        view("iv_dial_del").performLongClick();
        // 8 holds t and 5 holds l, matching Tom Lee's initials.
        type(main, "85");
        assertEquals("Tom Lee 13800138001", rows());
        view("iv_dial_del").performLongClick();
        type(main, "13900");
        // "+86 139-0000-0002" is matched and shown as 13900000002.
        assertEquals("+86, spaces and dashes dropped", "张三 13900000002, 赵四 13900000004", rows());
        type(main, "000002");
        assertEquals("张三 13900000002", rows());
    }

    @Test
    public void callBarHidesThePadOrOpensContacts() throws Exception {
        main = launchMain();
        type(main, "1");
        view("bt_dial_gone").performClick();
        // One second of looper time lets the pad's hiding finish before its visibility is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, view("dialpad").getVisibility());

        view("tv_dial").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, view("dialpad").getVisibility());
        view("bt_dial_contact").performClick();
        // Tab 1 is the contacts tab.
        assertEquals(1, ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTab());
        assertNotNull(view("lv_contact"));
    }

    private DialSetActivity settings(String... ticks) {
        // Opens the settings screen and taps each given checkbox in turn, so a box listed twice
        // ends unticked.
        view("iv_dial_set").performClick();
        DialSetActivity settings = (DialSetActivity) TestSupport.startNext();
        for (String id : ticks) {
            TestSupport.find(settings, id).performClick();
        }
        return settings;
    }

    @Test
    public void dialSettingsAreSavedAndFollowedByTheKeys() throws Exception {
        main = launchMain();
        Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
        type(main, "5");
        // With defaults, a key neither vibrates nor plays a tone.
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(0, ShadowToneGenerator.getPlayedTones().size());

        String[] boxes = {"cb_key_tone", "cb_key_vibrate", "cb_wait_ring", "cb_auto_ring"};
        // Leaving by the title's back button is what the saved values are checked after.
        TestSupport.find(settings(boxes), "iv_title_left").performClick();
        for (String key : new String[]{"dial_key_tone", "dial_key_vibrate", "call_wait_ring", "auto_ring"}) {
            assertTrue(key, new Preferences(main).getPreferenceBooleanValue(key));
        }
        // Ticking auto_ring also switches the static Common.mIsAutoAnswer on.
        assertTrue(Common.mIsAutoAnswer);
        type(main, "5");
        // A key press vibrates for 120 ms once key vibration is on.
        assertEquals(120, shadowOf(vibrator).getMilliseconds());
        // Key 5 plays its DTMF tone.
        assertEquals(ToneGenerator.TONE_DTMF_5, ShadowToneGenerator.getPlayedTones().get(0).type());
        DialSetActivity again = settings();
        for (String box : boxes) {
            assertTrue(box, ((CheckBox) TestSupport.find(again, box)).isChecked());
        }
    }

    @Test
    public void dialSettingTickedByMistakeIsSavedOffAgain() throws Exception {
        main = launchMain();
        // Ticked and unticked again, so both the saved value and the static flag must end off.
        settings("cb_auto_ring", "cb_auto_ring");
        assertFalse(new Preferences(main).getPreferenceBooleanValue("auto_ring"));
        assertFalse(Common.mIsAutoAnswer);
    }
}
