/*
 * Holds the library's outgoing work: form-encoded POST requests to settings.serverUrl, event
 * logging, and purchase state handed to the game. A ServerRequest collects params, gets its config
 * through enqueue, then send() posts them on a new thread and reports back on the main thread
 * through onSuccess or onFailure, which subclasses override. The static buttonText is the accept
 * label that Utility.showMessage puts on message dialogs.
 */
package jp.obdeTia;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Requests to the maker's server, and what the library hands on to the game.
 */
public class NetHelper {
    static String buttonText = "OK";
    private final AdHost host;
    // ゲームへ渡す保留中の商品
    public String pendingProductId = null;
    /**
     * Stays -1 until setPendingItem stores an index along with its product id.
     */
    public int pendingIndex = -1;

    NetHelper(AdHost host) {
        this.host = host;
    }

    /**
     * Binds a request to the host's settings, which hold the server's address.
     */
    public void enqueue(ServerRequest request) {
        // Only sets config; send() must still be called. Without config, send() fails inside its
        // thread and the request ends in onFailure.
        request.config = host.settings;
    }

    public void logEvent(String name, String a, String b) {
        AdLog.log("event", name, a, b);
    }

    public void setItemState(int itemNo, int state) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.activity);
        // Kept under item plus the number, so item 3 is stored as the int key item3 in default
        // preferences.
        prefs.edit().putInt("item" + itemNo, state).apply();
    }

    public void setPendingItem(String productId, int index) {
        pendingProductId = productId;
        pendingIndex = index;
    }

    /**
     * Surrounding spaces are trimmed and non-numeric text gives 0: " 12 " gives 12, "x" gives 0.
     * AdPicker uses it to read 50 out of banner50.
     */
    public static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void setButtonText(String text) {
        buttonText = text;
    }

    public static class Response {
        public String text = "";

        public String stringAt(String separator, int index) {
            // split takes a regular expression, so a separator such as | or . needs escaping; an
            // index past the last part throws.
            return text.split(separator)[index];
        }

        public int intAt(String separator, int index) {
            // Unlike toInt, a non-numeric part throws NumberFormatException here.
            return Integer.parseInt(stringAt(separator, index).trim());
        }
    }

    /**
     * One POST to config.serverUrl + path. It runs on a background thread; onSuccess (HTTP 200,
     * body in response.text) or onFailure runs on the main thread.
     */
    public abstract static class ServerRequest {
        final String path;
        public AdSettings config;
        public final Response response = new Response();
        private final StringBuilder params = new StringBuilder();

        public ServerRequest(String path) {
            this.path = path;
        }

        public void addParam(String key, Object value) {
            // Keys and values are URL-encoded in UTF-8 and joined with &: adding a = "x y" and
            // then b = 1 gives a=x+y&b=1.
            if (params.length() > 0) params.append('&');
            params.append(URLEncoder.encode(key, StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8));
        }

        public void send() {
            // The Handler is bound to the main looper, so send() may be called from any thread and
            // the callbacks still run on the UI thread.
            final Handler main = new Handler(Looper.getMainLooper());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean ok = false;
                    try {
                        HttpURLConnection con = (HttpURLConnection) new URL(config.serverUrl + path).openConnection();
                        // Connect and read each give up after 10 s; the resulting exception is
                        // logged and leads to onFailure.
                        con.setConnectTimeout(10000);
                        con.setReadTimeout(10000);
                        con.setDoOutput(true);
                        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        try (OutputStream out = con.getOutputStream()) {
                            out.write(params.toString().getBytes(StandardCharsets.UTF_8));
                        }
                        // Any status other than 200 leaves ok false and response.text unchanged,
                        // so onFailure runs.
                        if (con.getResponseCode() == 200) {
                            ByteArrayOutputStream body = new ByteArrayOutputStream();
                            try (InputStream in = con.getInputStream()) {
                                byte[] buffer = new byte[4096];
                                int n;
                                while ((n = in.read(buffer)) != -1) body.write(buffer, 0, n);
                            }
                            response.text = body.toString("UTF-8");
                            ok = true;
                        }
                        con.disconnect();
                    } catch (Exception e) {
                        AdLog.log("net", "request failed", path, e);
                    }
                    // Copied into a final local so the main-thread Runnable can read it.
                    final boolean success = ok;
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (success) onSuccess();
                            else onFailure();
                        }
                    });
                }
            }).start();
        }

        public void onSuccess() {
        }

        public void onFailure() {
        }
    }
}
