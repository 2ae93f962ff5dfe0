package jp.obdeTia;

import android.graphics.Typeface;

/**
 * How game units map to the screen: scale is pixels per game unit, offsetX and offsetY are pixels.
 */
public class AdDisplay {
    public float scale = 1;
    public float offsetX = 0, offsetY = 0;

    public Typeface getTypeface(String name) {
        return name == null ? Typeface.DEFAULT : Typeface.create(name, Typeface.NORMAL);
    }
}
