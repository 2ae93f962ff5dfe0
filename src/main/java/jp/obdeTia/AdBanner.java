/*
 * Manages one ad banner slot above the game view. It chooses between an in-house image ad and
 * three ad SDK views (AdMob, Adfurikun, AppLovin), builds the chosen view inside bannerLayout, and
 * positions, scales and removes it. Most work is deferred through flags: startAds and restartAds
 * pick a network and set loadPending or pendingEntry, and update then does the pending deletes and
 * builds. In-house ads are decoded on a background task, either from a disk cache or from the
 * server, shown for a fixed time, and then replaced by the picked network. Failures raise counters
 * that change the next pick or pause loading for 30 seconds.
 */
package jp.obdeTia;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.os.AsyncTask;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import jp.tjkapp.adfurikunsdk.AdfurikunLayout;

class AdBanner extends AdBannerBase{
    /**
     * failCount counts failures across all networks and is reset when a load succeeds; above 10,
     * restartAds pauses for 30 seconds. admobFailCount steers picks away from AdMob.
     * applovinCounter stays at -1 while no AppLovin refresh count is running.
     */
    int adfuriIndex = 0, failCount = 0, admobFailCount = 0, applovinCounter = -1, alignY = -1;
    /**
     * verticalAlign is derived in setAlignY and used only by calcPosY.
     */
    private int bannerId = 0, verticalAlign;
    private float posX = -1,posY = -1;
    /**
     * deleteAds and loadPending are requests that the next update acts on: one removes the current
     * views, the other builds the view for currentNetwork.
     */
    boolean adOpened, deleteAds = false, stopped = false, loadPending = false, hidden = false,
            rotating = true;
    private int size = 50,alignX = -1;
    /**
     * Full-screen holder for bannerLayout. It is attached to the root layout only when the
     * constructor is asked to set the base size.
     */
    FrameLayout container = null;
    private AdView admobView = null;
    /**
     * adView is whichever view addAdView added last. clickOverlay exists only while the banner is
     * non-interactive.
     */
    View clickOverlay = null,adView = null;
    /**
     * Passed to AdPicker when an in-house ad is chosen.
     */
    String targetTag = null;
    private AdSettings settings;
    private AdController controller;
    private AdHost host;
    FrameLayout bannerLayout = null;
    /**
     * Non-null while the placeholder from showFakeAd is up. During that time update returns early,
     * so no loads start.
     */
    private Timer fakeAdTimer;
    boolean destroyed = false;

    /**
     * scale is applied to bannerLayout as a whole. offsetX and offsetY come from setBackground and
     * shift the ad inside the background image.
     */
    private float scale = 1;
    private int offsetX = 0,offsetY = 0;

    /**
     * The display offset and all positions here are in game units; they are multiplied by
     * host.display.scale to get pixels.
     */
    AdBanner(AdHost host,final int alignX,final int alignY,boolean deleteBought,
              int size,final boolean isSetBaseSize,int bannerId){
        this.bannerId = bannerId;
        init(host);
        if(isSetBaseSize){
            host.activity.runOnUiThread(new Runnable(){ public void run(){
                // Covers the whole scaled game screen. The almost transparent background (alpha 1
                // of 255) still gives the container something to draw.
                container.setLayoutParams(new FrameLayout.LayoutParams(
                        (int)(AdHost.screenWidth * host.display.scale), (int)(AdHost.screenHeight * host.display.scale)));
                container.setX(host.display.offsetX);
                container.setY(host.display.offsetY);
                container.setBackgroundColor(Color.argb(1,255,255,255));
                host.rootLayout.addView(container);
            }});
        }

        // These run before size is assigned, so the positions computed here use the default width
        // for size 50. addAdView recomputes the position later with the final size.
        setAlignX(alignX);
        setAlignY(alignY);
        this.size = size;

        bannerLayout = new FrameLayout(host.activity);
        host.activity.runOnUiThread(new Runnable(){public void run(){
            // Adding 0.5 before the int cast rounds to the nearest pixel. For example, 320 × 1.5 +
            // 0.5 = 480.5, which becomes 480.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    (int)(getWidthPx() * host.display.scale + 0.5f),
                    (int)(AdBanner.this.size * host.display.scale + 0.5f));
            //基本的な位置を設定
            if(bannerLayout.getParent() == null){
                container.addView(bannerLayout, params);
            }else{
                bannerLayout.setLayoutParams(params);
            }
        }});
    }

    /**
     * Every flag must allow ads. Both startAds and restartAds return early when this is false.
     */
    private boolean canDisplay() {
        return !controller.isAdRemoved() && !stopped && !destroyed
                && !controller.adsenseStopped && !controller.adPaused
                && controller.adsUsable && controller.opEnded;
    }

