// Stand-in for the Google Mobile Ads SDK (not served here): how every load of the stand-in ends.
// On the main thread, it fails when the ad unit id is empty and succeeds otherwise.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

public final class StandInLoad {
    private StandInLoad() {
    }

    public static void finish(final String adUnitId, final Runnable loaded, final Consumer<LoadAdError> failed) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adUnitId == null || adUnitId.isEmpty()) {
                    failed.accept(new LoadAdError("no ad unit id"));
                } else {
                    loaded.run();
                }
            }
        });
    }
}
