// Stand-in for the AppLovin SDK (not rebuilt here): only the members this library calls.
package com.applovin.sdk;

public final class AppLovinAdSize {
    public static final AppLovinAdSize BANNER = new AppLovinAdSize("BANNER");
    public static final AppLovinAdSize MREC = new AppLovinAdSize("MREC");
    public static final AppLovinAdSize INTERSTITIAL = new AppLovinAdSize("INTERSTITIAL");
    final String label;

    private AppLovinAdSize(String label) {
        this.label = label;
    }
}
