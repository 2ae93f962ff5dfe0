package jp.obdeTia;

import android.util.Log;

/**
 * The library's one logger: each call is one debug line of its arguments joined by spaces.
 */
public class AdLog {
    public static void log(String tag, Object... args) {
        Log.d(tag, join(args));
    }

    static void store(String key, String value) {
        Log.d("adConfig", key + "=" + value);
    }

    public static void logQuery(String name, Object... args) {
        Log.d("billing", name + ": " + join(args));
    }

    private static String join(Object[] args) {
        StringBuilder msg = new StringBuilder();
        for (Object arg : args) {
            if (msg.length() > 0) msg.append(' ');
            msg.append(arg);
        }
        return msg.toString();
    }
}
