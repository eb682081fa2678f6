/*
 * Tests for the contacts tab. setUp puts six contacts with sort keys into the contacts provider,
 * logs in, opens the tab and waits for the list. names reads the adapter's items in order, search
 * sets the search field's text, and tap clicks a row and returns its view after layout. The tests
 * check order and letter headers, the A–Z index strip, search by name, number or initials, the
 * call choice a found contact opens, and the per-row call button that shows on one row at a time.
 */
package com.evmelin.szdh1004;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evmelin.szdh1004.UI.activity.SelectCallActivity;
import com.evmelin.szdh1004.mode.ContactInfo;
import com.evmelin.szdh1004.tools.Common;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The contacts tab lists the phone's contacts under letter headers; search, A-Z index, a row's call button. */
public class ContactsJobTest extends TestSupport {

    private MainActivity main;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        // Name, number as the phone stores it (spaces and +86 included), and sort key. The sort
        // key is what the expected order follows: 8号店 under "#", then Alice, LI, LIU, ZHANG.
        contact("张三", "138 0000 0001", "ZHANG 张 SAN 三");
        contact("李四", "+86 13800000002", "LI 李 SI 四");
        contact("刘备", "13800000003", "LIU 刘 BEI 备");
        contact("Alice", "13800000004", "Alice");
        contact("8号店", "13800000005", "8号店");
        // 10086 has only five digits; the list is expected to leave this contact out, giving 5
        // rows from 6 contacts.
        contact("王短号", "10086", "WANG 王 DUAN 短 HAO 号");
        main = TestSupport.launchLoggedIn("13900000000", "123456");
        TestSupport.find(main, "tv_contact").performClick();
        list = (ListView) TestSupport.find(main, "lv_contact");
        // The list fills asynchronously, so the test waits for an adapter and at least one
        // laid-out row.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
    }

    private static void contact(String name, String number, String sortKey) {
        ContentValues values = new ContentValues();
        values.put("display_name", name);
        values.put("data1", number);
        values.put("sort_key", sortKey);
        // The raw column names display_name, data1 and sort_key are written straight into the
        // phone data table.
        RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
    }

    /** The names the list shows, in order. */
    private String names() {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.append(((ContactInfo) list.getAdapter().getItem(i)).getName()).append(' ');
        }
        return out.toString().trim();
    }

    /** Taps the row at the position, then lets the list lay out again; returns the row's view as the list shows it. */
    private View tap(int position) {
        // getView builds a fresh row only as the clicked view. The looper then runs so the
        // adapter's change is laid out, and row returns the view the list now shows.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return row(position);
    }

    private View row(int position) {
        // Children are indexed from the first visible row: with position 3 and first visible 1,
        // this is child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private void search(String text) {
        ((EditText) TestSupport.find(main, "et_search")).setText(text);
        // The filter runs from the text change on the main looper, so it is idled before the list
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void contactsJob() {
        assertEquals("联系人", ((TextView) TestSupport.find(main, "tv_title")).getText().toString());
        assertEquals("8号店 Alice 李四 刘备 张三", names());
        TestSupport.find(main, "iv_title_right").performClick(); // add contact: the phone's own screen
        // The add-contact button hands over to the system with ACTION_INSERT instead of a screen
        // of the app.
        assertEquals(Intent.ACTION_INSERT, shadowOf(main).getNextStartedActivity().getAction());
        // Position 1 is Alice in the unfiltered order.
        View alice = tap(1);
        assertEquals("Alice", ((TextView) alice.findViewById(R.id.tv_contact_name)).getText().toString());
        View call = alice.findViewById(R.id.bt_call_item);
        assertEquals(View.VISIBLE, call.getVisibility());
        call.performClick();
        Activity select = TestSupport.startNext();
        assertTrue(select instanceof SelectCallActivity);
        assertEquals("Alice", ((TextView) TestSupport.find(select, "tv_diaplay_name")).getText().toString());
        // Tapping the row's call button leaves the number in Common.mCallPhone for the call choice
        // screen.
        assertEquals("13800000004", Common.mCallPhone);
    }

    @Test
    public void contactWithShortNumberIsLeftOut() {
        assertEquals(5, list.getAdapter().getCount());
        search("王短号");
        assertEquals("", names());
        search("10086");
        assertEquals("", names());
    }

    @Test
    public void letterHeadersAtFirstContactOfEachLetterAndIndexJumpsThere() {
        // Expected header per position: 8号店 gets "#", Alice "A", 李四 "L", 刘备 shares "L" with the
        // row above so its header is hidden, and 张三 gets "Z".
        String[] headers = {"#", "A", "L", null, "Z"};
        for (int i = 0; i < headers.length; i++) {
            TextView letter = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_letter);
            assertEquals(headers[i] == null ? View.GONE : View.VISIBLE, letter.getVisibility());
            if (headers[i] != null) {
                assertEquals(headers[i], letter.getText().toString());
            }
        }
        // Each pair is a letter and the list position expected to be selected. B has no contact,
        // so the selection stays at 2, where L put it.
        String[][] touches = {{"Z", "4"}, {"#", "0"}, {"L", "2"}, {"B", "2"}}; // B: no contact, the list stays
        View alpha = TestSupport.find(main, "alpha");
        for (String[] touch : touches) {
            // The strip is cut into 27 equal slots, "#" then A to Z, and the touch lands mid-slot:
            // for Z, index 26 gives y = 26.5 × height / 27.
            float y = ("#ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(touch[0]) + 0.5f) * alpha.getHeight() / 27;
            long now = SystemClock.uptimeMillis();
            alpha.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(touch[0], Integer.parseInt(touch[1]), list.getSelectedItemPosition());
        }
    }

    @Test
    public void searchByNameNumberOrPinyinInitialsAndClear() {
        View clear = TestSupport.find(main, "bt_search_del");
        assertEquals(View.GONE, clear.getVisibility());
        // Each pair is a query and the names expected, in list order: a character of a name,
        // digits inside a number, pinyin initials (lb for LIU BEI), a single letter, and the start
        // of a Latin name.
        String[][] searches = {{"张", "张三"}, {"0002", "李四"}, {"lb", "刘备"}, {"L", "Alice 李四 刘备"}, {"ali", "Alice"}};
        for (String[] s : searches) {
            search(s[0]);
            assertEquals(s[0], s[1], names());
        }
        assertEquals(View.VISIBLE, clear.getVisibility());
        // While a search is shown, letter headers are hidden, even on the first row.
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.tv_letter).getVisibility());
        clear.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", ((EditText) TestSupport.find(main, "et_search")).getText().toString());
        assertEquals(View.GONE, clear.getVisibility());
        // Clearing restores the full list in its sorted order.
        assertEquals("8号店 Alice 李四 刘备 张三", names());
    }

    @Test
    public void tapOnFoundContactOpensCallChoice() {
        // "zs" are ZHANG SAN's initials. The number handed on is 13800000001, the stored "138 0000
        // 0001" without its spaces.
        search("zs");
        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity select = TestSupport.startNext();
        assertTrue(select instanceof SelectCallActivity);
        assertEquals("张三", Common.mCallName);
        assertEquals("13800000001", Common.mCallPhone);
    }

    @Test
    public void callButtonShowsOnTapAndHidesOnTapOfAnotherRow() {
        assertEquals(View.VISIBLE, tap(0).findViewById(R.id.bt_call_item).getVisibility());
        assertEquals(View.VISIBLE, tap(2).findViewById(R.id.bt_call_item).getVisibility());
        // Tapping row 2 hid the call button that the tap on row 0 had shown.
        assertEquals(View.GONE, row(0).findViewById(R.id.bt_call_item).getVisibility());
        // A second tap on the same row hides its button again.
        assertEquals(View.GONE, tap(2).findViewById(R.id.bt_call_item).getVisibility());
    }
}