/*--------------------Update--------------------*/
    public void update(){
        // After destroy, no flag is processed any more, including a pending deleteAds.
        if(destroyed){
            return;
        }

        if(deleteAds){
            deleteAdViews();
            deleteAds = false;
        }


        // While the placeholder timer is running, in-house and network loads wait. They start on
        // the first update after the timer task clears fakeAdTimer.
        if(fakeAdTimer != null){return;}

        //依頼があるやつを開始
        if(pendingEntry != null){
            // An in-house entry chosen by pickOwnAd is loaded before any network build, and it is
            // not blocked by loadPending.
            loadOwnAd(pendingEntry);
        }

        if(loadPending){
            if(adView != null){deleteAdViews();}
            // A stop that arrives after the request was queued drops the request and leaves the
            // slot empty.
            if(stopped){loadPending = false;deleteAdViews();return;}

            // Cleared before building, so a build that picks again (an empty Adfurikun key) keeps
            // the request that pick makes.
            loadPending = false;
            AdLog.log("adTrace","アド作成:"+currentNetwork+"  adView="+ adView);
            // Any other value, including the empty string that onStop sets, runs startAds again to
            // pick a new network.
            if(currentNetwork.equals("adMob")){makeAdMob();}
            else if(currentNetwork.equals("adfuri")){makeAdfuri();}
            else if(currentNetwork.equals("applovin")){makeApplovin();applovinCounter = 0;}
            else {startAds();}
        }
        // Deletion happens on the next update, so a removal purchase clears a view that is already
        // shown.
        if(controller.adRemoved && adView != null){deleteAds = true;}

        if(applovinView != null){
            if(applovinCounter >= 0){
                applovinCounter++;
                // Requests a fresh AppLovin ad every 450 calls to update. For example, the counter
                // reaching 450, 900 and so on triggers loadNextAd.
                if(applovinCounter % 450 == 0){
                    applovinView.loadNextAd();
                }
            }
        }
    }

    EffectHolder effect = null;


    /**
     * The BufferedInputStream can mark and reset the stream. The mark keeps up to inSize bytes
     * re-readable so the decoder can go back to the start. The stream is closed here, so callers
     * must not reuse it.
     */
    private Movie decodeGif(InputStream is, int inSize) throws IOException  {
        Movie movie;
        BufferedInputStream bis = new BufferedInputStream(is);
        bis.mark(inSize);
        movie = Movie.decodeStream(bis);
        bis.close();
        return movie;
    }

    /**
     * Identity of the in-house view on screen. The hand-off timer in showOwnAd compares against it
     * to tell whether that view was already replaced.
     */
    AdImageView currentAd = null;
    /**
     * Set by pickOwnAd and consumed (cleared) by loadOwnAd on the next update.
     */
    AdEntry pendingEntry = null;

    private void loadOwnAd(AdEntry entry){
        if(entry == null){return;}

        AdLog.log("adTrace","自社ロード？ appId=", entry.appId ,"  サイズ:", size);
        pendingEntry = null;

        // Key shared by the memory caches and the server file name. It combines the app id, the
        // banner size and a suffix derived from the entry's label for that size.
        final String bannerName = entry.appId +size+"_"+ host.cache.keySuffix(entry.getLabel(size));

        // Decoded images are kept per key in the controller, so a repeat pick is shown without any
        // I/O.
        if(controller.drawableCache.containsKey(bannerName)){
            AdLog.log("adTrace","ロード済み");
            showOwnAd(controller.drawableCache.get(bannerName),null, entry.appId);
            return;
        }
        if(controller.movieCache.containsKey(bannerName)){
            AdLog.log("adTrace","ロード済み");
            showOwnAd(null,controller.movieCache.get(bannerName), entry.appId);
            return;
        }

        // Network and file I/O run off the UI thread. showOwnAd switches back to the UI thread
        // itself.
        new AsyncTask<Object, Void, Void>(){
            Drawable drawable;Movie movie;
            boolean isGif=false;
            String errorName = ""; String errorDetail = "";
            //どこまで進んだかをエラー報告用に記録する
            int errorStage=-1;

            @Override protected Void doInBackground(Object... p) { //doInBackgroundはAsyncTaskで非同期に実行される処理
                AdLog.log("adTrace", "自社 ロード開始");
                // A size of -1 means this entry has no disk cache. Any other value becomes part of
                // the cache file name, so a changed size makes a new cache file.
                int cacheSize = entry.getSize(size);
                final String ext = entry.getExt(size);
                isGif = ext.equals("gif");
                final String cacheName = bannerName+"_"+ext+"_"+cacheSize;

                try {
                    // The server file name adds "_j" or "_e" for the device language, then the
                    // extension.
                    AdLog.log("adTrace", "URLConnection",
                            settings.serverUrl + "adBannerImage/" + bannerName + "_"
                                    + (AdHost.isJapanese ? "j" : "e") + "." + ext);
                    if(cacheSize == -1) {
                        URL url = new URL(settings.serverUrl + "adBannerImage/" + bannerName + "_"
                                + (AdHost.isJapanese ? "j" : "e") + "." + ext);
                        URLConnection urlCon = url.openConnection();
                        // Both timeouts are 2 seconds, so a stalled server ends in an exception,
                        // which the catch below turns into a failed load.
                        urlCon.setReadTimeout(2000);
                        urlCon.setConnectTimeout(2000);
                        InputStream is = urlCon.getInputStream();

                        // For GIFs, the content length is used as the mark limit in decodeGif.
                        if (isGif) {movie = decodeGif(is,urlCon.getContentLength());
                        }else {
                            drawable = DrawableContainer.createFromStream(is, "");
                        }

                        is.close();
                        if(movie != null || drawable != null) {
                            // Drawables are mutated before caching so that changes to the cached
                            // copy stay separate from other users of the same image.
                            if(movie != null){controller.movieCache.put(bannerName, movie);
                            }else{controller.drawableCache.put(bannerName, drawable.mutate());}
                            showOwnAd(drawable,movie, entry.appId);
                        }

                    }else {
                        //キャッシュから取る
                        errorStage = 0;
                        // Cached banners are read from a file named by bannerName, extension and
                        // size.
                        InputStream in = host.cache.openStream(cacheName);
                        errorStage = 1;
                        if(in == null){ //キャッシュがなければ、本体のサーバーからDL
                            URL url = new URL(settings.serverUrl + "adBannerImage/" + bannerName + "_"
                                    + (AdHost.isJapanese ? "j" : "e") + "." + ext);
                            URLConnection urlCon = url.openConnection();
                            urlCon.setReadTimeout(2000);
                            urlCon.setConnectTimeout(2000);

                            // A GIF's byte length is stored beside the file, because decodeGif
                            // needs it again when reading from the cache later.
                            if(isGif){host.cache.saveSize(cacheName + "_size",urlCon.getContentLength());}
                            host.cache.saveStream(cacheName,urlCon.getInputStream());

                            errorStage = 2;
                            in = host.cache.openStream(cacheName);
                            errorStage = 3;
                        }else{AdLog.log("adTrace", "URLConnection 保存済み", cacheName);errorStage = 101;}
                        if(in != null){
                            errorStage++;
                            if(isGif){
                                movie = decodeGif(in, host.cache.loadSize(cacheName + "_size"));
                                errorStage++;
                            }else {
                                drawable = DrawableContainer.createFromStream(in, "");
                                errorStage++;
                            }
                            in.close();
                            // A decode that yields nothing adds 1000, so 1005 means a freshly
                            // downloaded file failed to decode and 1103 means a cached one did.
                            if(movie == null && drawable == null) {
                                errorStage +=1000;errorName = "draw_Null";
                                InputStream  sizeCheck = host.cache.openStream(cacheName);
                                if (sizeCheck != null) {
                                    byte[] buffer = new byte[5 * 1024];
                                    int sumByte = 0, length = 0;
                                    // Re-reads the whole cached file in 5 KB chunks only to report
                                    // its byte count.
                                    while ((length = sizeCheck.read(buffer, 0, buffer.length)) != -1)
                                        sumByte += length;
                                    sizeCheck.close();
                                    errorDetail = "inSize_" + sumByte + "byte";
                                }else{errorDetail = "";}

                                //空のファイルは壊れているので削除する
                                if(errorDetail != null && errorDetail.equals("inSize_0byte")){   host.activity.deleteFile(cacheName); }
                            }
                            else{
                                if(movie != null){controller.movieCache.put(bannerName, movie);
                                }else{controller.drawableCache.put(bannerName,drawable.mutate());}
                                showOwnAd(drawable,movie, entry.appId);
                            }
                        }else{errorStage +=10000;errorName = "in_Null";errorDetail = "";}
                    }
                } catch (Exception e) { e.printStackTrace();
                    // The stage stays wherever the exception interrupted it, so the report shows
                    // how far the load got.
                    errorName = e.getClass().getName();
                    errorDetail = e.getLocalizedMessage();
                }
                AdLog.log("adTrace", "ロードできた？ gif:", movie != null, "  png:", drawable != null);
                if(movie == null && drawable == null) {
                    AdLog.log("adTrace", "loadOwnBanner doInBackground NG", bannerName, errorStage, errorName, errorDetail);
                    // On failure the next update builds the picked network's ad instead.
                    loadPending = true;
                    if(errorStage >= 0){
                        // Reports the banner key, error name, detail with language, and stage to
                        // the server. This happens only when the cached path was taken.
                        NetHelper.ServerRequest request = new NetHelper.ServerRequest("otherPHP/bannerBreakDataSet.php") {};
                        host.net.enqueue(request);
                        request.addParam("bName", bannerName);
                        request.addParam("eName", errorName);
                        request.addParam("error", errorDetail + " " + (!AdHost.isJapanese ? "e" : "j"));
                        request.addParam("eStat", "" + errorStage);
                        request.send();
                    }
                }
                return null;
            }
        }.execute(this);
    }

    private void showOwnAd(final Drawable drawable, final Movie movie, final String appId){
        // Runs on the background task thread. The stop check is made before any UI work is queued.
        if(stopped){return;}
        if(effect != null){effect.release();effect = null;}
        AdLog.log("adTrace", "自社セット :", appId);
        // Nothing is shown if neither image decoded or the id is missing. Removing the old effect
        // above still happens in that case.
        if(drawable == null && movie == null || appId == null){return;}

        host.activity.runOnUiThread(new Runnable(){ public void run() {
            // The entry is looked up again by id so the click link comes from the current ad list.
            // An id that is no longer listed sets loadPending instead.
            AdEntry entry = AdEntry.findByAppId(host.adList, appId);
            if(entry != null){
                if(drawable != null){
                    if(blurEnabled){
                        //GLスレッドでエフェクト用のBitmapを作る
                        host.glView.queueEvent(new Runnable(){ public void run() {
                            // Runs on the GL thread and copies the bitmap into a mutable ARGB_8888
                            // bitmap. The ImageView then gets no drawable, because the game draws
                            // the blurred image.
                            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap().copy(Bitmap.Config.ARGB_8888, true);
                            effect = new EffectHolder(host.display, bitmap);
                        }});
                    }
                    adView = currentAd = new AdImageView(host.activity, blurEnabled ? null : drawable,
                            host.adLinkBase + entry.link);
                }else{
                    adView = currentAd = new AdImageView(host.activity, movie, host.adLinkBase + entry.link);
                    // Animated ads are sized to the slot in pixels, for example 320 × 50 at scale
                    // 1.
                    currentAd.setMovieSize((int)(getWidthPx() * host.display.scale), (int)(size * host.display.scale));
                }
                currentAd.appId = appId;
                currentAd.placement = "banner" + size;
                currentAd.host = host;
                currentAd.setMinimumWidth((int)(getWidthPx() * host.display.scale));
                currentAd.setMinimumHeight((int)(size * host.display.scale));
                // Only the non-interactive case needs a call; views otherwise keep their default.
                if(!interactive){currentAd.setInteractive(interactive);}
                addAdView(currentAd, new LinearLayout.LayoutParams(
                        (int)(getWidthPx() * host.display.scale),
                        (int)(size * host.display.scale)));

                final AdImageView shownAd = currentAd;
                //一定時間表示したら他社の広告へ切り替える
                new Timer().schedule(new TimerTask(){@Override public void run() {
                    if(shownAd == currentAd){
                        AdLog.log("adTrace", "自社 表示終わり  次の他社=", currentNetwork);
                        deleteAds = true;
                        loadPending = true;
                    }else{
                        AdLog.log("adTrace", "自社 削除しようとしたら すでに削除済み");
                    }
                }}, (AdSettings.debug ? 3 : 10) * 1000);
                return;
            }
            loadPending = true;
        }});
    }

    //移動       画像のある個所= adView
    private void updatePosition(){
        // The positions are computed on the calling thread and applied on the UI thread.
        posX = calcPosX();
        posY = calcPosY();
        host.activity.runOnUiThread(new Runnable(){ public void run() {
            applyPosition(posX,posY);
        }});
    }

    private void applyPosition(float posX,float posY){
        // The constructor's setAlign calls can reach this before bannerLayout exists.
        if(bannerLayout == null){return;}
        bannerLayout.setX(posX * host.display.scale);bannerLayout.setY(posY * host.display.scale);
        bannerLayout.setScaleX(scale);bannerLayout.setScaleY(scale);
        if(adView != null) {
            adView.setX(offsetX * host.display.scale);
            adView.setY(offsetY * host.display.scale);

            // For medium rectangles, network views are shifted and scaled for the gap between
            // unitSize and the display scale. In-house ads get no shift. Adfurikun views keep only
            // the vertical shift.
            if (size == 250) {
                float mx = 0;
                float my = 0;
                // For example, width 300, unitSize 1 and scale 2 give mx = 300 × 0.5 = 150 and my
                // = 250 × 0.5 = 125.
                mx = getWidthPx() * (1 - (host.unitSize / host.display.scale));
                if(currentAd != null){mx = 0;}
                if(adfuriView != null){mx = 0;}
                my = size * (1 - (host.unitSize / host.display.scale));
                if(currentAd != null){my = 0;}


                // When the display is smaller than a unit, for example scale 0.75 with unitSize 1,
                // s is 0.75. Then mx = 300 × (1 − 1.333) × 0.75 = −75, and the network view is
                // scaled down to 75%.
                if (host.display.scale / host.unitSize < 1) {
                    float s = host.display.scale / host.unitSize;
                    mx = mx * s;
                    my = my * s;
                    if(currentAd == null) {
                        adView.setScaleX(s);
                        adView.setScaleY(s);
                    }
                }
                adView.setX(offsetX * host.display.scale + mx);
                adView.setY(offsetY * host.display.scale + my);
            }
        }
        // The overlay follows the ad's offset so it stays over the ad.
        if(clickOverlay != null){
            clickOverlay.setX(offsetX * host.display.scale);
            clickOverlay.setY(offsetY * host.display.scale);
        }
    }
