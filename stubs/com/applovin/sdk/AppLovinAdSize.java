// Stand-in for the AppLovin SDK (not rebuilt here): only the members this library calls.
package com.applovin.sdk;

public final class AppLovinAdSize {
    public static final AppLovinAdSize BANNER = new AppLovinAdSize();
    public static final AppLovinAdSize MREC = new AppLovinAdSize();
    public static final AppLovinAdSize INTERSTITIAL = new AppLovinAdSize();
    private AppLovinAdSize() {
    }
}
