/*
 * Drives the game's ad networks from one controller. initialize sets a default weight for each ad
 * key, registers the Adfurikun, AppLovin and Tapjoy SDKs, and starts the consent request; once
 * consent allows it, Mobile Ads starts and the interstitial and rewarded ads preload. After
 * onOpEndAdStart, fetchAdServerData asks the server for a key~value list, which parseAdConfig
 * merges into adWeights and applyAdConfig then trims. Show calls such as showCutinAd, showWallAd
 * and showEndAd draw a key with pickWeightedAd and post the display to the UI thread, falling back
 * from AdMob to AppLovin for interstitials. Banners and icon frames live in concurrent maps, and
 * the pause flags and lifecycle hooks gate and forward to them.
 */
package jp.obdeTia;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.tjkapp.adfurikunsdk.AdfurikunIntersAd;
import jp.tjkapp.adfurikunsdk.AdfurikunLayout;
import jp.tjkapp.adfurikunsdk.AdfurikunWallAd;
import jp.tjkapp.adfurikunsdk.OnAdfurikunIntersAdFinishListener;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieError;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieInter;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieInterListener;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieReward;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieRewardListener;
import jp.tjkapp.adfurikunsdk.moviereward.MovieInterData;
import jp.tjkapp.adfurikunsdk.moviereward.MovieRewardData;

public class AdController extends AdBase {
    static final String tag = "adTrace";
    /**
     * Key groups for pickWeightedAd and the can-show checks; initialize sets the keys of every
     * group except endKeys to 0 before applying its defaults.
     */
    static final String[] adKeys = {"adMob", "adfuri"};
    static final String[] wallKeys = {"wallADFURI", "PRadmob"};
    static final String[] cutinKeys = {"cutADFURI", "cutADMOB"};
    static final String[] endKeys = {"endADFURI"};
    static final String[] iconKeys = {"iconADFURI"};
    static final String[] adfuri250Keys = {"adfuri250"};
    private AdHost host;
    private AdSettings settings;
    /**
     * Maps each ad key to an integer weight or setting read through getWeight, where a missing key
     * counts as 0; filled by initialize, overwritten by parseAdConfig and trimmed by
     * applyAdConfig.
     */
    private ConcurrentHashMap<String, Integer> adWeights = new ConcurrentHashMap<>();
    private AdfurikunMovieReward movieReward;
    private AdfurikunMovieInter movieInter;
    TJPlacement tapjoyWallPlacement;
    private boolean wallShown;
    private InterstitialAd admobInterstitial = null;
    /**
     * Banners keyed by the id the game passes to addBanner; id 0 is the one hasMainBanner checks.
     */
    public ConcurrentHashMap<Integer, AdBanner> banners = new ConcurrentHashMap<>();
    private boolean iconPaused = false;
    /**
     * Icon frames keyed by 400 plus the icon index, so id / 100 == 4 marks an Adfurikun icon and
     * id % 100 gives its index; frames stay here after being detached so createAdIcons can
     * reattach them with their ad view.
     */
    private ConcurrentHashMap<Integer, FrameLayout> adIconLayouts = new ConcurrentHashMap<>();
    /**
     * Removal slides started by removeIconRange, keyed like adIconLayouts; createAdIcons cancels
     * the one for its id and starts the entry slide from the frame's current spot.
     */
    private ConcurrentHashMap<Integer, ObjectAnimator> iconAnimators = new ConcurrentHashMap<>();
    /**
     * When true, the next showEndAd returns true without showing anything and clears the flag.
     */
    private boolean endAdPending = false;
    /**
     * Recomputed by parseAdConfig: true only when the server's used value is 1, 2 or 3;
     * isAdShowable requires it.
     */
    boolean adsUsable = true;
    boolean adPaused = false;
    boolean admobOpened = false;
    /**
     * Keeps fetchAdServerData to one request at a time; cleared by AdDataRequest.onFailure or by
     * AdDataSuccessTask.
     */
    boolean loadingAdData = false;
    /**
     * Retries left after a failed config fetch; AdDataRetryTask decrements it and gives up below
     * 0, so the value 1 allows one retry, and a successful fetch resets it to 1.
     */
    int loadRetries = 1;
    /**
     * Set once by onOpEndAdStart; until then setAdPause(false) neither shows icons nor restarts
     * banners, and applyAgeRating does not mark banners for reload.
     */
    public boolean opEnded = false;
    /**
     * Turned off by parseAdConfig when the server sends review -1, and turned back on by any later
     * config without it.
     */
    private boolean reviewEnabled = true;
    int age = 0;
    public ConsentInformation consentInfo = null;

    /**
     * Runs at most once, because both the early canRequestAds check in requestConsent and the
     * form-dismissal path can reach it; after starting Mobile Ads it loads the AdMob interstitial,
     * the AppLovin interstitial and the AdMob rewarded ad, and preloads the AppLovin rewarded ad
     * through isAppLovinRewardedReady, whose result is ignored here.
     */
    private void initMobileAds() {
        if (gdprInitStarted.getAndSet(true)) return;
        logDebug("GDPR initADMOB");
        MobileAds.initialize(host.activity, initializationStatus -> {
        });
        loadAdmobInterstitial();
        loadAppLovinInterstitial();
        loadAdmobRewarded();
        isAppLovinRewardedReady();
    }

    private final AtomicBoolean gdprInitStarted = new AtomicBoolean(false);