//--------------------------------バナー本体------------------------------------------------------------
    private AdfurikunLayout adfuriView  = null;
    AppLovinAdView applovinView = null;

    /**
     * Network name set by restartAds and read by update when loadPending is set. The names it
     * compares against are "adMob", "adfuri" and "applovin".
     */
    private String currentNetwork = "";

    /**
     * Passed to pickWeightedAd on every pick and cleared by startAds before a fresh round.
     */
    private ArrayList<String> triedNetworks = new ArrayList<>();

    /**
     * Both flags are set by setState and read when the next view is built, so they affect only
     * views created afterwards.
     */
    boolean interactive = true;
    boolean blurEnabled = false;


    private void makeAdMob() {
        // Only one AdMob view is kept; it is cleared only by deleteAdViews.
        if(admobView != null){return;}
        AdLog.log("adTrace","adMobMake");
        AdRequest adRequest = new AdRequest.Builder().build();
        admobView = new AdView(host.activity); // アドビューの生成
        admobView.setAdUnitId(settings.admobAdUnit);
        // Size 50 uses the standard banner. Every other size uses the medium rectangle.
        admobView.setAdSize(size == 50 ? AdSize.BANNER : AdSize.MEDIUM_RECTANGLE);
        admobView.setAdListener(new AdListener() {
            @Override public void onAdLoaded() {
                // A success clears both failure counters, so the fallback to AppLovin resets.
                admobFailCount = 0;failCount = 0;
            }@Override public void onAdOpened() {controller.admobOpened = true;
            }@Override public void onAdClosed() {controller.admobOpened = false;
            }@Override public void onAdFailedToLoad(LoadAdError error) {
                AdLog.log("adTrace", "adMob error", error.getMessage());
                // Each failure raises both counters and picks again. Two AdMob failures in a row
                // make restartAds switch to AppLovin.
                admobFailCount++;failCount++;restartAds();
            }
        });
        admobView.loadAd(adRequest);
        addAdView(admobView,new LinearLayout.LayoutParams(
                (int) (getWidthPx() * host.display.scale + 0.5F),
                (int)(size*host.display.scale + 0.5f)));
    }

    private void makeAdfuri() {
        AdLog.log("adTrace","adfuriView??? " + adfuriView);

        String key = "";
        // Medium rectangles use a fixed id chosen by adfuriIndex. Other sizes cycle through four
        // ids with the shared age counter; for example, age going from 4 to 5 picks index 1.
        if(size == 250){key = settings.adfuri250Ids[adfuriIndex];}else{
            controller.age ++;
            key = settings.adfuriAppIds[controller.age % 4];
        }
        // An empty id triggers a new pick at once. update cleared loadPending beforehand, so the
        // new pick's request survives.
        if(key.length() == 0){
            AdLog.log("adTrace","adfuriMake no key");
            restartAds();
        }else if(adfuriView == null){
            adfuriView = new AdfurikunLayout(host.activity);
            adfuriView.setAdfurikunAppKey(key);
            AdLog.log("adTrace","adfuriMake",key,host.display.scale,host.unitSize);
            addAdView(adfuriView,new LinearLayout.LayoutParams(
                    (int) (getWidthPx() * host.display.scale + 0.5F),
                    (int)(size*host.display.scale + 0.5f)));

            adfuriView.setTransitionType(-2);
            adfuriView.startRotateAd();
            adfuriView.onResume();
            // A rotate stop requested before this view existed is applied to the new view.
            if(!rotating){stopRotate();}
        }
    }

    private void makeApplovin() {
        if(applovinView != null){return;}

        AdLog.log("adTrace","applovinMake");
        // -1 stops update from counting until a load starts.
        applovinCounter = -1;
        applovinView = new AppLovinAdView(size == 50 ? AppLovinAdSize.BANNER : AppLovinAdSize.MREC,host.activity);

        applovinView.setAdLoadListener(new AppLovinAdLoadListener() {
            @Override public void adReceived(AppLovinAd ad){
                AdLog.log("adTrace", "applovinMake OK");
                // A received ad restarts the refresh count and clears the failure count.
                applovinCounter = 0;failCount = 0;
            }@Override public void failedToReceiveAd(int errorCode){
                AdLog.log("adTrace", "applovinMake error", errorCode);
                failCount++;restartAds();
            }
        });

        addAdView(applovinView,new LinearLayout.LayoutParams(
                (int) (getWidthPx() * host.display.scale + 0.5F),
                (int)(size*host.display.scale + 0.5f)));


        applovinView.loadNextAd();
    }

