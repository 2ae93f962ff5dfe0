// Stand-in for the Play Billing library (not served here): only the members this library calls.
// Every answer comes on the main thread, as from the Play Store (BillingStandIn).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here; nothing connects to Google Play.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, "");
    }

    /**
     * Always reports OK on the main looper without a service, whereas the real client can fail to
     * set up; onBillingServiceDisconnected is never called here.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> found = new ArrayList<>();
        synchronized (BillingStandIn.class) {
            for (String id : params.skus) {
                String json = BillingStandIn.catalogue.get(id);
                if (json != null) found.add(new SkuDetails(json));
            }
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), found);
            }
        });
    }

    public void queryPurchasesAsync(String type, final PurchasesResponseListener responseListener) {
        final List<Purchase> owned = ownedPurchases();
        main.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), owned);
            }
        });
    }

    /**
     * The type is ignored, and history is built from the currently owned purchases, so consumed
     * ones drop out, unlike Play's history, which keeps them.
     */
    public void queryPurchaseHistoryAsync(String type, final PurchaseHistoryResponseListener responseListener) {
        final List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (Purchase p : ownedPurchases()) {
            records.add(new PurchaseHistoryRecord(p.getOriginalJson(), p.f()));
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), records);
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        synchronized (BillingStandIn.class) {
            for (Purchase p : BillingStandIn.owned) {
                if (p.getPurchaseToken().equals(params.purchaseToken)) {
                    BillingStandIn.owned.remove(p);
                    break;
                }
            }
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onConsumeResponse(result(BillingResponseCode.OK), params.purchaseToken);
            }
        });
    }

    /**
     * Answers OK, then reports the purchase: already owned, paid (only when a test allowed the
     * next one) or cancelled.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (params.skuDetails == null) return result(BillingResponseCode.DEVELOPER_ERROR);
        final String productId = params.skuDetails.b();
        final BillingResult outcome;
        final List<Purchase> bought = new ArrayList<>();
        synchronized (BillingStandIn.class) {
            boolean owned = false;
            for (Purchase p : BillingStandIn.owned) {
                owned |= p.getProductId().equals(productId);
            }
            if (owned) {
                outcome = result(BillingResponseCode.ITEM_ALREADY_OWNED);
            } else if (BillingStandIn.payNext) {
                BillingStandIn.payNext = false;
                try {
                    Purchase p = BillingStandIn.newPurchase(productId, activity.getPackageName());
                    BillingStandIn.owned.add(p);
                    bought.add(p);
                } catch (JSONException e) {
                    return result(BillingResponseCode.ERROR);
                }
                outcome = result(BillingResponseCode.OK);
            } else {
                outcome = result(BillingResponseCode.USER_CANCELED);
            }
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(outcome, bought.isEmpty() ? null : bought);
            }
        });
        return result(BillingResponseCode.OK);
    }

    private static List<Purchase> ownedPurchases() {
        synchronized (BillingStandIn.class) {
            return Collections.unmodifiableList(new ArrayList<>(BillingStandIn.owned));
        }
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds without a listener or enablePendingPurchases, whereas the real builder throws in
         * both cases.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
