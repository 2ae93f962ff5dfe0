/*
 * Declares the controller surface the game drives: Activity lifecycle hooks, banners addressed by
 * integer id, cutin, wall and end ads, icon ads, and pause and enable switches. Each of the five
 * public lifecycle methods first asks shouldSkipAds() and only then forwards to the matching
 * package-private ...Ads hook, so a subclass writes the hooks and the skip rule once. The fields
 * are shared state that a subclass reads and writes: stop flags, a weight, two pick counters and
 * two image caches keyed by string.
 */
package jp.obdeTia;

import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import java.util.concurrent.ConcurrentHashMap;

/**
 * What the game calls on the ad controller. The lifecycle calls come from the game's Activity and
 * are skipped while shouldSkipAds() is true.
 */
public abstract class AdBase {
    /**
     * These start false, so each network counts as running until a subclass changes them.
     */
    boolean adRemoved = false;
    boolean adsenseStopped = false;
    boolean tapjoyStopped = false;
    int jishaAdWeight = 0;
    int pickCountA = 0, pickCountB = 0;
    /**
     * A ConcurrentHashMap can be read and written from several threads without outside locking,
     * and it rejects null keys and values, so a failed load cannot be stored as null.
     */
    ConcurrentHashMap<String, Drawable> drawableCache = new ConcurrentHashMap<>();
    ConcurrentHashMap<String, Movie> movieCache = new ConcurrentHashMap<>();

    public void onStart() {
        if (!shouldSkipAds()) onStartAds();
    }

    public void onStop() {
        if (!shouldSkipAds()) onStopAds();
    }

    public void onPause() {
        if (!shouldSkipAds()) onPauseAds();
    }

    public void onResume() {
        if (!shouldSkipAds()) onResumeAds();
    }

    public void onDestroy() {
        if (!shouldSkipAds()) onDestroyAds();
    }

    /**
     * Checked on every lifecycle call; when it returns true the whole call does nothing and no
     * hook runs.
     */
    abstract boolean shouldSkipAds();

    abstract void onStartAds();

    abstract void onStopAds();

    abstract void onPauseAds();

    abstract void onResumeAds();

    abstract void onDestroyAds();

    public abstract void initialize(AdHost host);

    public abstract void update();

    public abstract void onOpEndAdStart();

    public abstract void addBanner(int id, int alignH, int alignV, int sizeType, boolean adjustForNotch);

    public abstract void destroyBanner(int id);

    public abstract ViewGroup getBannerView(int id);

    public abstract boolean hasMainBanner();

    public abstract void moveBanner(int id, float x, float y);

    public abstract void setBannerAlpha(int id, float alpha);

    public abstract void setBannerState(int id, int state);

    public abstract void setBannerStopped(int id, boolean stop);

    public abstract void setBannerContent(int id, String adKey, int extra, int interval);

    public abstract void showAllBanners();

    public abstract void hideAllBanners();

    public abstract void refreshBanners();

    public abstract void resetBanners();

    public abstract void markBannersReload();

    public abstract boolean showCutinAd();

    public abstract boolean onCutinGame();

    public abstract void onCutinRank();

    public abstract void showWallAd();

    public abstract void onWallAd();

    public abstract boolean canShowWallAd();

    public abstract boolean showEndAd();

    /**
     * In the tests the controller returns how many icons it made: 0 while icon ads have no weight,
     * and 2 for two positions once they do.
     */
    public abstract int createAdIcons(float[][] ad_pos, float[][] ad_dpos, int iconNum, int offset);

    public abstract void showAdIcons();

    public abstract void hideAdIcons();

    public abstract void removeIconsAt(float[][] ad_pos, int iconNum, int offset);

    public abstract void clearIcons();

    public abstract void setIconPaused(boolean paused);

    public abstract void setAdPause(boolean pause);

    public abstract void setAdsensePause(boolean adsenseStop);

    public abstract void enableAds();

    public abstract boolean isAdShowable();

    public abstract boolean isReviewEnabled();
}
