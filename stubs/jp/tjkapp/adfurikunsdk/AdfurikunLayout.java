// Stand-in for the Adfurikun SDK (not rebuilt here): only the members this library calls.
// A banner or icon is a plain View of one solid colour.
package jp.tjkapp.adfurikunsdk;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdfurikunLayout extends View {
    public AdfurikunLayout(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(245, 124, 0));
    }

    public void setAdfurikunAppKey(String appKey) {
    }

    public void setTransitionType(int type) {
    }

    public void startRotateAd() {
    }

    public void restartRotateAd() {
    }

    public void stopRotateAd() {
    }

    public void nextAd() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void destroy() {
    }
}
