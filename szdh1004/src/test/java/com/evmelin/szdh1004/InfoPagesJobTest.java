/*
 * Opens the "more" tab and walks into the about, system and cooperation pages, plus the three
 * explanation pages linked from two of them. open taps a row, takes the started activity and
 * checks its exact class. content then waits until "tv_content" is filled by the server's answer.
 * One test also counts Volley NetworkDispatcher threads before and after, to show the pages reuse
 * the app's existing request queue. Another stops the server and checks that the wait dialog
 * closes and the text stays empty.
 */
package com.evmelin.szdh1004;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.TextView;

import com.evmelin.szdh1004.UI.activity.AbountActivity;
import com.evmelin.szdh1004.UI.activity.CooperationActivity;
import com.evmelin.szdh1004.UI.activity.ExplainDetailActivity;
import com.evmelin.szdh1004.UI.activity.SystemActivity;

import com.android.volley.NetworkDispatcher;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The information pages under "more" each show their own text from the server, with links to notes and help. */
public class InfoPagesJobTest extends TestSupport {

    private static MainActivity openMore() {
        MainActivity main = TestSupport.launchLoggedIn("13800000001", "123456");
        TestSupport.find(main, "tv_more").performClick();
        return main;
    }

    private static Activity open(Activity from, String idName, Class<?> expected) {
        TestSupport.find(from, idName).performClick();
        Activity next = TestSupport.startNext();
        // Compares classes with equals, so a subclass of the expected activity would fail.
        assertEquals(expected, next.getClass());
        return next;
    }

    private static String text(Activity page, String idName) {
        return ((TextView) TestSupport.find(page, idName)).getText().toString();
    }

    /** The page's text, once the server's answer has arrived. */
    private static String content(Activity page) throws Exception {
        // Polls until the text is non-empty, so the value returned is the server's answer and not
        // the layout's initial empty text.
        TestSupport.waitFor(() -> !text(page, "tv_content").isEmpty());
        return text(page, "tv_content");
    }

    /** Volley's network threads alive in this process. */
    private static long networkThreads() {
        // Thread.getAllStackTraces covers live threads only, so a dispatcher that has been stopped
        // no longer counts.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void eachPageShowsItsOwnText() throws Exception {
        MainActivity main = openMore();
        // Counted once the main screen is up; a page that built its own request queue would start
        // new dispatcher threads and make the final count differ.
        long threads = networkThreads();
        assertTrue(content(open(main, "rlyt_about", AbountActivity.class)).startsWith("本软件是一款网络回拨电话"));
        assertTrue(content(open(main, "rlyt_system", SystemActivity.class)).startsWith("系统公告"));
        assertTrue(content(open(main, "rlyt_cooperation", CooperationActivity.class)).startsWith("诚招各地代理商"));
        assertEquals("the pages' requests go through the app's queue", threads, networkThreads());
    }

    @Test
    public void withoutServerThePageClosesItsWaitDialogAndStaysEmpty() throws Exception {
        server.stop();
        Activity about = open(openMore(), "rlyt_about", AbountActivity.class);
        // Taken right after the page starts, so the latest dialog is the one shown while its
        // request is pending.
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof ProgressDialog);

        TestSupport.waitFor(() -> !wait.isShowing());
        // After the failed request the field keeps its empty starting text.
        assertEquals("", text(about, "tv_content"));
    }

    @Test
    public void systemAndCooperationPagesLinkToRechargeNotesTariffNotesAndHelp() throws Exception {
        MainActivity main = openMore();
        // Each row gives the id tapped, the expected title and the expected start of the text.
        String[][] links = {{"rlyt_chongzi", "充值说明", "充值说明："}, {"rlyt_zifei", "资费说明", "资费说明："},
                {"rlyt_help", "帮助中心", "使用帮助："}};
        // Both the system and the cooperation page must offer the same three rows.
        for (String[] from : new String[][] {{"rlyt_system", "系统通知"}, {"rlyt_cooperation", "合作加盟"}}) {
            TestSupport.find(main, from[0]).performClick();
            Activity page = TestSupport.startNext();
            assertEquals(from[1], text(page, "tv_title"));
            for (String[] link : links) {
                // Each detail page is opened from the parent page, which stays behind it, so the
                // next row can still be found.
                Activity detail = open(page, link[0], ExplainDetailActivity.class);
                assertEquals(link[1], text(detail, "tv_title"));
                assertTrue(content(detail).startsWith(link[2]));
            }
        }
    }
}
