// Stand-in for the User Messaging Platform SDK (not served here): only the members this library calls.
// An update must be asked for on the main thread, as the real platform requires. It succeeds when
// the device has a network and fails with an internet error when it has none. After a success ads
// may be requested; that is kept in the app's preferences, as the real platform keeps it across
// launches.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private final SharedPreferences prefs;

    ConsentInformation(Context context) {
        prefs = context.getSharedPreferences("ump", Context.MODE_PRIVATE);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         final OnConsentInfoUpdateSuccessListener onSuccess,
                                         final OnConsentInfoUpdateFailureListener onFailure) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("requestConsentInfoUpdate must be called on the main thread");
        }
        NetworkInfo network = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        final boolean online = network != null && network.isConnected();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!online) {
                    onFailure.onConsentInfoUpdateFailure(new FormError(2, "No internet connection"));
                    return;
                }
                prefs.edit().putBoolean("canRequestAds", true).apply();
                onSuccess.onConsentInfoUpdateSuccess();
            }
        });
    }

    public boolean canRequestAds() {
        return prefs.getBoolean("canRequestAds", false);
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }
}
