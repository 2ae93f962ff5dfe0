package jp.obdeTia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

import jp.tjkapp.adfurikunsdk.AdfurikunLayout;

@RunWith(RobolectricTestRunner.class)
public class AdServerTest extends AdTestSupport {
    private void serveImage(String name) throws Exception {
        ImageIO.write(new BufferedImage(32, 5, BufferedImage.TYPE_INT_RGB), "png", new File(data, "adBannerImage/" + name));
    }

    private AdController startWithEntry(AdEntry entry) {
        AdSettings s = settings();
        s.admobAppId = "app";
        s.admobAdUnit = "unit";
        AdHost host = host(s, 0);
        host.adList.add(entry);
        AdController c = (AdController) host.controller;
        c.onOpEndAdStart();
        c.addBanner(0, 1, 1, 50, true);
        return c;
    }

    /**
     * Calls update() on each poll so the controller can replace the banner's view; if the class
     * never shows, the test fails through waitFor's 10 s timeout.
     */
    private static View waitForView(AdController c, Class<?> type) throws InterruptedException {
        waitFor(() -> {
            c.update();
            return type.isInstance(c.banners.get(0).adView);
        });
        return c.banners.get(0).adView;
    }

    @Test
    public void serverWeightsReplaceTheDefaults() throws Exception {
        Files.write(new File(data, "TestApp").toPath(), "used~1~adMob~0~adfuri~50".getBytes());
        AdSettings s = settings();
        s.adfuriAppIds = new String[]{"a", "b", "c", "d"};
        AdController c = (AdController) host(s, 1).controller;
        assertEquals(50, c.getWeight("adMob"));
        c.onOpEndAdStart();
        waitFor(() -> !c.loadingAdData);
        // The served line replaces the default of 50: adMob drops to 0 and adfuri gets 50, so
        // banner 0 must become an AdfurikunLayout.
        assertEquals(0, c.getWeight("adMob"));
        assertEquals(50, c.getWeight("adfuri"));
        c.addBanner(0, 1, 1, 50, true);
        waitForView(c, AdfurikunLayout.class);
    }

    @Test
    public void missingWeightsKeepTheDefaultsAndRetryOnce() throws Exception {
        AdController c = (AdController) host(settings(), 1).controller;
        c.onOpEndAdStart();
        waitFor(() -> !c.loadingAdData);
        assertEquals(50, c.getWeight("adMob"));
        // With no TestApp file the load gets a 404, so the defaults stay and one retry is counted.
        assertEquals(1, c.loadRetries);
        // Advancing the paused main looper by 100 s runs the scheduled retry; after that retry
        // fails too, the counter reaches -1 and loading stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        assertEquals(0, c.loadRetries);
        waitFor(() -> !c.loadingAdData);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        assertEquals(-1, c.loadRetries);
        assertFalse(c.loadingAdData);
        assertEquals(50, c.getWeight("adMob"));
    }

    @Test
    public void ownAdShowsItsImageOpensItsLinkThenTurnsToTheNetwork() throws Exception {
        AdSettings.debug = true;
        // The test expects this name for an entry without a version; the cached test serves
        // app150_v1_e.png for version v1.
        serveImage("app150__e.png");
        AdController c = startWithEntry(new AdEntry("app1", "jp.app1").setImage(50, "png", -1, null));
        AdImageView own = (AdImageView) waitForView(c, AdImageView.class);
        assertNotNull(own.getDrawable());
        own.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=jp.app1", opened.getDataString());
        waitForView(c, AdView.class);
    }

    @Test
    public void cachedImageIsReadWithoutTheServer() throws Exception {
        serveImage("app150_v1_e.png");
        AdEntry entry = new AdEntry("app1", "jp.app1").setImage(50, "png", 3, "v1");
        waitForView(startWithEntry(entry), AdImageView.class);
        assertTrue(new File(activity.getFilesDir(), "app150_v1_png_3").isFile());

        // With the server stopped, a new controller can only show the own ad from the file stored
        // above.
        server.stop();
        waitForView(startWithEntry(entry), AdImageView.class);
    }

    @Test
    public void brokenImageIsReportedAndTheBannerFallsBackToTheNetwork() throws Exception {
        AdController c = startWithEntry(new AdEntry("app2", "jp.app2").setImage(50, "png", 3, null));
        waitForView(c, AdView.class);
        File reports = new File(data, "reports.txt");
        waitFor(reports::isFile);
        List<String> lines = Files.readAllLines(reports.toPath());
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).contains("bName=app250_"));
        assertTrue(lines.get(0).contains("eStat=1"));
    }
}
