/*
 * Robolectric tests that drive AdController through an AdHost built by host(settings, age) and
 * check what reaches the view tree, dialogs, the log and the game callbacks. Most tests call
 * start(), add banners by id, run update() through shown() and let main-looper work finish with
 * idle() before asserting. Weights are changed with parseAdConfig strings of key~value pairs, and
 * the second argument to host is an age value the tests set to 0 or 1.
 */
package jp.obdeTia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.applovin.adview.AppLovinAdView;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.tapjoy.Tapjoy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.nio.file.Files;

import jp.tjkapp.adfurikunsdk.AdfurikunLayout;

@RunWith(RobolectricTestRunner.class)
public class AdControllerTest extends AdTestSupport {
    /**
     * Calls onOpEndAdStart right after building, so every test that uses this helper works on a
     * controller past that step.
     */
    private AdController start(AdSettings settings, int age) {
        AdController c = (AdController) host(settings, age).controller;
        c.onOpEndAdStart();
        return c;
    }

    /**
     * update() queues banner work that only runs once idle() drains the main looper; the result is
     * the banner's current adView, null while the banner is stopped.
     */
    private static View shown(AdController c, int id) {
        c.update();
        idle();
        return c.banners.get(id).adView;
    }

    private AdSettings interstitialSettings() {
        AdSettings s = settings();
        s.admobAppId = "app";
        s.admobInterstitialId = "inter";
        return s;
    }

