// Stand-in for the Google Mobile Ads SDK (not served here): only the members this library calls.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
