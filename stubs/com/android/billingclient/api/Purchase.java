// Stand-in for the Play Billing library (not served here): only the members this library calls.
// d() is the purchase state (1: purchased) and f() the signature.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String json;
    private final String signature;

    Purchase(String json, String signature) {
        this.json = json;
        this.signature = signature;
    }

    public String getOriginalJson() {
        return json;
    }

    public int d() {
        return 1;
    }

    public String f() {
        return signature;
    }

    String getProductId() {
        return field("productId");
    }

    String getPurchaseToken() {
        return field("purchaseToken");
    }

    private String field(String name) {
        try {
            return new JSONObject(json).getString(name);
        } catch (JSONException e) {
            return "";
        }
    }
}
