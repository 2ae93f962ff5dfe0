// Stand-in for the AppLovin SDK (not rebuilt here): only the members this library calls.
package com.applovin.sdk;

public class AppLovinAd {
}
