/*
 * Shared helpers for the ad and billing code: alert dialogs built on the UI thread, a count of
 * open dialogs that blocks ads, numbered locks, random numbers, preference access and a keyed
 * digest. showAlert raises openDialogs when a dialog is shown and its dismiss listener lowers it,
 * so isAdsBlocked reports whether any dialog is still open. Lock ids come from one counter guarded
 * by the object's lock.
 */
package jp.obdeTia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Dialogs, locks, settings and the purchase digest, shared by the ads and the billing helper.
 */
public class Utility {
    private final AdHost host;
    private final Random random = new Random();
    private final HashSet<Integer> locks = new HashSet<>();
    private int nextLockId = 0;
    /**
     * Changed only on the UI thread, inside showAlert's runnable and its dismiss listener.
     */
    private int openDialogs = 0;

    Utility(AdHost host) {
        this.host = host;
    }

    public void showMessage(final String title, final String message) {
        // Uses NetHelper.buttonText for the single button and does nothing on accept.
        showAlert(new Alert(title, message, NetHelper.buttonText, null, null) {
            @Override
            public void onAccept() {
            }
        });
    }

    public void showAlert(final Alert alert) {
        // AlertDialog has to be built and shown on the UI thread, so the whole build is posted
        // there.
        host.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(host.activity)
                        .setTitle(alert.title)
                        .setMessage(alert.message)
                        .setPositiveButton(alert.accept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alert.onAccept();
                            }
                        })
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Dismissal by any button or by back lowers the count, keeping it
                                // equal to the number of dialogs still open.
                                openDialogs--;
                            }
                        });
                // Cancel and neutral buttons get no listener and only dismiss; a null label leaves
                // that button out.
                if (alert.cancel != null) builder.setNegativeButton(alert.cancel, null);
                if (alert.other != null) builder.setNeutralButton(alert.other, null);
                // Raised before show(), so isAdsBlocked is already true once the dialog exists.
                openDialogs++;
                builder.show();
            }
        });
    }

    public boolean isAdsBlocked() {
        return openDialogs > 0;
    }

    public void showWarning(String title, String message) {
        AdController.logWarn(title, message);
        if (AdSettings.debug) showMessage(title, message);
    }

    public synchronized int newLockId() {
        // Ids count up from 0 and are not reused; unlocking an id that is not held changes
        // nothing.
        int id = nextLockId++;
        locks.add(id);
        return id;
    }

    public synchronized void unlock(int id) {
        locks.remove(id);
    }

    public synchronized int lockCount() {
        return locks.size();
    }

    public int randomInt(int n) {
        // n must be positive, since Random.nextInt throws IllegalArgumentException for 0 or less;
        // the result lies in 0 to n-1.
        return random.nextInt(n);
    }

    public void putInt(String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(host.activity).edit().putInt(key, value).apply();
    }

    public Number getNumberSetting(String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.activity);
        // Returns null when the key was never stored, so a caller can tell a missing value from a
        // stored 0.
        return prefs.contains(key) ? (Number) prefs.getInt(key, 0) : null;
    }

    public int getIntSetting(String file, String key, int defaultValue) {
        return host.activity.getSharedPreferences(file, Context.MODE_PRIVATE).getInt(key, defaultValue);
    }

    /**
     * The keyed digest that this code and the purchase server both compute: HMAC-SHA256 of text
     * under key, as hex. Null when it cannot be made (an empty key).
     */
    public String decrypt(String text, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            // String.valueOf turns a null text into the four letters null before hashing.
            for (byte b : mac.doFinal(String.valueOf(text).getBytes(StandardCharsets.UTF_8))) {
                // %02x writes each byte as two lowercase hex digits, a negative byte as its
                // unsigned value, so the 32-byte digest becomes 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public abstract static class Alert {
        /**
         * cancel and other may be null; showAlert then leaves those buttons off.
         */
        final String title, message, accept, cancel, other;

        protected Alert(String title, String message, String accept, String cancel, String other) {
            this.title = title;
            this.message = message;
            this.accept = accept;
            this.cancel = cancel;
            this.other = other;
        }

        public abstract void onAccept();
    }
}
