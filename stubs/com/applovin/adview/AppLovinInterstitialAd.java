// Stand-in for the AppLovin SDK (not rebuilt here): only the members this library calls.
// showAndRender opens a plain Dialog titled with the network and format.
package com.applovin.adview;

import android.app.Dialog;
import android.content.Context;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinInterstitialAd {
    private final Context context;

    private AppLovinInterstitialAd(Context context) {
        this.context = context;
    }

    public static AppLovinInterstitialAd create(AppLovinSdk sdk, Context context) {
        return new AppLovinInterstitialAd(context);
    }

    public void showAndRender(AppLovinAd ad) {
        if (ad == null) return;
        Dialog dialog = new Dialog(context);
        dialog.setTitle("AppLovin interstitial");
        dialog.show();
    }
}
