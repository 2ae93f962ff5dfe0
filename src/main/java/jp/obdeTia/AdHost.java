/*
 * Bundles what the ad library works from: the game's Activity, the layout for banners, its
 * settings and callbacks, plus the helpers built here. The constructor builds the cache, Utility
 * and NetHelper, loads or creates a persistent install id, then builds and initializes the
 * controller last. dispatchTouch passes overlay touches on to the GL view once the game has set
 * glView.
 */
package jp.obdeTia;

import android.app.Activity;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

/**
 * What the game hands the library: its Activity, the layout that banners and icons go into, its
 * settings and its callbacks. Everything else the library needs is made here.
 */
public class AdHost {
    /**
     * Read once from the default locale when the class loads; it is a plain static, so assigning
     * it changes the language choice for every host built afterwards.
     */
    public static boolean isJapanese = Locale.getDefault().getLanguage().equals("ja");
    // ゲーム単位の画面サイズ
    public static int screenWidth = 480, screenHeight = 800;
    public static float iconOffsetX = 0, iconOffsetY = 0;

    public final Activity activity;
    public final FrameLayout rootLayout;
    public final AdSettings settings;
    public final Game game;
    public final AdDisplay display = new AdDisplay();
    public final AdCache cache;
    public final Utility utility;
    public final NetHelper net;
    public final TaskQueue tasks = new TaskQueue();
    public final ArrayList<AdEntry> adList = new ArrayList<>();
    public final String packageName;
    public final String uuid;
    public final int osVersion = Build.VERSION.SDK_INT;
    public GLSurfaceView glView;
    public float unitSize = 1, baseScale = 1;
    public String adLinkBase = "market://details?id=";
    public final AdBase controller;

    public AdHost(Activity activity, FrameLayout rootLayout, AdSettings settings, Game game) {
        this.activity = activity;
        this.rootLayout = rootLayout;
        this.settings = settings;
        this.game = game;
        cache = new AdCache(activity);
        utility = new Utility(this);
        net = new NetHelper(this);
        packageName = activity.getPackageName();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The id is made on the first launch and kept in default preferences, so later launches
        // read the same value until app data is cleared.
        String id = prefs.getString("uuid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("uuid", id).apply();
        }
        uuid = id;
        // Must come last: initialize receives this host, and cache, utility, net and uuid are all
        // assigned above by then.
        controller = new AdController();
        controller.initialize(this);
    }

    /**
     * Hands a touch on a banner's overlay to the game's view, moved by the banner's position.
     */
    public void dispatchTouch(MotionEvent event, float x, float y) {
        if (glView == null) return;
        // A copy is offset so the caller's event keeps its coordinates, and the copy is recycled
        // after dispatch. Example: a touch at (5, 8) on a banner at (100, 300) reaches the view at
        // (105, 308).
        MotionEvent e = MotionEvent.obtain(event);
        e.offsetLocation(x, y);
        glView.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * The game's side: what the ads tell it.
     */
    public abstract static class Game {
        public boolean running = false;
        public boolean restrictBanners = false;

        public abstract void setCurrencyBalance(int balance);

        public abstract void onAdClosed();

        public abstract void onVideoStarted();

        public abstract void onVideoFinished();

        public abstract void onEndAdClosed();

        public abstract void onBannerClick(int bannerId);
    }
}