//--------------------------------Serve操作------------------------------------------------------------

    private void deleteAdViews() {
        // Destroys each SDK view and the in-house state, then detaches bannerLayout from the
        // container. addAdView re-attaches it on the next build.
        AdLog.log("adTrace","deleteAdsense() 画像サイズ:"+size);
        if(admobView != null){
            AdLog.log("adTrace","adMob 削除");
            admobView.destroy();admobView.setAdListener(null);admobView = null;
        }
        if(adfuriView != null){
            AdLog.log("adTrace","adfuri 削除");
            adfuriView.destroy();adfuriView = null;
        }
        if (applovinView != null) {applovinView.destroy();applovinView = null;}

        currentAd = null;
        if(effect != null){effect.release();effect = null;}
        if(bannerLayout != null){
            AdLog.log("adTrace","fixChildView 子数=",  bannerLayout.getChildCount());
            // Clears any running animation before the views are removed.
            if(adView != null){
                //アニメーションを解除しておく
                adView.clearAnimation();adView.invalidate();
            }
            bannerLayout.removeAllViews();
            if(bannerLayout.getParent() != null){container.removeView(bannerLayout);}
        }
        adView = null;
        clickOverlay = null;
    }

    private void addAdView(final View view, ViewGroup.LayoutParams params){
        // The view is still added, but deleteAds makes the next update remove it. This covers ads
        // that were turned off while the build was under way.
        if(controller.adRemoved || controller.adsenseStopped || controller.adPaused
                || !controller.adsUsable || destroyed){
            deleteAds = true;
            AdLog.log("adTrace","isDeleteAdsence=true in initLayout");
        }

        adView = view;

        bannerLayout.addView(view,params);
        // When taps go to the game, a transparent overlay is added over each new ad view.
        if(!interactive){addOverlay();}

        // Recomputed here, using the final size, each time a view is added.
        posX = calcPosX();posY = calcPosY();
        applyPosition(posX,posY);

        // A hidden banner keeps its layout so that startAds can reveal it without reloading.
        if(hidden){bannerLayout.setVisibility(View.INVISIBLE);
        }else{bannerLayout.setVisibility(View.VISIBLE);}

        AdLog.log("adTrace","initLayout ID:",(bannerId),hidden,bannerLayout.getAlpha(),
                container.getVisibility(),container.getAlpha());

        if(bannerLayout.getParent() == null){container.addView(bannerLayout);}
    }