    /**
     * On success showConsentForm takes over; on failure a one-shot HandlerThread retries after
     * 5000 × n² ms, where n is consentRetryCount, so 5 s, then 20 s, then 45 s. Separately from
     * these callbacks, a canRequestAds value kept from an earlier session lets ads start at once.
     */
    private void requestConsent() {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();
        consentInfo = UserMessagingPlatform.getConsentInformation(host.activity.getApplicationContext());
        consentInfo.requestConsentInfoUpdate(
                host.activity,
                params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        logDebug("GDPR onConsentInfoUpdateSuccess 情報取得成功");
                        showConsentForm();
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        logWarn("GDPR error onConsentInfoUpdateFailure", formError.getErrorCode(), formError.getMessage());
                        HandlerThread ht = new HandlerThread("onConsentInfoUpdateFailure");
                        ht.start();
                        // The counter is shared with showConsentForm's retry, so failures on
                        // either path lengthen the next delay.
                        consentRetryCount++;
                        Handler handler = new Handler(ht.getLooper());
                        // retry with a delay growing with the square of the retry count
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The consent API is asked again from the UI thread, since the
                                // retry waits on a background looper.
                                host.activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        requestConsent();
                                    }
                                });
                                // The one-shot thread is quit once its single retry is handed on.
                                ht.quit();
                            }
                        }, 5000 * consentRetryCount * consentRetryCount);
                    }
                });
        logDebug("GDPR initGDPR 前回の設定canRequestAds:", consentInfo.canRequestAds());
        if (consentInfo.canRequestAds()) {
            initMobileAds();
        }
    }

    int consentRetryCount = 0;
    /**
     * Read from the checkAGE setting by applyAgeRating: 0 caps content at PG, sends cutins and
     * wall ads to AdMob and blocks icons and the end ad; 1 caps at T; any other value caps at MA.
     */
    int ageRating = 0;

    /**
     * Doubles as a refill: with no interstitial held it starts a load and reports false, so a
     * later call may find one.
     */
    private boolean isAdmobInterstitialLoaded() {
        if (admobInterstitial != null) {
            return true;
        }
        loadAdmobInterstitial();
        AdLog.log(tag, "isAdmobInterstitialAdLoaded null");
        return false;
    }

    private AppLovinAd appLovinAd = null;

    /**
     * With no ad held it starts a load and reports false, like isAdmobInterstitialLoaded.
     */
    private boolean isAppLovinAdReady() {
        if (appLovinAd == null) {
            loadAppLovinInterstitial();
            return false;
        }
        return true;
    }

    private AppLovinIncentivizedInterstitial appLovinRewarded;

    /**
     * Creates the rewarded object on first use and starts a preload when no ad is ready and no
     * preload is marked as running; appLovinLoading is cleared only in the failure callback. The
     * readiness check at the end runs right after any preload is started, not after it finishes.
     */
    private boolean isAppLovinRewardedReady() {
        boolean isReady = true;
        if (appLovinRewarded == null) {
            appLovinRewarded = AppLovinIncentivizedInterstitial.create(host.activity);
        }
        if (!appLovinRewarded.isAdReadyToDisplay()) if (!appLovinLoading) {
            appLovinLoading = true;
            appLovinRewarded.preload(new AppLovinAdLoadListener() {
                @Override
                public void adReceived(AppLovinAd ad) {
                    AdLog.log(tag, "applovin リワード load OK");
                }

                @Override
                public void failedToReceiveAd(int errorCode) {
                    AdLog.log(tag, "applovin リワード load fail", errorCode);
                    appLovinLoading = false;
                }
            });
        }
        if (appLovinRewarded == null || !appLovinRewarded.isAdReadyToDisplay()) isReady = false;
        return isReady;
    }

    /**
     * Skipped when no unit id is set or an interstitial is already held; the request runs on the
     * UI thread and the ad reaches admobInterstitial later, in onAdLoaded.
     */
    private void loadAdmobInterstitial() {
        if (settings.admobInterstitialId.length() == 0) {
            return;
        }
        if (admobInterstitial != null) {
            return;
        }
        host.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InterstitialAd.load(host.activity, settings.admobInterstitialId, createAdRequest(), new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        logDebug("admob インステ load OK");
                        admobInterstitial = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        logWarn("admob インステ LoadAdError", loadAdError.getMessage());
                        // On failure the AppLovin interstitial, which showCutinAd and showWallAd
                        // try next, is loaded unless one is already held.
                        admobInterstitial = null;
                        if (appLovinAd == null) loadAppLovinInterstitial();
                    }

                });
            }
        });
    }

    private int rewardedRetryCount = 0;

    private void loadAdmobRewarded() {
        if (settings.admobRewardedId.length() == 0) {
            return;
        }
        // The counter is raised before each request and never lowered here, so after five
        // requests no more are made.
        if (rewardedRetryCount >= 5 || admobRewarded != null) return;
        rewardedRetryCount++;
        host.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RewardedAd.load(host.activity, settings.admobRewardedId, createAdRequest(), new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd rewardedAd) {
                        logDebug("admob リワード ロード OK " + rewardedAd.getResponseInfo().getMediationAdapterClassName());
                        admobRewarded = rewardedAd;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        logWarn("admob リワード AdError failcount:" + rewardedRetryCount + " errorCode:" + loadAdError.getMessage());
                        // Retries at once with no delay; when the counter reaches 5 the guard in
                        // loadAdmobRewarded ends the chain.
                        if (rewardedRetryCount < 5) loadAdmobRewarded();
                    }
                });
            }
        });
    }

    /**
     * Clears the held ad first, so isAppLovinAdReady reports false until the new one arrives; the
     * show paths call this only after showAndRender has taken the current reference.
     */
    private void loadAppLovinInterstitial() {
        appLovinAd = null;
        AppLovinSdk.getInstance(host.activity).getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd ad) {
                appLovinAd = ad;
                AdLog.log(tag, "applovin インステ OK");
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                AdLog.log(tag, "applovin インステ fail", errorCode);
            }
        });
    }

    /**
     * Puts a comma after each argument, so logWarn("a", 3) logs "a,3,"; a call with no arguments
     * logs an empty string.
     */
    public static void logWarn(Object... args) {
        String msg = "";
        for (int i = 0; i < args.length; i++) {
            msg += args[i] + ",";
        }
        Log.w(tag, msg);
    }

    /**
     * Shows the form only if the consent SDK says one is required. A non-null error retries this
     * same call after the shared 5000 × n² ms delay, and a dismissal without error starts Mobile
     * Ads if consent now allows requests.
     */
    private void showConsentForm() {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                host.activity,
                new ConsentForm.OnConsentFormDismissedListener() {
                    @Override
                    public void onConsentFormDismissed(FormError loadAndShowError) {
                        if (loadAndShowError != null) {
                            logWarn("GDPR error onConsentFormDismissed", loadAndShowError.getErrorCode(), loadAndShowError.getMessage());
                            HandlerThread ht = new HandlerThread("OnConsentFormDismissedListener");
                            ht.start();
                            consentRetryCount++;
                            Handler handler = new Handler(ht.getLooper());
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    host.activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showConsentForm();
                                        }
                                    });
                                    ht.quit();
                                }
                            }, 5000 * consentRetryCount * consentRetryCount);
                        } else {
                            logDebug("GDPR onConsentFormDismissed 全て完了 canRequestAds:", consentInfo.canRequestAds());
                            if (consentInfo.canRequestAds()) {
                                initMobileAds();
                            }
                        }
                    }
                }
        );
    }

    /**
     * Same comma-joined format as logWarn, written at debug level.
     */
    public static void logDebug(Object... args) {
        String msg = "";
        for (int i = 0; i < args.length; i++) {
            msg += args[i] + ",";
        }
        Log.d(tag, msg);
    }

    /**
     * Never asks to skip ads.
     */
    @Override
    boolean shouldSkipAds() {
        return false;
    }

    private void pauseIconAds() {
        for (Integer id : adIconLayouts.keySet()) {
            FrameLayout fl = adIconLayouts.get(id);
            // Only frames in the 400 range that hold a child are Adfurikun layouts, so only those
            // are paused; resumeIconAds uses the same test.
            if (fl.getChildAt(0) != null && id / 100 == 4) {
                ((AdfurikunLayout) fl.getChildAt(0)).onPause();
            }
        }
    }

    /**
     * Hides the icons (posted to the UI thread), then for indexes below 10 advances and stops each
     * rotating ad and detaches its frame; the frames stay in adIconLayouts so createAdIcons can
     * reattach them.
     */
    private void deleteAdIcons() {
        AdLog.log(tag, "_deleteAdIcon");
        hideAdIcons();
        for (Integer id : adIconLayouts.keySet()) {
            // Indexes 10 and up are left in place, as in hideAdIcons.
            if (id % 100 >= 10) continue;
            FrameLayout fl = adIconLayouts.get(id);
            if (fl.getChildAt(0) != null && id / 100 == 4) {
                AdfurikunLayout a = (AdfurikunLayout) fl.getChildAt(0);
                a.nextAd();
                a.stopRotateAd();
            }
            FrameLayout parent = (FrameLayout) fl.getParent();
            if (parent != null) {
                parent.removeView(fl);
            }
        }
    }

    /**
     * iconNum 0 means remove all, which is how clearIcons' null ad_pos is never read. Otherwise
     * each attached frame whose index lies in [offset, offset + iconNum) slides by its ad_pos row,
     * scaled by display.scale, over 1 ms and is detached when the slide ends. Example: offset 2,
     * iconNum 3 handles ids 402 to 404, and id 403 uses ad_pos[1].
     */
    private void removeIconRange(float[][] ad_pos, int iconNum, int offset) {
        if (iconNum == 0) {
            deleteAdIcons();
            return;
        }
        for (Integer id : adIconLayouts.keySet()) {
            AdLog.log(tag, "_deleteAdIcon_loop", id, " iconNum:" + iconNum, " offset:" + offset);
            if (id % 100 < offset) continue;
            if (id % 100 >= iconNum + offset) continue;
            final FrameLayout fl = adIconLayouts.get(id);
            // Frames already detached are skipped, so a repeated call does not slide them again.
            if (fl.getParent() == null) {
                continue;
            }
            final Integer iconId = id;
            float dx = ad_pos[(iconId % 100) - offset][0] * host.display.scale;
            float dy = ad_pos[(iconId % 100) - offset][1] * host.display.scale;
            ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(fl, PropertyValuesHolder.ofFloat("translationX", fl.getX(), fl.getX() + dx), PropertyValuesHolder.ofFloat("translationY", fl.getY(), fl.getY() + dy)).setDuration(1);
            // Stored so a later createAdIcons for the same id can cancel the slide.
            iconAnimators.put(iconId, anim);
            anim.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationEnd(final Animator animation) {
                    // Once the slide ends, the frame gets the same cleanup as in deleteAdIcons.
                    if (fl.getChildAt(0) != null && iconId / 100 == 4) {
                        AdfurikunLayout a = (AdfurikunLayout) fl.getChildAt(0);
                        a.nextAd();
                        a.stopRotateAd();
                    }
                    FrameLayout parent = (FrameLayout) fl.getParent();
                    if (parent != null) {
                        parent.removeView(fl);
                    }
                    for (Integer id : adIconLayouts.keySet()) {
                        if (adIconLayouts.get(id).getVisibility() == View.VISIBLE) {
                            adIconLayouts.get(id).getParent();
                        }
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationStart(Animator animation) {
                }
            });
            anim.start();
        }
    }

    private void resumeIconAds() {
        for (Integer id : adIconLayouts.keySet()) {
            FrameLayout fl = adIconLayouts.get(id);
            if (fl.getChildAt(0) != null && id / 100 == 4) {
                ((AdfurikunLayout) fl.getChildAt(0)).onResume();
            }
        }
    }

    private boolean appLovinLoading = false;
    /**
     * Held rewarded ad, set by loadAdmobRewarded's callback; while it is non-null no new request
     * is made.
     */
    private RewardedAd admobRewarded = null;

    /**
     * Does nothing without a held ad. Whether the ad shows or fails to show, the reference is
     * dropped and a new load starts, so isAdmobInterstitialLoaded reports false until that load
     * completes.
     */
    private void showAdmobInterstitial() {
        if (admobInterstitial == null) return;
        admobInterstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                logDebug("admob インステ 表示終わり");
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                logWarn("admob インステ 表示失敗", adError.getMessage());
                admobInterstitial = null;
                loadAdmobInterstitial();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                logDebug("admob インステ 表示");
                // The response info is read before the field is cleared just below.
                if (admobInterstitial.getResponseInfo() != null)
                    logDebug("admob インステ 出すやつ:", admobInterstitial.getResponseInfo().getMediationAdapterClassName());
                admobInterstitial = null;
                loadAdmobInterstitial();
            }
        });
        admobInterstitial.show(host.activity);
    }

    /**
     * Shows the held AppLovin ad; callers check isAppLovinAdReady first and load the next ad right
     * after.
     */
    private void showAppLovinInterstitial() {
        AppLovinInterstitialAd.create(AppLovinSdk.getInstance(host.activity), host.activity).showAndRender(appLovinAd);
    }

    /**
     * Empty hooks, called last in onPauseAds, onResumeAds and onDestroyAds.
     */
    private void onPauseHook() {
    }

    private void onResumeHook() {
    }

    private void onDestroyHook() {
    }

    /**
     * Zeroes weights the device or settings cannot serve. It runs after initialize's defaults and
     * after every parseAdConfig, so server values cannot turn on a network whose id is empty. A
     * server-sent _wallADFURI is copied onto wallADFURI first, so the checks below still apply to
     * it.
     */
    private void applyAdConfig() {
        if (adWeights.containsKey("_wallADFURI")) {
            adWeights.put("wallADFURI", adWeights.get("_wallADFURI"));
        }
        // osVersion below 9 drops the AdMob banner and cutin keys, and below 10 also drops the
        // listed Adfurikun keys; at 9, adMob keeps its weight but adfuri goes to 0.
        if (host.osVersion < 9) {
            adWeights.put("adMob", 0);
            adWeights.put("cutADMOB", 0);
        }
        if (host.osVersion < 10) {
            adWeights.put("cutADFURI", 0);
            adWeights.put("endADFURI", 0);
            adWeights.put("wallADFURI", 0);
            adWeights.put("adfuri", 0);
        }
        // Only the first entry of each id array is checked.
        if (settings.adfuriAppIds[0].length() == 0) adWeights.put("adfuri", 0);
        if (settings.adfuriInterId.length() == 0) {
            adWeights.put("cutADFURI", 0);
            adWeights.put("endADFURI", 0);
        }
        if (settings.adfuriWallId.length() == 0) adWeights.put("wallADFURI", 0);
        if (settings.adfuri250Ids[0].length() == 0)
            adWeights.put("adfuri250", 0);
    }

    /**
     * Skipped when adRemoved is set or a fetch is already running. The reply goes to
     * AdDataRequest, whose handlers parse it and clear loadingAdData. The request carries local (j
     * or e, from AdHost.isJapanese) and the app name, which falls back to defaultAppName when
     * empty.
     */
    final void fetchAdServerData() {
        AdLog.log(tag, "サバからアドデータ取得？  OP終:" + opEnded, "  広告除去:" + adRemoved, "  取得中:" + loadingAdData);
        if (adRemoved) {
            return;
        }
        if (loadingAdData) return;
        loadingAdData = true;
        if (settings.appName.length() == 0) settings.appName = settings.defaultAppName;
        NetHelper.ServerRequest r = new AdDataRequest(this, "adServerDataLoad.php");
        host.net.enqueue(r);
        r.addParam("local", AdHost.isJapanese ? "j" : "e");
        r.addParam("appName", this.settings.appName);
        r.send();
    }


    @Override
    public void moveBanner(int id, float x, float y) {
        setBannerPosition(id, x, y);
    }

    /**
     * Reads key~value pairs: "used~1~adMob~30" sets used to 1 and adMob to 30. A trailing key with
     * no value is ignored, and a non-numeric value ends the loop but keeps the pairs stored before
     * it. Null returns before any flag changes, so a failed fetch leaves the weights as they were.
     */
    void parseAdConfig(String config) {
        if (config == null) return;
        String[] params = config.split("~");
        if (params == null) return;
        try {
            for (int i = 0; i < params.length - 1; i += 2) {
                AdLog.store(params[i], params[i + 1]);
                adWeights.put(params[i], Integer.parseInt(params[i + 1]));
            }
        } catch (NumberFormatException e) {
        }
        adsUsable = true;
        // With used 0 ads become unusable here, and canShowCutin and enableAds refuse as well.
        if (getWeight("used") != 1 && getWeight("used") != 2 && getWeight("used") != 3) {
            adsUsable = false;
        }
        applyAdConfig();
        jishaAdWeight = getWeight("jishaAd");
        reviewEnabled = true;
        if (getWeight("review") == -1) reviewEnabled = false;
    }

    @Override
    public void setBannerAlpha(int id, float alpha) {
        AdBanner b = banners.get(id);
        if (b != null) b.setAlpha(alpha);
    }

    /**
     * Each AdMob request carries an empty extras bundle for the AdMob adapter.
     */
    AdRequest createAdRequest() {
        final Bundle extras = new Bundle();
        return new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
    }

    @Override
    public void setBannerState(int id, int state) {
        AdBanner b = banners.get(id);
        if (b != null) b.setState(state);
    }

    /**
     * Skipped without a Tapjoy key or once tapjoyStopped is set. A returned balance goes to
     * host.game.setCurrencyBalance, and each failure asks again at once, with no count or delay.
     */
    public void fetchTapjoyPoints() {
        AdLog.log(tag, "getTapJoyPoint " + tapjoyStopped);
        if (settings.tapjoyKey.length() == 0) return;
        if (tapjoyStopped) return;
        AdLog.log(tag, "getCurrencyBalance");
        Tapjoy.getCurrencyBalance(new TJGetCurrencyBalanceListener() {
            @Override
            public void onGetCurrencyBalanceResponse(String currencyName, int balance) {
                AdLog.log(tag, "getCurrencyBalance returned  :" + balance);
                host.game.setCurrencyBalance(balance);
            }

            @Override
            public void onGetCurrencyBalanceResponseFailure(String error) {
                AdLog.log(tag, "Tapjoy", "getCurrencyBalance error: " + error);
                fetchTapjoyPoints();
            }
        });
    }

    /**
     * Stopping marks the banner for reload, and un-stopping restarts it through refreshBanner; an
     * unknown id still reaches those calls, and they ignore it.
     */
    @Override
    public void setBannerStopped(int id, boolean stop) {
        AdLog.log(tag, "setBannerStop(" + stop + ")  bannerID:" + id);
        AdBanner bn = banners.get(id);
        if (bn != null) bn.stopped = stop;
        if (stop) {
            markBannerForReload(id);
        } else {
            refreshBanner(id);
        }
    }

    /**
     * Checks canShowAdIcon on the calling thread, then on the UI thread makes each stored frame
     * visible and restarts rotation on the Adfurikun ones; unlike hideAdIcons it does not skip
     * indexes 10 and up.
     */
    @Override
    public void showAdIcons() {
        if (!canShowAdIcon()) return;
        AdLog.log(tag, "showAdIcon()");
        host.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Integer id : adIconLayouts.keySet()) {
                    FrameLayout fl = adIconLayouts.get(id);
                    fl.setVisibility(View.VISIBLE);
                    if (fl.getChildAt(0) != null && id / 100 == 4) {
                        ((AdfurikunLayout) fl.getChildAt(0)).restartRotateAd();
                    }
                }
            }
        });
    }

    /**
     * Uses isAdRemoved, not the adRemoved field. Each banner is unhidden, but ads start only for
     * banners that are not stopped and have no ad view yet.
     */
    @Override
    public void showAllBanners() {
        AdLog.log(tag, "showAllBanner");
        if (isAdRemoved()) return;
        host.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (final AdBanner a : banners.values()) {
                    AdLog.log(tag, "showBanner", a.hidden);
                    a.hidden = false;
                    a.bannerLayout.setVisibility(View.VISIBLE);
                    if (!a.stopped) if (a.adView == null) a.startAds();

                }
            }
        });
    }

    /**
     * The loop redraws while cutADFURI comes up and either ageRating is 0 or no Adfurikun
     * interstitial (video or index 0) is ready, drawing from the shrinking list pickWeightedAd
     * leaves behind. It stops on a null draw, on another key, or once the list is empty. The
     * method returns true once any key is chosen, whether or not a network then has an ad to show.
     */
    @Override
    public boolean showCutinAd() {
        if (!canShowCutin()) return false;
        String lastAd;
        ArrayList<String> excludeList = new ArrayList<String>();
        do {
            lastAd = pickWeightedAd(cutinKeys, excludeList);
            AdLog.log(tag, "showCutinAd1  " + lastAd + "  " + excludeList.size());
            if (lastAd == null) break;
            if (!lastAd.equals("cutADFURI")) break;
            if (ageRating != 0 && ((movieInter != null && movieInter.isPrepared()) || AdfurikunIntersAd.isLoadFinished(0)))
                break;
        } while (excludeList.size() > 0);
        AdLog.log(tag, "showCutinAd2  " + lastAd);
        // A null draw, for example when no key has a positive weight, gets one more try from a
        // freshly built list.
        if (lastAd == null) lastAd = pickWeightedAd(cutinKeys, new ArrayList<String>());
        AdLog.log(tag, "showCutinAd3  " + lastAd);
        if (lastAd == null) {
            return false;
        }
        // With ageRating 0 an Adfurikun draw is shown through AdMob. Example: cutADFURI 1,
        // cutADMOB 0, ageRating 0: the only key, cutADFURI, is drawn, the list empties, the loop
        // ends, and the AdMob path runs.
        final String adKey = ((ageRating == 0 && lastAd.equals("cutADFURI")) ? "cutADMOB" : lastAd);
        host.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adKey.equals("cutADFURI") && movieInter != null && movieInter.isPrepared()) {
                    movieInter.play();
                } else if (adKey.equals("cutADFURI") && AdfurikunIntersAd.isLoadFinished(0)) {
                    AdfurikunIntersAd.showIntersAd(host.activity, 0, null);
                } else if (adKey.equals("cutADMOB")) {
                    if (isAdmobInterstitialLoaded()) {
                        showAdmobInterstitial();
                    } else if (isAppLovinAdReady()) {
                        showAppLovinInterstitial();
                        loadAppLovinInterstitial();
                    }
                }
            }
        });
        return true;
    }

    /**
     * Differs from the adRemoved field: true only while host.utility reports ads blocked and the
     * game is not running.
     */
    public boolean isAdRemoved() {
        return host.utility.isAdsBlocked() && !host.game.running;
    }

    /**
     * Shows a cutin on every c-th call, where c is CUTinGAME (default 5): calls 1 to 4 return
     * false, and the fifth resets the count and returns showCutinAd's result. With c 0 calls are
     * not counted at all.
     */
    @Override
    public boolean onCutinGame() {
        int c = this.getWeight("CUTinGAME");
        AdLog.log(tag, "countCutinGame " + cutinGameCount + " " + c);
        if (c == 0) return false;
        if (++cutinGameCount < c) return false;
        cutinGameCount = 0;
        return this.showCutinAd();
    }

    /**
     * Counts the same way with CUTinRANK (default 3), but resets the count after the show and
     * drops the result.
     */
    @Override
    public void onCutinRank() {
        int c = this.getWeight("CUTinRANK");
        AdLog.log(tag, "showCutinAdinRank " + cutinRankCount + " " + c);
        if (c == 0) return;
        if (++cutinRankCount < c) return;
        this.showCutinAd();
        cutinRankCount = 0;
    }

    /**
     * ageRating 0 always uses PRadmob, with no draw; otherwise a key is drawn from wallKeys with a
     * fresh list, and a null draw shows nothing. The Adfurikun path prefers the video interstitial
     * over index 0, and the PRadmob path tries AdMob and then AppLovin.
     */
    @Override
    public void showWallAd() {
        String key;

        if (ageRating == 0) {
            key = "PRadmob";
        } else {
            key = pickWeightedAd(wallKeys, new ArrayList<String>());
        }
        AdLog.log(tag, "showWallAd", key);
        if (key == null) return;
        final String adKey = key;
        host.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                wallShown = true;
                if (adKey.equals("wallADFURI")) {
                    if (movieInter != null && movieInter.isPrepared()) movieInter.play();
                    else if (AdfurikunIntersAd.isLoadFinished(0)) {
                        AdfurikunIntersAd.showIntersAd(host.activity, 0, null);
                    }
                } else if (adKey.equals("PRadmob")) {
                    if (isAdmobInterstitialLoaded()) showAdmobInterstitial();
                    else if (isAppLovinAdReady()) {
                        showAppLovinInterstitial();
                        loadAppLovinInterstitial();
                    }
                }
            }
        });
    }

    /**
     * Needs the cutin conditions, icons not paused, ageRating not 0 and a nonzero icon weight;
     * initialize sets iconADFURI to 0, so icons appear only after the server config gives it a
     * value.
     */
    public boolean canShowAdIcon() {
        if (!canShowCutin()) return false;
        if (iconPaused) return false;
        if (ageRating != 0)
            for (int i = 0; i < iconKeys.length; i++) {
                if (getWeight(iconKeys[i]) != 0) return true;
            }
        return false;
    }

    @Override
    public void onWallAd() {
        this.showWallAd();
    }

    /**
     * Reads the adRemoved field, not isAdRemoved; a used weight of 0 blocks cutins and, through
     * canShowAdIcon, icons too.
     */
    boolean canShowCutin() {
        if (adRemoved) return false;
        if (adsenseStopped) return false;
        if (adPaused) return false;
        if (getWeight("used") == 0) return false;
        return true;
    }

    @Override
    public void refreshBanners() {
        for (final AdBanner ad : banners.values()) {
            ad.startAds();
        }
    }

    /**
     * The flag is stored before setAdPause runs, so when it is false the unpause path can show
     * ads, provided opEnded is set.
     */
    @Override
    public void setAdsensePause(boolean adsenseStop) {
        AdLog.log(tag, "stopAdsense", adsenseStop);
        adsenseStopped = adsenseStop;
        setAdPause(adsenseStop);
    }

    /**
     * Only sets loadPending on each banner; nothing here reloads.
     */
    @Override
    public void markBannersReload() {
        for (AdBanner b : banners.values()) {
            b.loadPending = true;
        }
    }

    /**
     * Reads the stored age setting, 0 when absent, and caps Mobile Ads content: 0 gives PG, 1
     * gives T, any other value MA. Once opEnded is set, banners are also marked for reload.
     */
    public void applyAgeRating() {
        ageRating = host.utility.getIntSetting("checkAGE", "age", 0);
        MobileAds.setRequestConfiguration(MobileAds.getRequestConfiguration().toBuilder()
                .setMaxAdContentRating(ageRating == 0 ? RequestConfiguration.MAX_AD_CONTENT_RATING_PG : (ageRating == 1 ? RequestConfiguration.MAX_AD_CONTENT_RATING_T : RequestConfiguration.MAX_AD_CONTENT_RATING_MA))
                .build());
        if (opEnded) markBannersReload();
    }

    /**
     * The flag is set on the calling thread and the view follows on the UI thread, which reads the
     * flag when the post runs, so the latest call wins.
     */
    public void setBannerHidden(int id, boolean hidden) {
        final AdBanner banner = banners.get(id);
        if (banner != null) {
            AdLog.log(tag, "setBannerHidden", hidden);
            banner.hidden = hidden;
            host.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (banner.hidden) banner.bannerLayout.setVisibility(View.INVISIBLE);
                    else banner.bannerLayout.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    public void setBannerPosition(int id, float alignH, float alignV) {
        AdBanner bn = banners.get(id);
        if (bn != null) bn.setPosition(alignH, alignV);
    }

    private long lastCutinBackTime;

    /**
     * c is CUTinBACK, and a cutin is tried only if at least c × 3600 ms have passed since the last
     * one from here; c 2 needs 7200 ms. initialize sets no CUTinBACK, so this stays off until the
     * server sends one. The time is updated before showCutinAd runs, even if nothing shows.
     */
    public boolean showCutinOnBack() {
        if (isAdRemoved()) return false;
        int c = this.getWeight("CUTinBACK");
        if (c == 0) return false;
        long ms = System.currentTimeMillis();
        if (ms - lastCutinBackTime < c * 60 * 60) return false;
        AdLog.log(tag, "showCutinAdinBack");
        lastCutinBackTime = System.currentTimeMillis();
        return this.showCutinAd();
    }

    public void refreshBanner(int id) {
        final AdBanner banner = banners.get(id);
        if (banner != null) {
            banner.startAds();
        }
    }

    /**
     * applyAgeRating runs on every call, and only the first call goes further. setAdPause(false)
     * runs before opEnded is set, so it only clears adPaused without showing icons or restarting
     * banners; then the first config fetch starts.
     */
    @Override
    public void onOpEndAdStart() {
        AdLog.log(tag, "OPEndAndAdStart()", opEnded);
        applyAgeRating();
        if (opEnded) return;
        setAdPause(false);
        opEnded = true;
        fetchAdServerData();
    }

    public void markBannerForReload(int id) {
        AdBanner b = banners.get(id);
        if (b != null) b.loadPending = true;
    }

    /**
     * A repeated id is ignored. The banner is created and started before the size check, so a
     * sizeType other than 50 or 250 still gets a banner, along with a warning.
     */
    @Override
    public void addBanner(int id, int alignH, int alignV, int sizeType, boolean adjustForNotch) {
        if (banners.containsKey(id)) return;
        AdLog.log(tag, "バナー追加 id;" + id);
        AdBanner bn = new AdBanner(host, alignH, alignV, false, sizeType, adjustForNotch, id);
        banners.put(id, bn);
        bn.startAds();
        if (sizeType != 50 && sizeType != 250)
            host.utility.showWarning("addBanner仕様変更", "sizeTypeが不正です\naddBannerの引数\n ID,sizeType(50or250),adNo(250の場合のみ)");
    }

    /**
     * iconNum 0 makes removeIconRange remove every icon with an index below 10.
     */
    @Override
    public void clearIcons() {
        removeIconsAt(null, 0, 0);
    }

    @Override
    public void removeIconsAt(final float[][] ad_pos, final int iconNum, final int offset) {
        host.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeIconRange(ad_pos, iconNum, offset);
            }
        });
    }

    /**
     * Destroys the banner before dropping it from the map; an unknown id does nothing.
     */
    @Override
    public void destroyBanner(int id) {
        AdLog.log(tag, "destroyBanner" + id);
        AdLog.log(tag, "deleteBanner", id);
        if (banners.get(id) != null) {
            AdBanner ad = banners.get(id);
            ad.destroy();
            banners.remove(id);
        }
    }

    @Override
    public ViewGroup getBannerView(int id) {
        AdBanner ad = banners.get(id);
        if (ad != null) {
            return ad.container;
        }
        return null;
    }

    /**
     * Posted to the UI thread; icons with index 10 and up stay visible and keep rotating.
     */
    @Override
    public void hideAdIcons() {
        AdLog.log(tag, "hideAdIcon");
        host.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Integer id : adIconLayouts.keySet()) {
                    FrameLayout fl = adIconLayouts.get(id);
                    if (id % 100 >= 10) continue;
                    fl.setVisibility(View.INVISIBLE);
                    if (fl.getChildAt(0) != null && id / 100 == 4) {
                        ((AdfurikunLayout) fl.getChildAt(0)).stopRotateAd();
                    }
                }
            }
        });
    }

    /**
     * The hidden flags are set at once on the calling thread, while the views go invisible later
     * on the UI thread.
     */
    @Override
    public void hideAllBanners() {
        AdLog.log(tag, "hideAllBanner");

        for (AdBanner a : banners.values()) {
            a.hidden = true;
        }

        host.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (AdBanner a : banners.values()) {
                    a.bannerLayout.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Calls counted since the last cutin, for onCutinGame and onCutinRank.
     */
    private int cutinGameCount;
    private int cutinRankCount;

    /**
     * Order matters. The Ads setting equal to 1 sets adRemoved, the grouped keys start at 0, and
     * applyAgeRating loads ageRating before the rating and language defaults are chosen. The SDKs
     * whose ids are set are registered, consent is requested only when an AdMob app id exists, and
     * applyAdConfig runs last to zero what cannot be served.
     */
    @Override
    public void initialize(AdHost host) {
        this.host = host;
        settings = host.settings;
        AdLog.log(tag, "AdController");

        Number appStatus = host.utility.getNumberSetting("Ads");
        if (appStatus != null && appStatus.intValue() == 1) adRemoved = true;

        // Starting the clock here makes showCutinOnBack wait a full interval after launch.
        lastCutinBackTime = System.currentTimeMillis();
        final Integer ON = 1;
        final Integer OFF = 0;
        adWeights.put("used", ON);
        adWeights.put("jishaAd", 2);
        for (int i = 0; i < adKeys.length; i++) {
            adWeights.put(adKeys[i], OFF);
        }
        for (int i = 0; i < wallKeys.length; i++) {
            adWeights.put(wallKeys[i], OFF);
        }
        for (int i = 0; i < cutinKeys.length; i++) {
            adWeights.put(cutinKeys[i], OFF);
        }
        for (int i = 0; i < iconKeys.length; i++) {
            adWeights.put(iconKeys[i], OFF);
        }
        for (int i = 0; i < adfuri250Keys.length; i++) {
            adWeights.put(adfuri250Keys[i], OFF);
        }
        applyAgeRating();
        // With a nonzero rating, Japanese gets the adfuri keys on and PRadmob off, and other
        // languages get adMob, cutADMOB and PRadmob on; adfuri250 and endADFURI are on in both.
        // Rating 0 turns on only the adMob banner and PRadmob.
        if (ageRating != 0) {
            if (AdHost.isJapanese) {
                adWeights.put("adfuri", 50);
                adWeights.put("adfuri250", 50);
                adWeights.put("cutADFURI", ON);
                adWeights.put("endADFURI", ON);
                adWeights.put("wallADFURI", 10);
                adWeights.put("PRadmob", OFF);
            } else {
                adWeights.put("adMob", 50);
                adWeights.put("adfuri250", 50);
                adWeights.put("cutADMOB", ON);
                adWeights.put("endADFURI", ON);
                adWeights.put("panelADFURI", ON);
                adWeights.put("PRadmob", ON);
            }
        } else {
            adWeights.put("PRadmob", ON);
            adWeights.put("adMob", 50);
        }
        // Default intervals for onCutinGame and onCutinRank.
        adWeights.put("CUTinGAME", 5);
        adWeights.put("CUTinRANK", 3);
        adWeights.put("CUTinWALL", 3);

        // The two registrations differ only in the last label; showCutinAd and showWallAd show
        // index 0, and showEndAd shows index 1.
        if (settings.adfuriInterId.length() > 0) {
            AdfurikunIntersAd.addIntersAdSetting(host.activity, settings.adfuriInterId, (AdHost.isJapanese ? "オススメアプリ" : "HOT APP"), 1, 0, (AdHost.isJapanese ? "チェックする" : "Check it"), "");
            AdfurikunIntersAd.addIntersAdSetting(host.activity, settings.adfuriInterId, (AdHost.isJapanese ? "オススメアプリ" : "HOT APP"), 1, 0, (AdHost.isJapanese ? "チェックする" : "Check it"), (AdHost.isJapanese ? "アプリ終了" : "END the App"));
        }
        if (settings.adfuriWallId.length() > 0) {
            AdfurikunWallAd.initializeWallAdSetting(host.activity, settings.adfuriWallId);
        }
        if (settings.movieRewardId.length() > 0) {
            movieReward = new AdfurikunMovieReward(settings.movieRewardId, host.activity);
            // Closing a rewarded video tells the game and loads the next one, and the game also
            // hears of start and finish. A prepare failure retries the load after 60 s, skipped if
            // onDestroyAds has cleared the field by then.
            movieReward.setAdfurikunMovieRewardListener(new AdfurikunMovieRewardListener() {
                public void onAdClose(MovieRewardData movieRewardData) {
                    AdLog.log(tag, "adfuriVideo onAdClose ");
                    host.game.onAdClosed();
                    movieReward.load();
                }

                public void onFailedPlaying(MovieRewardData movieRewardData) {
                    AdLog.log(tag, "adfuriVideo onFailedPlaying " + movieRewardData.getAdnetworkName());
                }

                public void onFinishedPlaying(MovieRewardData movieRewardData) {
                    AdLog.log(tag, "adfuriVideo Finished ");
                    host.game.onVideoFinished();
                }

                public void onStartPlaying(MovieRewardData movieRewardData) {
                    AdLog.log(tag, "adfuriVideo Start ");
                    host.game.onVideoStarted();
                }

                public void onPrepareFailure(AdfurikunMovieError errorCode) {
                    AdLog.log(tag, "adfuriIntersVideo onPrepareFailure " + errorCode.getErrorType());
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (movieReward != null) movieReward.load();
                        }
                    }, 60000);
                }

                public void onPrepareSuccess() {
                    AdLog.log(tag, "adfuriVideo onPrepareSuccess");
                }
            });
            movieReward.load();
        }

        if (settings.movieInterId.length() > 0) {
            movieInter = new AdfurikunMovieInter(settings.movieInterId, host.activity);
            // Same reload pattern as the rewarded video, without game callbacks.
            movieInter.setAdfurikunMovieInterListener(new AdfurikunMovieInterListener() {
                public void onAdClose(MovieInterData movieInterData) {
                    AdLog.log(tag, "adfuriVideo_inters onAdClose ");
                    movieInter.load();
                }

                public void onFailedPlaying(MovieInterData movieInterData) {
                    AdLog.log(tag, "adfuriVideo_inters onFailedPlaying ");
                }

                public void onFinishedPlaying(MovieInterData movieInterData) {
                    AdLog.log(tag, "adfuriVideo_inters onFinishedPlaying ");
                }

                public void onStartPlaying(MovieInterData movieInterData) {
                    AdLog.log(tag, "adfuriIntersVideo onStartPlaying ");
                }

                public void onPrepareFailure(AdfurikunMovieError errorCode) {
                    AdLog.log(tag, "adfuriVideo_inters onPrepareFailure " + errorCode.getErrorType());
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (movieInter != null) movieInter.load();
                        }
                    }, 60000);
                }

                public void onPrepareSuccess() {
                    AdLog.log(tag, "adfuriVideo_inters onPrepareSuccess ");
                }


            });
            movieInter.load();
        }

        AppLovinSdk.initializeSdk(host.activity);

        if (settings.tapjoyKey.length() > 0) {
            tapjoyStopped = false;
            // The listener counts its own failures and passes itself to each reconnect, so the
            // count carries over, and connecting stops after the tenth failure or once
            // tapjoyStopped is set.
            Tapjoy.connect(host.activity, settings.tapjoyKey, null, new TJConnectListener() {
                int count = 0;

                @Override
                public void onConnectFailure() {
                    AdLog.log(tag, "TAPJOY onConnectFailure");
                    count++;
                    if (tapjoyStopped) return;
                    if (count < 10)
                        Tapjoy.connect(host.activity, host.settings.tapjoyKey, null, this);
                }

                @Override
                public void onConnectSuccess() {
                    AdLog.log(tag, "TAPJOY onConnectSuccess");
                    if (tapjoyStopped) return;
                    // After connecting, the wall placement is fetched. After the wall is dismissed
                    // the balance is refreshed and content requested again, and a failed request
                    // is retried unless its error code is 0 or Tapjoy is stopped.
                    tapjoyWallPlacement = Tapjoy.getPlacement("wall", new TJPlacementListener() {

                        public void onContentDismiss(TJPlacement placement) {
                            AdLog.log(tag, "TAPJOY 閉じた");
                            fetchTapjoyPoints();
                            placement.requestContent();
                        }

                        public void onContentReady(TJPlacement placement) {
                            AdLog.log(tag, "TAPJOY onContentReady");
                        }

                        public void onContentShow(TJPlacement placement) {
                            AdLog.log(tag, "TAPJOY 開いた");
                        }

                        public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
                        }

                        public void onRequestFailure(TJPlacement placement, TJError error) {
                            AdLog.log(tag, "TAPJOY onRequestFailure", error.code, error.message);
                            if (tapjoyStopped) return;
                            if (error.code == 0) return;
                            placement.requestContent();
                        }

                        public void onRequestSuccess(TJPlacement placement) {
                            AdLog.log(tag, "TAPJOY onRequestSuccess");
                        }

                        public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
                        }

                        public void onClick(TJPlacement placement) {
                        }
                    });
                    tapjoyWallPlacement.requestContent();
                }
            });
            Tapjoy.setDebugEnabled(AdSettings.debug);
        }

        if (settings.admobAdUnit.length() > 0 && settings.admobAppId.length() == 0) {
            host.utility.showWarning("", "ADMOB_APP_ID 未設定");
        }
        // Consent, and through it Mobile Ads and the AdMob and AppLovin preloads, starts only when
        // an AdMob app id is set.
        if (settings.admobAppId.length() > 0) {
            requestConsent();
        }

        applyAdConfig();
    }

    @Override
    public boolean isAdShowable() {
        return !adRemoved && adsUsable && !adPaused && !adsenseStopped;
    }

    /**
     * True only when banner 0 exists and already has an ad view; onStartAds unpauses when this is
     * false.
     */
    @Override
    public boolean hasMainBanner() {
        return banners.get(0) != null && banners.get(0).adView != null;
    }

    @Override
    public boolean isReviewEnabled() {
        return reviewEnabled;
    }

    /**
     * Checks weights only, not ageRating; with ageRating 0, showWallAd ignores these weights and
     * uses PRadmob.
     */
    @Override
    public boolean canShowWallAd() {
        for (int i = 0; i < wallKeys.length; i++) {
            if (getWeight(wallKeys[i]) != 0) return true;
        }
        return false;
    }

    /**
     * Works on a snapshot of the ids and checks each one again, so ids removed in the meantime are
     * skipped.
     */
    @Override
    public void resetBanners() {
        host.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Object[] keys = banners.keySet().toArray();
                for (int i = 0; i < keys.length; i++) {
                    if (banners.containsKey(keys[i])) {
                        banners.get(keys[i]).restartAds();
                    }
                }
            }
        });
    }

    /**
     * The Adfurikun wall and interstitial state is finalized only when a wall id is set. Both
     * video objects are destroyed and nulled, so their pending 60 s reloads do nothing; then each
     * banner is destroyed and the map cleared.
     */
    @Override
    void onDestroyAds() {
        AdLog.log(tag, "onDestroy()");
        if (settings.adfuriWallId.length() > 0) {
            AdfurikunWallAd.adfurikunWallAdFinalizeAll();
            AdfurikunIntersAd.adfurikunIntersAdFinalizeAll();
        }
        if (movieReward != null) {
            movieReward.onDestroy();
            movieReward = null;
        }
        if (movieInter != null) {
            movieInter.onDestroy();
            movieInter = null;
        }
        onDestroyHook();
        for (AdBanner a : banners.values()) {
            a.destroy();
        }
        banners.clear();
    }

    /**
     * A set endAdPending is consumed and reported as shown. Otherwise the end ad needs a drawn
     * endADFURI, a nonzero ageRating and index 1 loaded, and in any other case the method returns
     * false. Only the custom close callback acts: it tells the game and finishes the activity.
     */
    @Override
    public boolean showEndAd() {
        if (settings.adfuriEndAdDisabled) return false;
        if (endAdPending) {
            endAdPending = false;
            return true;
        }
        final String key = pickWeightedAd(endKeys, new ArrayList<String>());
        if (key == null) return false;
        if (ageRating == 0) return false;
        if (!key.equals("endADFURI")) return false;
        if (!AdfurikunIntersAd.isLoadFinished(1)) return false;
        AdfurikunIntersAd.showIntersAd(host.activity, 1, new OnAdfurikunIntersAdFinishListener() {

            public void onAdfurikunIntersAdClose(int adType) {
            }

            public void onAdfurikunIntersAdError(int adType, int status) {
            }

            public void onAdfurikunIntersAdMaxEnd(int adType) {
            }

            public void onAdfurikunIntersAdSkip(int adType) {
            }

            @Override
            public void onAdfurikunIntersAdCustomClose(int adType) {
                host.game.onEndAdClosed();
                host.activity.finish();
            }
        });
        return true;
    }

    /**
     * Pauses the video objects and the Adfurikun icons; banners are not touched here.
     */
    @Override
    void onPauseAds() {
        AdLog.log(tag, "****************  onPause()  *******************");

        if (movieReward != null) {
            movieReward.onPause();
        }
        if (movieInter != null) {
            movieInter.onPause();
        }
        pauseIconAds();
        onPauseHook();
    }

    @Override
    void onResumeAds() {
        AdLog.log(tag, "****************  onResume()  *******************");

        if (movieReward != null) {
            movieReward.onResume();
        }
        if (movieInter != null) {
            movieInter.onResume();
        }
        resumeIconAds();
        onResumeHook();
    }

    /**
     * Unpauses when paused or when banner 0 has no ad view, then may show a back cutin (subject to
     * CUTinBACK), then forwards onStart to the videos and, when a key is set, to Tapjoy.
     */
    @Override
    void onStartAds() {
        AdLog.log(tag, "****************  onStart() isAdPause:" + adPaused, "  isAdRun:" + hasMainBanner());
        if (adPaused || !hasMainBanner()) {
            setAdPause(false);
        }
        showCutinOnBack();

        if (movieReward != null) {
            movieReward.onStart();
        }
        if (movieInter != null) {
            movieInter.onStart();
        }

        if (settings.tapjoyKey.length() > 0) {
            Tapjoy.onActivityStart(host.activity);
        }
    }

    /**
     * Sets adPaused directly rather than through setAdPause, so banners and icons are not hidden
     * here; onStartAds later sees the flag and calls setAdPause(false).
     */
    @Override
    void onStopAds() {
        AdLog.log(tag, "****************  onStop()  *******************");
        adPaused = true;
        for (AdBanner a : banners.values()) {
            a.onStop();
        }

        if (movieReward != null) {
            movieReward.onStop();
        }
        if (movieInter != null) {
            movieInter.onStop();
        }
        if (settings.tapjoyKey.length() > 0) {
            Tapjoy.onActivityStop(host.activity);
        }
    }

    /**
     * Returns 0 without scheduling anything when icons cannot show, otherwise iconNum at once,
     * before the UI work runs; no icon is built without an Adfurikun icon key. For each index
     * (offset + i, i below 100) a frame is created or a detached one reused, then placed, filled
     * and attached to rootLayout, while frames still attached are left alone. ad_pos rows give x,
     * y, width and height in layout units, and a nonzero ad_dpos row slides the frame in from that
     * offset over 1 ms.
     */
    @Override
    public int createAdIcons(final float[][] ad_pos, final float[][] ad_dpos, final int iconNum, final int offset) {
        try {
            if (!canShowAdIcon()) return 0;
            host.activity.runOnUiThread(new Runnable() {
                @SuppressLint("NewApi")
                @Override
                public void run() {
                    AdLog.log(tag, "adIconName", "iconADFURI");
                    if (settings.adfuriIconKey.length() > 0) {
                        AdLog.log(tag, "global.g.i_to_a_scale", host.display.scale, host.baseScale);
                        int CELL_WIDE = 75;
                        // 75 base-scale units converted to layout units: with scale 2 and
                        // baseScale 1 it is 37.5, so the ad view below is laid out 75 px square.
                        float LAYOUT_WIDE = CELL_WIDE / (host.display.scale / host.baseScale);
                        for (int i = 0; i < iconNum && i < 100; i++) {
                            int index = i + offset;
                            final int id = 400 + index;
                            FrameLayout fl = adIconLayouts.get(id);
                            if (fl == null || fl.getParent() == null) {
                                View subView = null;
                                // A detached frame keeps its old ad view, which is taken out and
                                // reused instead of creating a new AdfurikunLayout.
                                if (fl != null && fl.getChildCount() != 0) {
                                    subView = fl.getChildAt(0);
                                    fl.removeAllViews();
                                }
                                AdLog.log(tag, "fl", fl, subView);
                                if (fl == null || subView == null) {
                                    if (fl == null) {
                                        fl = new FrameLayout(host.activity);
                                        fl.setBackgroundColor(Color.BLACK);
                                    }
                                    AdfurikunLayout a = new AdfurikunLayout(host.activity);
                                    subView = a;
                                    a.setAdfurikunAppKey(settings.adfuriIconKey);
                                    a.setTransitionType(-2);
                                    a.startRotateAd();
                                    a.onResume();
                                }
                                // The frame is one pixel larger than the scaled icon in each
                                // direction; width 40 at scale 2 gives 81 px.
                                fl.setLayoutParams(new FrameLayout.LayoutParams((int) (ad_pos[i][2] * host.display.scale + 1), (int) (ad_pos[i][3] * host.display.scale + 1)));
                                fl.removeAllViews();
                                boolean skipMove = false;
                                // If a removal slide is recorded for this id it is cancelled, and
                                // the entry slide starts from the frame's current position.
                                if (iconAnimators.containsKey(id)) {
                                    skipMove = true;
                                    iconAnimators.get(id).cancel();
                                    iconAnimators.remove(id);
                                }
                                // Pixel position, e.g. x 40 with iconOffsetX 0, scale 2 and
                                // offsetX 10 gives 90.
                                float x = (ad_pos[i][0] + AdHost.iconOffsetX) * host.display.scale + host.display.offsetX;
                                float y = (ad_pos[i][1] + AdHost.iconOffsetY) * host.display.scale + host.display.offsetY;
                                if (ad_dpos[i][0] == 0 && ad_dpos[i][1] == 0) {
                                    fl.setX(x);
                                    fl.setY(y);
                                } else {
                                    float fromX = ad_dpos[i][0] * host.display.scale + x;
                                    float fromY = ad_dpos[i][1] * host.display.scale + y;
                                    if (skipMove) {
                                        fromX = fl.getX();
                                        fromY = fl.getY();
                                    }
                                    PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("translationX", fromX, x);
                                    PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("translationY", fromY, y);
                                    ObjectAnimator.ofPropertyValuesHolder(fl, pvhX, pvhY).setDuration(1).start();
                                }

                                if (subView != null) {
                                    LinearLayout.LayoutParams pa = new LinearLayout.LayoutParams((int) (host.display.scale * LAYOUT_WIDE), (int) (host.display.scale * LAYOUT_WIDE));
                                    fl.addView(subView, pa);
                                    // The ad view is scaled about its centre by width /
                                    // LAYOUT_WIDE and shifted so that centre sits near mid-frame:
                                    // width 50, LAYOUT_WIDE 37.5 and scale 2 give a scale of 1.33
                                    // and an x shift of 12.5 px, placing the 75 px view's centre
                                    // at 50 px. The y shift adds 2 units downward.
                                    subView.setScaleX(ad_pos[i][2] / LAYOUT_WIDE);
                                    subView.setScaleY(ad_pos[i][3] / LAYOUT_WIDE);
                                    subView.setX(-((LAYOUT_WIDE / 2) - (ad_pos[i][2] / 2)) * host.display.scale);
                                    subView.setY((-((LAYOUT_WIDE / 2) - (ad_pos[i][3] / 2)) + 2) * host.display.scale);
                                    // On top of the ad view go an AdIconView tagged with the icon
                                    // index and a label 12 units high along the bottom edge.
                                    fl.addView(new AdIconView(host, "ad", "[a]" + host.settings.iconTitle, "iconADFURI_" + id % 100), new LinearLayout.LayoutParams((int) (ad_pos[i][2] * host.display.scale), (int) (ad_pos[i][3] * host.display.scale)));
                                    TextView text = new TextView(host.activity);
                                    text.setText(AdHost.isJapanese ? "おすすめゲーム！" : "MORE GAMEs!");
                                    text.setTextColor(Color.rgb(255, 255, 255));
                                    text.setTextSize(TypedValue.COMPLEX_UNIT_PX, (AdHost.isJapanese ? 8 : 10) * host.display.scale);
                                    text.setTypeface(host.display.getTypeface(null));
                                    text.setY((ad_pos[i][3] - 12) * host.display.scale);
                                    text.setGravity(Gravity.CENTER);
                                    fl.addView(text, new FrameLayout.LayoutParams((int) (ad_pos[i][2] * host.display.scale), (int) (12 * host.display.scale)));
                                }
                                adIconLayouts.put(id, fl);
                                host.rootLayout.addView(fl);
                            }
                        }
                        // Makes all stored frames visible, checking canShowAdIcon again.
                        showAdIcons();
                    }
                }
            });
        } catch (IllegalArgumentException ie) {

        }
        return iconNum;
    }

    /**
     * Only affects later show and create calls through canShowAdIcon; icons already shown stay up.
     */
    @Override
    public void setIconPaused(boolean paused) {
        iconPaused = paused;
    }

    int getWeight(String key) {
        return adWeights.containsKey(key) ? adWeights.get(key) : 0;
    }

    /**
     * Ignored entirely while admobOpened is set. Pausing hides each banner and the icons.
     * Unpausing only clears the flag unless adsense is running and opEnded is set; then icons are
     * shown, and each banner is asked to retry later unless a fresh randomInt(20) draw returns 0,
     * in which case the server config is fetched instead. The value logged just above comes from a
     * separate draw, not the one tested.
     */
    @Override
    public void setAdPause(boolean pause) {
        AdLog.log(tag, "setAdPause(" + pause + ")  OP終:" + opEnded, "  admob広告open:" + admobOpened);
        if (admobOpened) return;

        adPaused = pause;
        if (pause) {
            for (Integer id : banners.keySet()) {
                setBannerHidden(id, true);
            }
            hideAdIcons();
        } else if (!adsenseStopped && opEnded) {
            showAdIcons();
            AdLog.log(tag, "global.util.random(20):" + host.utility.randomInt(20));
            if (host.utility.randomInt(20) != 0) {
                for (AdBanner ad : banners.values()) {
                    if (!isAdRemoved()) ad.retryLater(1);
                }
            } else fetchAdServerData();

        }
    }

    /**
     * Unlike setAdPause(false), this restarts each banner directly and does not require opEnded;
     * it is refused when adRemoved is set or used is 0.
     */
    @Override
    public void enableAds() {
        if (adRemoved) return;
        if (this.getWeight("used") == 0) return;
        adsenseStopped = false;
        adPaused = false;
        for (AdBanner ad : banners.values()) {
            ad.startAds();
        }
        showAdIcons();
    }

    // picks one key at random, weighted by its configured value, and removes it from the list
    String pickWeightedAd(String[] candidates, ArrayList<String> excludeList) {
        // An empty list is refilled with the candidates of positive weight, and a non-empty one is
        // reused, which lets showCutinAd redraw from what is left. Keys are tested in order with
        // randomInt(sum) < weight, each then subtracted from sum. Example: cutADFURI 3 and
        // cutADMOB 1 give sum 4; cutADFURI wins on a draw below 3, else cutADMOB is tested with
        // randomInt(1) < 1. If no key is picked, the list is cleared and null returned.
        if (excludeList.size() == 0) {
            for (int j = 0; j < candidates.length; j++) {
                if (getWeight(candidates[j]) > 0) {
                    excludeList.add(candidates[j]);
                }
            }
        }
        int sum = 0;
        for (String key : excludeList) {
            sum += getWeight(key);
            AdLog.log(tag, "ad抽出:" + key, " 確率:" + getWeight(key), " 全確率:" + sum);
        }
        for (String key : excludeList) {
            int w = getWeight(key);
            AdLog.log(tag, "ad選択:" + key, " 確率:" + w, " 全確率:" + sum);
            // Keys whose weight has dropped to 0 or less since the list was built are passed over.
            if (sum <= 0 || w <= 0) {
                sum -= w;
                continue;
            }
            if (host.utility.randomInt(sum) < w) {
                excludeList.remove(key);
                return key;
            }
            sum -= w;
        }
        excludeList.clear();
        return null;
    }

    /**
     * Called by the game once a frame on the UI thread; each banner builds, loads and swaps its
     * views here.
     */
    @Override
    public void update() {
        for (AdBanner b : banners.values()) {
            b.update();
        }
    }

    /**
     * Forwards to the banner's setBackground; unknown ids are ignored.
     */
    @Override
    public void setBannerContent(int id, String adKey, int extra, int interval) {
        AdBanner bn = banners.get(id);
        if (bn != null) bn.setBackground(adKey, extra, interval);
    }
}
