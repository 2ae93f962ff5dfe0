// Stand-in for the AppLovin SDK (not rebuilt here): only the members this library calls.
package com.applovin.sdk;

public interface AppLovinAdLoadListener {
    void adReceived(AppLovinAd ad);

    void failedToReceiveAd(int errorCode);
}
