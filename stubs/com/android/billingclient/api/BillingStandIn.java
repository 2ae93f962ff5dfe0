// Stand-in for the Play Billing library (not served here): only the members this library calls.
// The Play Store behind the stand-in, which answers unpaid: its catalogue and owned purchases are
// empty, and no purchase is paid, until a test's own call fills or allows them.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class BillingStandIn {
    static final LinkedHashMap<String, String> catalogue = new LinkedHashMap<>();
    static final ArrayList<Purchase> owned = new ArrayList<>();
    static boolean payNext = false;
    private static int tokens = 0;

    public static synchronized void reset() {
        catalogue.clear();
        owned.clear();
        payNext = false;
    }

    /**
     * json holds productId, price, price_amount_micros, price_currency_code, title, description.
     */
    public static synchronized void addProduct(String json) throws JSONException {
        catalogue.put(new JSONObject(json).getString("productId"), json);
    }

    public static synchronized void own(String productId, String packageName) throws JSONException {
        owned.add(newPurchase(productId, packageName));
    }

    public static synchronized void payNextPurchase() {
        payNext = true;
    }

    static synchronized Purchase newPurchase(String productId, String packageName) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("productId", productId);
        json.put("packageName", packageName);
        json.put("purchaseToken", "token-" + (++tokens) + "-" + productId);
        json.put("purchaseTime", System.currentTimeMillis());
        json.put("purchaseState", 0);
        return new Purchase(json.toString(), "");
    }
}
