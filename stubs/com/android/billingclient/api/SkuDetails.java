// Stand-in for the Play Billing library (not served here): only the members this library calls.
// b() is the product id.
package com.android.billingclient.api;

import org.json.JSONObject;

public class SkuDetails {
    private final String json;

    SkuDetails(String json) {
        this.json = json;
    }

    public String getOriginalJson() {
        return json;
    }

    public String b() {
        try {
            return new JSONObject(json).optString("productId");
        } catch (org.json.JSONException e) {
            return "";
        }
    }
}
