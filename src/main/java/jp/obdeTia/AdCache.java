/*
 * Stores and reads own-ad images as private app files named by the caller, and records a size for
 * each name in a separate private preferences file called adCache.
 */
package jp.obdeTia;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Own-ad images kept as files in the activity's private file area.
 */
public class AdCache {
    private final Context context;
    private final SharedPreferences sizes;

    AdCache(Context context) {
        this.context = context;
        sizes = context.getSharedPreferences("adCache", Context.MODE_PRIVATE);
    }

    /**
     * Returns null instead of throwing when no file of that name exists, so callers must check for
     * null.
     */
    InputStream openStream(String name) {
        try {
            return context.openFileInput(name);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * try-with-resources closes both the caller's stream and the file, also when a read fails, so
     * the given stream is used up here.
     */
    void saveStream(String name, InputStream in) throws IOException {
        try (InputStream src = in; OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = src.read(buffer)) != -1) out.write(buffer, 0, n);
        }
    }

    void saveSize(String name, int size) {
        sizes.edit().putInt(name, size).apply();
    }

    /**
     * Gives 0 when no size was saved for the name.
     */
    int loadSize(String name) {
        return sizes.getInt(name, 0);
    }

    String keySuffix(String label) {
        return label == null ? "" : label;
    }
}