/*--------------------表示のみ------------------------------------*/
    //広告の上にクリックとタッチを受ける透明なビューを重ねる
    void addOverlay(){
        // At most one overlay is added, and only over an existing ad.
        if(clickOverlay != null){return;}
        if(adView == null){return;}
        {
            clickOverlay = new View(host.activity);
            clickOverlay.setLayoutParams(
                    new FrameLayout.LayoutParams(
                            (int)(getWidthPx() * host.display.scale + 0.5F),
                            (int)(size*host.display.scale + 0.5f)));
            clickOverlay.setOnClickListener(new View.OnClickListener() { @Override
            public void onClick(View v) {
                AdLog.log("adTrace", "onClick onTouch onClick");
                // A click is reported to the game together with this banner's id.
                host.game.onBannerClick(bannerId);
            }});

            clickOverlay.setOnTouchListener(new View.OnTouchListener() { @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches are passed on to the host relative to the banner's origin, and then
                // consumed.
                if(bannerLayout != null){host.dispatchTouch(event,bannerLayout.getX(),bannerLayout.getY());}
                return true;
            }});

            bannerLayout.addView(clickOverlay);
        }
    }

    public void onStop(){
        AdLog.log("adTrace","banner_onStop() No:",bannerId);
        // Views are removed immediately. Clearing loadPending and the network stops update from
        // rebuilding them.
        deleteAdViews();
        if(fakeAdTimer != null){fakeAdTimer.cancel();fakeAdTimer = null;}
        currentNetwork = "";
        loadPending = false;
    }

