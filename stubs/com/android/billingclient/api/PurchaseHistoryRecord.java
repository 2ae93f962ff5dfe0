// Stand-in for the Play Billing library (not served here): only the members this library calls.
// c() is the signature.
package com.android.billingclient.api;

public class PurchaseHistoryRecord {
    private final String json;
    private final String signature;

    PurchaseHistoryRecord(String json, String signature) {
        this.json = json;
        this.signature = signature;
    }

    public String getOriginalJson() {
        return json;
    }

    public String c() {
        return signature;
    }
}