    /**
     * String.valueOf keeps a null title from failing the comparison; it becomes the text null.
     */
    private static String dialogTitle() {
        return String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle());
    }

    @Test
    public void startAppliesDefaultsThenConsentAdMobAndTapjoy() {
        AdSettings s = interstitialSettings();
        s.tapjoyKey = "tj";
        s.adfuriAppIds[0] = "furi";
        AdController english = (AdController) host(s, 1).controller;
        // For the non-Japanese host the defaults are adMob 50, adfuri 0 and CUTinGAME 5, and the
        // log lines show that consent, the interstitial load and the Tapjoy connect and request
        // all ran during construction.
        assertEquals(50, english.getWeight("adMob"));
        assertEquals(0, english.getWeight("adfuri"));
        assertEquals(5, english.getWeight("CUTinGAME"));
        assertTrue(logged("adTrace", "GDPR initADMOB"));
        assertTrue(logged("adTrace", "admob インステ load OK"));
        assertTrue(logged("adTrace", "TAPJOY onConnectSuccess"));
        assertTrue(logged("adTrace", "TAPJOY onRequestSuccess"));

        // isJapanese is static, so setting it changes the defaults of the second host built here
        // to adfuri 50 and adMob 0.
        AdHost.isJapanese = true;
        AdController japanese = (AdController) host(s, 1).controller;
        assertEquals(50, japanese.getWeight("adfuri"));
        assertEquals(0, japanese.getWeight("adMob"));
        assertEquals(5, japanese.getWeight("CUTinGAME"));
    }

    @Test
    public void failedConsentUpdateIsAskedAgainAndStartsAdMobOnceOnline() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = shadowOf(connectivity);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the consent step does not start AdMob; once the network is back
        // and the looper moves on 5 s, it is tried again and the log line appears.
        network.setActiveNetworkInfo(null);
        host(interstitialSettings(), 1);
        assertFalse(logged("adTrace", "GDPR initADMOB"));

        network.setActiveNetworkInfo(online);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> logged("adTrace", "GDPR initADMOB"));
    }

    @Test
    public void bannerBuildsTheNetworkViewAndTurnsToAppLovinAfterTwoAdMobFailures() {
        AdSettings s = settings();
        s.admobAdUnit = "unit";
        AdController c = start(s, 0);
        // With an ad unit set, the first update builds an AdView as the only child of the banner's
        // layout.
        c.addBanner(0, 1, 1, 50, true);
        assertTrue(shown(c, 0) instanceof AdView);
        assertEquals(1, c.banners.get(0).bannerLayout.getChildCount());

        // Without an ad unit the first two updates still give an AdView, and the third switches to
        // an AppLovinAdView.
        AdController failing = start(settings(), 0);
        failing.addBanner(0, 1, 1, 50, true);
        assertTrue(shown(failing, 0) instanceof AdView);
        assertTrue(shown(failing, 0) instanceof AdView);
        assertTrue(shown(failing, 0) instanceof AppLovinAdView);
    }

    @Test
    public void bannerControls() {
        AdSettings s = settings();
        s.admobAdUnit = "unit";
        AdController c = start(s, 0);
        assertNull(c.getBannerView(0));
        c.addBanner(0, 1, 1, 50, true);
        c.setBannerState(0, 1);
        shown(c, 0);
        AdBanner b = c.banners.get(0);
        assertTrue(c.hasMainBanner());
        assertSame(b.container, c.getBannerView(0));
        // The container, not the inner layout, is what getBannerView returns and what is added to
        // the root.
        assertSame(root, b.container.getParent());

        c.moveBanner(0, 10, 20);
        c.setBannerAlpha(0, 0.5f);
        // Position and alpha are applied on the UI thread, so they only show after idle().
        idle();
        assertEquals(10f, b.bannerLayout.getX(), 0.01);
        assertEquals(20f, b.bannerLayout.getY(), 0.01);
        assertEquals(0.5f, b.bannerLayout.getAlpha(), 0.01);

        b.clickOverlay.performClick();
        // A click on the overlay reaches Game.onBannerClick with the banner id, 0 here.
        assertEquals(0, game.clickedBanner);

        // Hiding uses INVISIBLE, so the layout keeps its place; showAllBanners brings it back and
        // hideAllBanners hides it again.
        c.setBannerHidden(0, true);
        idle();
        assertEquals(View.INVISIBLE, b.bannerLayout.getVisibility());
        c.showAllBanners();
        idle();
        assertEquals(View.VISIBLE, b.bannerLayout.getVisibility());
        c.hideAllBanners();
        idle();
        assertEquals(View.INVISIBLE, b.bannerLayout.getVisibility());

        c.setBannerStopped(0, true);
        // A stopped banner drops its ad view and empties its layout; clearing the flag builds an
        // AdView again on the next update.
        assertNull(shown(c, 0));
        assertEquals(0, b.bannerLayout.getChildCount());
        c.setBannerStopped(0, false);
        assertTrue(shown(c, 0) instanceof AdView);

        // After destroyBanner the id has no view and hasMainBanner turns false.
        c.destroyBanner(0);
        idle();
        assertNull(c.getBannerView(0));
        assertFalse(c.hasMainBanner());
        assertEquals(0, b.bannerLayout.getChildCount());
    }

    @Test
    public void cutinShowsOnTheFifthGameAndOnBackAfterItsWait() throws Exception {
        AdSettings s = interstitialSettings();
        AdController c = start(s, 1);
        // The first four game ends return false and show no dialog; the fifth returns true and
        // shows the AdMob interstitial.
        for (int i = 0; i < 4; i++) assertFalse(c.onCutinGame());
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(c.onCutinGame());
        idle();
        assertEquals("AdMob interstitial", dialogTitle());

        // CUTinBACK~1 sets a wait: a back right away is refused, one after 3.7 s is accepted, and
        // an immediate second back is refused again.
        c.parseAdConfig("CUTinBACK~1");
        assertFalse(c.showCutinOnBack());
        Thread.sleep(3700);
        assertTrue(c.showCutinOnBack());
        assertFalse(c.showCutinOnBack());
    }

    @Test
    public void ageRatingZeroTurnsAnAdfuriCutinIntoAdMob() {
        AdSettings s = interstitialSettings();
        s.adfuriInterId = "furi";
        AdController c = start(s, 0);
        // At age 0, an adfuri cutin with weight 1 still comes out as the AdMob interstitial.
        c.parseAdConfig("used~1~cutADFURI~1~cutADMOB~0");
        assertTrue(c.showCutinAd());
        idle();
        assertEquals("AdMob interstitial", dialogTitle());
    }

    @Test
    public void wallAndEndAd() {
        AdSettings s = interstitialSettings();
        AdController wall = start(s, 0);
        // At age 0 the wall ad is shown as the AdMob interstitial.
        wall.showWallAd();
        idle();
        assertEquals("AdMob interstitial", dialogTitle());

        AdHost.isJapanese = true;
        AdSettings j = settings();
        j.adfuriInterId = "furi";
        AdController c = start(j, 1);
        // In Japanese with an adfuri interstitial id, showEndAd returns true; pressing the
        // negative button calls onEndAdClosed once and finishes the activity.
        assertTrue(c.showEndAd());
        idle();
        AlertDialog end = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("アプリ終了", end.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        end.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, game.endAdClosed);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void iconsAreCreatedHiddenAndRemoved() {
        AdSettings s = settings();
        s.adfuriIconKey = "icon";
        AdController c = start(s, 1);
        float[][] pos = {{0, 0, 50, 50}, {60, 0, 50, 50}};
        float[][] dpos = {{0, 0}, {0, 0}};
        // createAdIcons returns 0 until iconADFURI has weight, then 2 for the two positions.
        assertEquals(0, c.createAdIcons(pos, dpos, 2, 0));
        c.parseAdConfig("iconADFURI~1");
        assertEquals(2, c.createAdIcons(pos, dpos, 2, 0));
        idle();
        ArrayList<FrameLayout> icons = new ArrayList<>();
        // Icons are found as FrameLayouts in the root whose first child is an AdfurikunLayout.
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (v instanceof FrameLayout && ((FrameLayout) v).getChildAt(0) instanceof AdfurikunLayout) {
                icons.add((FrameLayout) v);
            }
        }
        assertEquals(2, icons.size());
        assertEquals(View.VISIBLE, icons.get(0).getVisibility());

        c.hideAdIcons();
        idle();
        assertEquals(View.INVISIBLE, icons.get(1).getVisibility());
        // removeIconsAt with count 1 and offset 0 removes only the first icon, and only after a
        // short delay, hence the 100 ms advance; clearIcons then removes the rest.
        c.removeIconsAt(pos, 1, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(icons.get(0).getParent());
        assertSame(root, icons.get(1).getParent());
        c.clearIcons();
        idle();
        assertNull(icons.get(1).getParent());
    }

    @Test
    public void stopClearsBannersAndStartBringsThemBack() throws Exception {
        // A config file named TestApp in the data folder sets used 1 and adMob 50; the test waits
        // until loadingAdData turns false so that the file has been read.
        Files.write(new File(data, "TestApp").toPath(), "used~1~adMob~50".getBytes());
        AdSettings s = settings();
        s.admobAdUnit = "unit";
        AdController c = start(s, 0);
        c.addBanner(0, 1, 1, 50, true);
        shown(c, 0);
        waitFor(() -> !c.loadingAdData);
        AdBanner b = c.banners.get(0);

        // onStop pauses ads, drops the banner's view and empties its layout; onStart unpauses, and
        // a later update builds an AdView again.
        c.onStop();
        assertTrue(c.adPaused);
        assertNull(b.adView);
        assertEquals(0, b.bannerLayout.getChildCount());
        c.onStart();
        assertFalse(c.adPaused);
        waitFor(() -> shown(c, 0) instanceof AdView);

        // setAdsensePause(true) makes isAdShowable false and hides the banner; enableAds reverses
        // both.
        c.setAdsensePause(true);
        idle();
        assertFalse(c.isAdShowable());
        assertEquals(View.INVISIBLE, b.bannerLayout.getVisibility());
        c.enableAds();
        idle();
        assertTrue(c.isAdShowable());
        assertEquals(View.VISIBLE, b.bannerLayout.getVisibility());
    }

    @Test
    public void tapjoyBalanceReachesTheGame() {
        Tapjoy.setStandInBalance(120);
        AdSettings s = settings();
        s.tapjoyKey = "tj";
        AdController c = start(s, 0);
        // fetchTapjoyPoints passes the balance, 120 here, to Game.setCurrencyBalance once idle()
        // runs the main-thread work.
        c.fetchTapjoyPoints();
        idle();
        assertEquals(120, game.balance);
    }

    @Test
    public void storedAgeSetsTheMaxContentRating() {
        // A rating of MA set beforehand is replaced by PG for age 0; storing age 1 under checkAGE
        // and calling applyAgeRating gives T.
        MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().setMaxAdContentRating("MA").build());
        AdController c = start(settings(), 0);
        assertEquals(RequestConfiguration.MAX_AD_CONTENT_RATING_PG, MobileAds.getRequestConfiguration().getMaxAdContentRating());
        activity.getSharedPreferences("checkAGE", 0).edit().putInt("age", 1).commit();
        c.applyAgeRating();
        assertEquals(RequestConfiguration.MAX_AD_CONTENT_RATING_T, MobileAds.getRequestConfiguration().getMaxAdContentRating());
    }

    @Test
    public void pickWeightedAdDrawsPositiveKeysWithoutRepeats() {
        AdSettings s = settings();
        s.adfuriInterId = "furi";
        AdController c = start(s, 1);
        // With every cutin weight 0 there is nothing to draw: null comes back and the list stays
        // empty. The wall keys draw PRadmob, their only positive weight, 3.
        c.parseAdConfig("used~1~cutADFURI~0~cutADMOB~0~PRadmob~3~wallADFURI~0");
        ArrayList<String> list = new ArrayList<>();
        assertNull(c.pickWeightedAd(AdController.cutinKeys, list));
        assertTrue(list.isEmpty());
        assertEquals("PRadmob", c.pickWeightedAd(AdController.wallKeys, list));
        assertTrue(list.isEmpty());

        c.parseAdConfig("cutADFURI~1~cutADMOB~4");
        // With both cutin weights positive, two draws return each key once and leave the list
        // empty; a third draw still returns a key, so the list is filled again once it runs out.
        String first = c.pickWeightedAd(AdController.cutinKeys, list);
        String second = c.pickWeightedAd(AdController.cutinKeys, list);
        assertEquals(Arrays.asList("cutADFURI", "cutADMOB"), Arrays.asList(first, second).stream().sorted().toList());
        assertTrue(list.isEmpty());
        assertNotNull(c.pickWeightedAd(AdController.cutinKeys, list));
    }

    @Test
    public void parseAdConfigReadsPairsUntilABadValueAndAppliesTheForcedZeros() {
        AdSettings s = settings();
        s.adfuriWallId = "wall";
        AdController c = start(s, 1);
        // A trailing key with no value is ignored, so CUTinRANK keeps its default 3.
        c.parseAdConfig("used~1~adMob~7~CUTinRANK");
        assertEquals(7, c.getWeight("adMob"));
        assertEquals(3, c.getWeight("CUTinRANK"));
        // Parsing stops at the non-numeric value x: adMob becomes 3, CUTinGAME keeps 5 and
        // CUTinRANK~9 after it is never read. A null string leaves all weights as they were.
        c.parseAdConfig("adMob~3~CUTinGAME~x~CUTinRANK~9");
        assertEquals(3, c.getWeight("adMob"));
        assertEquals(5, c.getWeight("CUTinGAME"));
        assertEquals(3, c.getWeight("CUTinRANK"));
        c.parseAdConfig(null);
        assertEquals(3, c.getWeight("adMob"));

        // adfuri is forced back to 0 although 50 is given, the underscore-prefixed key sets
        // wallADFURI to 4, and jishaAd goes to jishaAdWeight.
        c.parseAdConfig("adfuri~50~_wallADFURI~4~jishaAd~6");
        assertEquals(0, c.getWeight("adfuri"));
        assertEquals(4, c.getWeight("wallADFURI"));
        assertEquals(6, c.jishaAdWeight);
        assertTrue(c.isReviewEnabled());
        assertTrue(c.isAdShowable());

        // review~-1 turns review off and used~0 makes ads not showable, so showCutinAd returns
        // false.
        c.parseAdConfig("review~-1~used~0");
        assertFalse(c.isReviewEnabled());
        assertFalse(c.isAdShowable());
        assertFalse(c.showCutinAd());
    }

    @Test
    public void restartAdsChoosesTheNetworkByWeightAgeAndBanner() throws Exception {
        AdSettings s = settings();
        s.admobAdUnit = "unit";
        s.adfuriAppIds = new String[]{"a", "b", "c", "d"};
        s.adfuri250Ids[0] = "mrec";
        AdController c = start(s, 1);
        // At age 1, with adfuri and adfuri250 weighted 50 and adMob 0, both the size-50 and the
        // size-250 banner get an AdfurikunLayout.
        c.parseAdConfig("used~1~adMob~0~adfuri~50~adfuri250~50");
        c.addBanner(0, 1, 1, 50, true);
        c.addBanner(2, 1, 0, 250, true);
        assertTrue(shown(c, 0) instanceof AdfurikunLayout);
        assertTrue(shown(c, 2) instanceof AdfurikunLayout);

        // After the weights switch to adMob 50 and adfuri 0, a newly added banner 1 still gets an
        // AdfurikunLayout.
        c.parseAdConfig("adMob~50~adfuri~0");
        c.addBanner(1, 1, 0, 50, true);
        assertTrue(shown(c, 1) instanceof AdfurikunLayout);

        AdSettings oneKey = settings();
        oneKey.adfuriAppIds[0] = "a";
        // With only the first of the four app ids set, the banner still becomes an
        // AdfurikunLayout, though it may take more than one update.
        AdController keys = start(oneKey, 1);
        keys.parseAdConfig("used~1~adMob~0~adfuri~50");
        keys.addBanner(0, 1, 1, 50, true);
        waitFor(() -> shown(keys, 0) instanceof AdfurikunLayout);

        // At age 0 the same adfuri weights give other networks: banner 0 an AdView and banner 1 an
        // AppLovinAdView.
        AdController young = start(s, 0);
        young.parseAdConfig("adMob~0~adfuri~50");
        young.addBanner(0, 1, 1, 50, true);
        young.addBanner(1, 1, 0, 50, true);
        assertTrue(shown(young, 0) instanceof AdView);
        assertTrue(shown(young, 1) instanceof AppLovinAdView);
    }
}
