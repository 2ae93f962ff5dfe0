// Stand-in for the Adfurikun SDK (not rebuilt here): only the members this library calls.
package jp.tjkapp.adfurikunsdk;

import android.app.Activity;

public class AdfurikunWallAd {
    public static void initializeWallAdSetting(Activity activity, String appId) {
    }

    public static void adfurikunWallAdFinalizeAll() {
    }
}
