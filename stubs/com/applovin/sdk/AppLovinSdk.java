// Stand-in for the AppLovin SDK (not rebuilt here): only the members this library calls.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
    private static AppLovinSdk instance;
    private final AppLovinAdService adService = new AppLovinAdService();

    private AppLovinSdk() {
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) instance = new AppLovinSdk();
        return instance;
    }

    public static void initializeSdk(Context context) {
        getInstance(context);
    }

    public AppLovinAdService getAdService() {
        return adService;
    }
}
