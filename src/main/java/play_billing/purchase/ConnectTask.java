/*
 * Builds the billing client on the app activity with the PurchaseUtil as purchase listener, then
 * connects; when setup finishes it loads SKU details, and a disconnect marks the helper as not
 * connected.
 */
package play_billing.purchase;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

import jp.obdeTia.AdController;

class ConnectTask implements Runnable {
    PurchaseUtil owner;
    String[] skuIds;

    @Override
    public void run() {
        //ーーーbillingClientーーー
        BillingClient.Builder billingClientBuilder = BillingClient.newBuilder(owner.app.activity);
        billingClientBuilder.enablePendingPurchases();
        billingClientBuilder.setListener(owner);

        owner.billingClient=billingClientBuilder.build();
        // Random code tags this connection's setup and disconnect log lines so they can be
        // matched.
        final int code=owner.app.utility.randomInt(100000);
        AdController.logDebug("PurchaseUtil test",code);
        owner.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                AdController.logDebug("PurchaseUtil onBillingSetupFinished",code);
                // Runs whatever the setup response code is; connected is set only by the SKU
                // query's success.
                owner.querySkuDetails(skuIds);
            }

            @Override
            public void onBillingServiceDisconnected() {
                AdController.logDebug("PurchaseUtil onBillingServiceDisconnected",code);
                owner.connected=false;
            }
        });
    }
}
