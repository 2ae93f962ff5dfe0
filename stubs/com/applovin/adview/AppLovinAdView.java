// Stand-in for the AppLovin SDK (not rebuilt here): only the members this library calls.
// A banner is a plain View of one solid colour; each load delivers an ad.
package com.applovin.adview;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinAdView extends View {
    private final AppLovinAdSize size;
    private AppLovinAdLoadListener listener;

    public AppLovinAdView(AppLovinAdSize size, Context context) {
        super(context);
        this.size = size;
        setBackgroundColor(Color.rgb(33, 101, 211));
    }

    public void setAdLoadListener(AppLovinAdLoadListener listener) {
        this.listener = listener;
    }

    public void loadNextAd() {
        if (listener != null) AppLovinSdk.getInstance(getContext()).getAdService().loadNextAd(size, listener);
    }

    public void destroy() {
        listener = null;
    }
}
