/*
 * Checks the discover tab. Opening it makes the app fetch ads and products from the test server,
 * fill a ViewPager and a GridView, and write both lists to text files under
 * Common.getDialImageDirPath(). Tapping a product or the ad on screen opens OpenUrlActivity on
 * that item's page. Both tests share openDiscover, which waits for the two adapters and four
 * products, so the second test passes only if the saved files still fill the views after the
 * server is stopped.
 */
package com.evmelin.wclm1010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.evmelin.wclm1010.UI.activity.OpenUrlActivity;
import com.evmelin.wclm1010.tools.Common;
import com.evmelin.wclm1010.tools.FileUtils;

import org.junit.Test;

/** The discover tab's sliding ads and product grid from the server, cached on file; a tap opens the linked page. */
public class DiscoverJobTest extends TestSupport {

    /** Launches the app, taps the discover tab and waits until it shows the 3 ads and 4 products. */
    private MainActivity openDiscover() throws Exception {
        MainActivity main = TestSupport.launchLoggedIn("13800000001", "123456");
        // Tapping tv_recharge brings up the discover views looked up next.
        TestSupport.find(main, "tv_recharge").performClick();
        ViewPager ads = (ViewPager) TestSupport.find(main, "ads_commend_vp");
        GridView products = (GridView) TestSupport.find(main, "gv_product_list");
        // The adapters are filled after the server's answer arrives, so both are polled; four
        // products is what the test server sends.
        TestSupport.waitFor(() -> ads.getAdapter() != null && products.getAdapter() != null
                && products.getAdapter().getCount() == 4);
        return main;
    }

    private static String saved(String fileName) {
        // Reads one cached text file by name from the app's image directory, so the test can check
        // what was written there.
        return new FileUtils().readTxt(Common.getDialImageDirPath(), fileName);
    }

    @Test
    public void showsAdsAndProductsFromServerAndTapOpensProductPage() throws Exception {
        MainActivity main = openDiscover();
        assertTrue(saved(Common.mCommendTxtFileName).contains("recommend3.png"));
        assertTrue(saved(Common.mProductTxtFileName).contains("product4.png"));

        GridView products = (GridView) TestSupport.find(main, "gv_product_list");
        // Position 1 is the second product, whose page on the test server is /page/product2.
        products.performItemClick(products.getChildAt(1), 1, 1);
        Activity page = TestSupport.startNext();
        assertEquals("100元充值卡", ((TextView) TestSupport.find(page, "tv_title")).getText().toString());
        assertEquals(server.url() + "/page/product2", loadedUrl(page));

        ViewPager ads = (ViewPager) TestSupport.find(main, "ads_commend_vp");
        // Child order need not match page order, so the shown ad is found by its left edge, page n
        // sitting at n times the pager width; with three ads, item 4 gives 4 % 3 + 1 = recommend2.
        int shown = ads.getCurrentItem();
        for (int i = 0; i < ads.getChildCount(); i++) {
            if (ads.getChildAt(i).getLeft() == shown * ads.getWidth()) {
                ads.getChildAt(i).performClick();
            }
        }
        assertEquals("the ad shown", server.url() + "/page/recommend" + (shown % 3 + 1), loadedUrl(TestSupport.startNext()));
    }

    private static String loadedUrl(Activity page) {
        // Fails unless the page is OpenUrlActivity before its WebView's last loaded URL is read.
        assertTrue(page instanceof OpenUrlActivity);
        return shadowOf((WebView) TestSupport.find(page, "wv_content")).getLastLoadedUrl();
    }

    @Test
    public void withoutServerShowsWhatWasSavedLast() throws Exception {
        openDiscover();
        // After the first visit only the files written then are left, and the second openDiscover
        // still needs four products from them.
        server.stop();

        openDiscover();
    }
}
