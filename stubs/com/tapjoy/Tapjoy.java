// Stand-in for the Tapjoy SDK (not rebuilt here): only the members this library calls.
// connect succeeds; the currency balance is the one the stand-in holds, 0 until a test's own call
// to setStandInBalance sets it. Callbacks come on the main thread.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

public class Tapjoy {
    private static int balance = 0;

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void setStandInBalance(int points) {
        balance = points;
    }

    public static void connect(Context context, String sdkKey, Hashtable<String, Object> flags, final TJConnectListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConnectSuccess();
            }
        });
    }

    public static TJPlacement getPlacement(String name, TJPlacementListener listener) {
        return new TJPlacement(name, listener);
    }

    public static void getCurrencyBalance(final TJGetCurrencyBalanceListener listener) {
        final int points = balance;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onGetCurrencyBalanceResponse("points", points);
            }
        });
    }

    public static void setDebugEnabled(boolean enabled) {
    }

    public static void onActivityStart(Activity activity) {
    }

    public static void onActivityStop(Activity activity) {
    }
}