/*--------------------起動------------------------------------*/
    void restartAds(){
        AdLog.log("adTrace","reStartAdsense() isAdPause:"+controller.adPaused,
                " isAdStop:"+controller.adsenseStopped, " 除去購入:"+controller.adRemoved,
                " isAdUse:"+ controller.adsUsable, " 選択onceSize:"+triedNetworks.size());

        // The purchase check below runs only if canDisplay passed.
        if(!canDisplay()){return;}
        if(controller.adRemoved){AdLog.log("adTrace","isDeleteAdsence isUserBuyAdsDelete");deleteAds = true;return;}


        // After more than 10 failures, loading pauses for 30 seconds and the counter starts over.
        if(failCount > 10){
            AdLog.log("adTrace","isDeleteAdsence=true in reStartAdsense 01");
            deleteAds = true;failCount = 0;
            retryLater(30);
            return;
        }


        // The old view is removed on the next update, before the new one is built.
        if(adView != null){deleteAds = true;AdLog.log("adTrace","isDeleteAdsence=true in reStartAdsense");}


        // Size 50 picks from the small banner keys. Every other size uses the Adfurikun
        // medium-rectangle keys.
        String[] net = (size == 50) ? AdController.adKeys : AdController.adfuri250Keys;
        currentNetwork = controller.pickWeightedAd(net,triedNetworks);
        if(size == 250 && currentNetwork != null){
            // The last three characters are dropped. For example, a pick of "adfuri250" would
            // become "adfuri", one of the names update compares against.
            currentNetwork = currentNetwork.substring(0,currentNetwork.length()-3);
        }

        // An age rating of 0 always starts from AdMob, before the fallbacks below.
        if(controller.ageRating == 0){currentNetwork = "adMob";}
        if(currentNetwork != null && currentNetwork.equals("adMob")){
            // With two or more AdMob failures, one pick goes to AppLovin and the count drops by
            // one. For example, a count of 2 becomes 1, so the following pick may try AdMob again.
            if(admobFailCount >= 2){currentNetwork = "applovin";admobFailCount--;}
        }


        // Only banner 0 may show AdMob. Other banners use Adfurikun, or AppLovin when the age
        // rating is 0.
        if(currentNetwork != null && currentNetwork.equals("adMob") && bannerId != 0){
            currentNetwork = controller.ageRating != 0 ? "adfuri" : "applovin";
        }

        //広告をセット
        AdLog.log("adTrace", "ad確定:", currentNetwork, "  画像サイズ:" + size);
        // No network available: count a failure and start a new round. Once failCount passes 10,
        // the recursion ends in retryLater.
        if(currentNetwork == null || currentNetwork.equals("")){
            failCount++;
            startAds();
        } else {
            loadPending = true;
            //失敗がなければ自社広告を先に試す
            if (failCount == 0) {
                if(pickOwnAd()){
                    loadPending = false;
                }
            }
            // Every successful pick also shows the short placeholder, which delays the build by
            // about half a second.
            showFakeAd();

        }

    }

    void retryLater(int sec){
        AdLog.log("adTrace", sec +"秒後 bannerID:" + bannerId + " 再開");
        // The Timer fires on its own thread, so startAds is posted back to the UI thread.
        new Timer().schedule(new TimerTask() { @Override public void run() {
            host.activity.runOnUiThread(new Runnable(){ public void run() { startAds(); }});
        }}, 1000 * sec);
    }

  /*--------------------以下共通------------------------*/
    public void setPosition(float posX,float posY){this.posX = posX;alignX = -1;this.posY = posY;alignY = -1;updatePosition();}
    /**
     * Giving an explicit Y clears vertical alignment.
     */
    public void setPosY(float posY){this.posY = posY;setAlignY(-1);}
    public void setAlignX(int align){this.alignX = align;updatePosition();}
    public void setAlignY(int align){
        // Alignment 0 (top) maps to -1, alignment 1 (bottom) to 1, and any other value to 0.
        this.alignY =  align;verticalAlign = align == 0 ? -1 : (align == 1 ? 1 : 0);updatePosition();}
    /**
     * For example, with a screen width of 480 and a 320-unit banner, centred gives (480 − 320) / 2
     * = 80 and right-aligned gives 160. Any other alignment uses posX.
     */
    private float calcPosX(){return alignX == 0 ? 0 : alignX == 1 ? (AdHost.screenWidth-getWidthPx())/2.0F : alignX==2 ? (AdHost.screenWidth-getWidthPx()) : posX;}
    /**
     * Bottom alignment places the banner 50 units above the screen height, for example 800 − 50 =
     * 750, whatever the banner's height.
     */
    private float calcPosY(){return alignY == 0 ? 0 : alignY == 1 ? AdHost.screenHeight-(verticalAlign*50) : posY;}
    /**
     * Banner width in game units for each height. Unknown heights fall back to 320.
     */
    private int getWidthPx(){return size == 50 ? 320 : size == 250 ? 300 : size == 300 ? 450 : 320;}

    public void startAds(){
        if(!canDisplay()){
            AdLog.log("adTrace","startAdsense(失敗) ID:"+bannerId,
		    " isAlertOpen:"+controller.isAdRemoved(),
		    " isStopAdBanner:" + stopped,
		    " isDestroy:" + destroyed,
		    " isAdStop:" + controller.adsenseStopped, 
		    " isAdPause:" + controller.adPaused,
		    " isAdUse:" + controller.adsUsable,
		    " isOPEND_AndAdOK:" + controller.opEnded
            );
        }
        if(!canDisplay()){return;}
        // While the game restricts banners, only size-50 banners start.
        if(host.game.restrictBanners && size != 50){return;}

        AdLog.log("adTrace","startAdsense(開始) ID:"+bannerId+" isHide:"+hidden);
        // A banner hidden earlier with its ad still loaded is only made visible again.
        if(hidden && adView != null){
            AdLog.log("adTrace","広告hide だったのでshowだけ");
            host.activity.runOnUiThread(new Runnable(){ public void run(){
                bannerLayout.setVisibility(View.VISIBLE);
                hidden = false;
            }});
            return;
        }
        hidden = false;

        // Each explicit start begins a fresh weighted pick.
        triedNetworks.clear();

        restartAds();
    }

    /*-------------------------------------各社固有の操作----------------------------------------------*/
    void setAlpha(final float alpha){
        host.activity.runOnUiThread(new Runnable(){ public void run(){ bannerLayout.setAlpha(alpha); }});
    }

    // bit 1: タップはオーバーレイ経由でゲームへ / bit 2: 自社画像はゲーム側でぼかし描画
    void setState(int state){
        // For example, state 3 makes the banner non-interactive and turns blur on. State 0 keeps
        // it interactive without blur.
        interactive = (state & 1) == 0;
        blurEnabled = (state & 2) != 0;
    }

    /**
     * The flag persists, so Adfurikun views built later also stop rotating.
     */
    void stopRotate(){rotating = false; if(adfuriView != null){adfuriView.stopRotateAd();}}

    public void destroy(){
        AdLog.log("adTrace","banner_destroy() No:",bannerId);
        // destroyed is set at once so that update and canDisplay stop immediately. The view
        // teardown runs on the UI thread.
        destroyed = true;host.activity.runOnUiThread(new Runnable(){ public void run(){
            onStop();
        }});

    }


    //------------------------画像------------------------//

    public void setBackground(String path,int offsetX,int offsetY){
        //リソースセット
        this.offsetX = offsetX;this.offsetY = offsetY;
        // The resource is looked up by its name in this package's drawables. bannerLayout is
        // resized to half the image's intrinsic size, scaled by display.scale / unitSize.
        host.activity.runOnUiThread(new Runnable(){ public void run(){
            AdLog.log("adTrace","dddd",host.display.scale,host.unitSize,host.display.scale/host.unitSize);
            bannerLayout.setBackgroundResource(host.activity.getResources().getIdentifier(path,"drawable", host.activity.getPackageName()));
            AdLog.log("adTrace","aaas",bannerLayout.getBackground());
            AdLog.log("adTrace","????",
                    bannerLayout.getBackground().getIntrinsicWidth(),
                    bannerLayout.getBackground().getIntrinsicHeight()
            );
            // For example, a 640 × 100 image with scale 1.5 and unitSize 1.5 gives a layout of 320
            // × 50 pixels.
            bannerLayout.setLayoutParams(new FrameLayout.LayoutParams(
                    (int)(bannerLayout.getBackground().getIntrinsicWidth()*host.display.scale/2/host.unitSize),
                    (int)(bannerLayout.getBackground().getIntrinsicHeight()*host.display.scale/2/host.unitSize)
            ));

        }});
    }

    //ほぼ透明な画像を一瞬だけ出す
    private void showFakeAd(){
        // The timer is created before the UI work, so update pauses immediately. A second call
        // while the timer is running does nothing.
        if(fakeAdTimer != null){return;}
        AdLog.log("adTrace", "setFakeAd()");
        fakeAdTimer = new Timer();
        host.activity.runOnUiThread(new Runnable(){ public void run() {
            int idx = host.activity.getApplicationContext().getResources().getIdentifier("ad_pr", "drawable",
                    (host.activity.getApplicationContext().getPackageName()));
            // Without an "ad_pr" drawable no placeholder is shown, and the timer is released so
            // update is not blocked.
            if(idx == 0){if(fakeAdTimer != null){fakeAdTimer.cancel();fakeAdTimer = null;}return;}

            ImageView v = new ImageView(host.activity);
            v.setImageDrawable(host.activity.getApplicationContext().getResources().getDrawable(idx));
            // Alpha 2 of 255 on both paths leaves the image almost invisible.
            if (Build.VERSION.SDK_INT >= 16) {
                v.setImageAlpha(2);//Drawableのアルファ値を変更する・APILevel16以上
            } else {
                v.setAlpha(2.0F / 255);//viewのアルファ値を変更する
            }
            addAdView( v, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            v.setVisibility(View.VISIBLE);
            // After 500 ms the placeholder is marked for deletion and the timer is released. The
            // next update then deletes it and carries on with the pending load.
            fakeAdTimer.schedule(new TimerTask(){@Override public void run() {
                AdLog.log("adTrace","fakeAd 削除");
                deleteAds = true;
                if(fakeAdTimer != null){fakeAdTimer.cancel();fakeAdTimer = null;}
            }}, (500));
        }});
    }


    private boolean pickOwnAd(){
        AdLog.log("adTrace", "自社選択開始 現在:", currentAd, " 画像サイズ:", size);
        // No new in-house ad is picked while one is showing, or while the settings hide ads.
        if(currentAd != null){return false;}
        if(host.settings.hideAds){return false;}

        //自社広告を選ぶ
        AdEntry e = AdPicker.pick(host,host.adList,controller.pickCountA,controller.pickCountB, "banner"+size, targetTag);
        // The pick counter advances on every attempt, whether or not an entry is found.
        controller.pickCountA++;
        if(e != null){
            pendingEntry = e;
            AdLog.log("adTrace", "自社広告作成:", e.appId);
        }else {
            pendingEntry = null;
            AdLog.log("adTrace", "自社広告なし ArraySize:", host.adList.size());
        }
        // Without an entry, the network build is requested instead. The return value tells
        // restartAds whether to clear loadPending.
        if(pendingEntry == null){loadPending = true;  return false;
        }else{
            return true;
        }
    }



    /**
     * Must run before any UI runnable in the constructor, because they use container, controller
     * and host.
     */
    private void init(AdHost host){
        this.controller = (AdController)host.controller;this.settings = host.settings;
        this.host = host;
        container = new FrameLayout(host.activity);
    }



}
