package jp.obdeTia;

import android.graphics.Bitmap;

/**
 * Holds the own-ad bitmap that the game's GL renderer draws blurred.
 */
public class EffectHolder {
    public final AdDisplay display;
    public final Bitmap bitmap;

    EffectHolder(AdDisplay display, Bitmap bitmap) {
        this.display = display;
        this.bitmap = bitmap;
    }

    void release() {
        bitmap.recycle();
    }
}
