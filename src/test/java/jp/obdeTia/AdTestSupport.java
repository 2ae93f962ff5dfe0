package jp.obdeTia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.function.BooleanSupplier;

import adserver.AdServerStandIn;

/**
 * What the tests share: an Activity with a root layout, the game's side, a server stand-in on a
 * temporary folder, and waiting for work on other threads.
 */
public abstract class AdTestSupport {
    /**
     * The rule deletes the temporary folder after each test, so served files and reports never
     * carry over.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    public Activity activity;
    public FrameLayout root;
    public RecordingGame game = new RecordingGame();
    public File data;
    public AdServerStandIn server;

    @Before
    public void setUpSupport() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
        data = folder.newFolder("server");
        new File(data, "adBannerImage").mkdirs();
        server = new AdServerStandIn(data, 0);
        // Both are static, so they are reset on both sides of each test to keep one test's value
        // out of the next.
        AdHost.isJapanese = false;
        AdSettings.debug = false;
    }

    @After
    public void tearDownSupport() {
        server.stop();
        AdHost.isJapanese = false;
        AdSettings.debug = false;
    }

    public AdSettings settings() {
        AdSettings settings = new AdSettings();
        settings.serverUrl = server.url();
        settings.appName = "TestApp";
        return settings;
    }

    public AdHost host(AdSettings settings, int age) {
        // commit writes synchronously, so the age is stored before AdHost is built.
        activity.getSharedPreferences("checkAGE", Context.MODE_PRIVATE).edit().putInt("age", age).commit();
        AdHost host = new AdHost(activity, root, settings, game);
        // Runs any main-thread work queued during construction before the caller inspects the
        // host.
        idle();
        return host;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, for work done on other threads.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The 10 s deadline is wall-clock time; the main looper is idled before each check so
        // posted callbacks can run, then the thread sleeps 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    public static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Only DEBUG entries count; the same text at another level gives false.
            if (item.type == Log.DEBUG && item.msg.contains(text)) return true;
        }
        return false;
    }

    public static class RecordingGame extends AdHost.Game {
        /**
         * A value of -1 means that callback has not been called yet; endAdClosed counts calls.
         */
        public int balance = -1, endAdClosed = 0, clickedBanner = -1;

        @Override
        public void setCurrencyBalance(int balance) {
            this.balance = balance;
        }

        @Override
        public void onAdClosed() {
        }

        @Override
        public void onVideoStarted() {
        }

        @Override
        public void onVideoFinished() {
        }

        @Override
        public void onEndAdClosed() {
            endAdClosed++;
        }

        @Override
        public void onBannerClick(int bannerId) {
            clickedBanner = bannerId;
        }
    }
}
