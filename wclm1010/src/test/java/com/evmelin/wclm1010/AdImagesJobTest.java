/*
 * Checks the ad jobs end to end against the server that TestSupport runs. GetImageService saves
 * the call-wait ad list and downloads its images, and the calling screen shows one of them; with
 * the server stopped it saves nothing. The dial pad shows text and picture ads. ImageDownLoader
 * answers from memory, from its file or from the network. The main screen deletes old cached
 * files. Saved files are read back from the image directory through FileUtils and
 * ImageDownLoader's file naming.
 */
package com.evmelin.wclm1010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.evmelin.wclm1010.service.GetImageService;
import com.evmelin.wclm1010.tools.Common;
import com.evmelin.wclm1010.tools.FileUtils;
import com.evmelin.wclm1010.tools.ImageDownLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** GetImageService fetches the call-wait ads and images into the image folder, old files go; also the dial pad's ads. */
public class AdImagesJobTest extends TestSupport {

    /** Runs the GetImageService that the main screen started. */
    private static GetImageService runImageService() {
        // Takes the next started-service intent from the queue, so it must run after
        // launchLoggedIn has started the main screen. startCommand(0, 1) passes flags 0 and start
        // id 1.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GetImageService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(GetImageService.class, started).create().startCommand(0, 1).get();
    }

    private static String saved(String fileName) {
        return new FileUtils().readTxt(Common.getDialImageDirPath(), fileName);
    }

    private static File cached(String url) {
        return new File(Common.getDialImageDirPath(), ImageDownLoader.getImageFileName(url));
    }

    @Test
    public void savesCallWaitAdsAndImagesThatTheCallingScreenShows() throws Exception {
        MainActivity main = TestSupport.launchLoggedIn("13800000001", "123456");
        runImageService();
        String[] images = {server.url() + "/img/callwait1.png", server.url() + "/img/callwait2.png"};
        // Both image files must exist, under the names getImageFileName gives their URLs, before
        // the saved list is checked.
        TestSupport.waitFor(() -> cached(images[0]).isFile() && cached(images[1]).isFile());
        assertTrue(saved(Common.mCallWaitTxtFileName).contains("callwait2.png"));

        for (char digit : "13800138000".toCharArray()) {
            TestSupport.find(main, "iv_dial_" + digit).performClick();
        }
        // Dialing and then pressing the first call button on the choice screen opens the calling
        // screen, which shows a call-wait ad.
        TestSupport.find(main, "bt_dial").performClick();
        Activity select = TestSupport.startNext();
        TestSupport.find(select, "bt_call_1").performClick();
        Activity calling = TestSupport.startNext();
        Bitmap shown = ((BitmapDrawable) TestSupport.find(calling, "iv_call_img").getBackground()).getBitmap();
        ImageDownLoader loader = new ImageDownLoader(calling);
        String dir = Common.getDialImageDirPath();
        // The comparison is by identity: a new loader must hand back the very Bitmap object that
        // the calling screen set as its background for one of the two ads.
        assertTrue("a call-wait ad", shown == loader.downloadImage(dir, images[0], null) || shown == loader.downloadImage(dir, images[1], null));
    }

    @Test
    public void withoutServerTheServiceStopsAndSavesNothing() throws Exception {
        // With the server down the POST fails, so the error listener's stopSelf path runs and no
        // ad file is written.
        server.stop();
        TestSupport.launchLoggedIn("13800000001", "123456");
        GetImageService service = runImageService();
        TestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertNull(saved(Common.mCallWaitTxtFileName));
    }

    @Test
    public void dialPadShowsTextAndPictureAdsFromServerAndSavesThePictureAds() throws Exception {
        MainActivity main = TestSupport.launchLoggedIn("13800000001", "123456");
        TextView marquee = (TextView) TestSupport.find(main, "tv_ads_marquee");
        ViewPager ads = (ViewPager) TestSupport.find(main, "ads_dial_vp");
        TestSupport.waitFor(() -> marquee.getText().length() > 0 && ads.getAdapter() != null);
        assertEquals("每日签到送话费，充值送更多！邀请好友注册，双方都有奖励。", marquee.getText().toString());
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertTrue(saved(Common.mTxtFileName).contains("dial_ad2.png"));
    }

    @Test
    public void imageDownLoaderAnswersFromItsCachesOrDownloads() throws Exception {
        String dir = Common.getDialImageDirPath();
        ImageDownLoader loader = new ImageDownLoader(RuntimeEnvironment.getApplication());
        String url = server.url() + "/img/product1.png";
        Bitmap[] loaded = new Bitmap[1];
        // Nothing is cached yet, so the call returns null and the bitmap arrives later through the
        // listener.
        assertNull(loader.downloadImage(dir, url, (bitmap, from) -> loaded[0] = bitmap));
        TestSupport.waitFor(() -> loaded[0] != null);
        assertTrue(cached(url).isFile());
        assertSame("from memory", loaded[0], loader.downloadImage(dir, url, null));

        String offline = "http://127.0.0.1:1/img/saved.png";
        // Copying the cached file under the name of a URL that is not served shows that the file
        // cache alone can answer.
        Files.copy(cached(url).toPath(), cached(offline).toPath());
        assertNotNull("from its file", loader.downloadImage(dir, offline, null));
    }

    @Test
    public void mainScreenDeletesOnlyOldCachedFiles() throws Exception {
        FileUtils files = new FileUtils();
        String dir = Common.getDialImageDirPath();
        assertNull("a missing file reads as null", files.readTxt(dir, "old.txt"));
        files.saveTxtFile(dir, "old.txt", "old");
        files.saveTxtFile(dir, "recent.txt", "recent");
        // One day is 86,400,000 ms. Files aged 8 days must go and files aged 6 days must stay,
        // which places the main screen's cut-off between the two.
        long day = 24L * 60 * 60 * 1000;
        new File(dir, "old.txt").setLastModified(System.currentTimeMillis() - 8 * day);
        new File(dir, "recent.txt").setLastModified(System.currentTimeMillis() - 6 * day);

        TestSupport.launchLoggedIn("13800000001", "123456");
        TestSupport.waitFor(() -> !new File(dir, "old.txt").exists());
        assertTrue(new File(dir, "recent.txt").exists());
    }
}
