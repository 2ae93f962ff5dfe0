package play_billing.purchase;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

import jp.obdeTia.AdLog;

class ConnectTask implements Runnable {
    PurchaseUtil owner;
    String[] skuIds;

    @Override
    public void run() {
        //ーーーbillingClientーーー
        BillingClient.Builder billingClientBuilder = BillingClient.newBuilder(owner.app.context);
        billingClientBuilder.enablePendingPurchases();
        billingClientBuilder.setListener(owner);

        owner.billingClient=billingClientBuilder.build();
        final int code=owner.app.utility.randomInt(100000);
        AdLog.logDebug("PurchaseUtil test",code);
        owner.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                AdLog.logDebug("PurchaseUtil onBillingSetupFinished",code);
                owner.querySkuDetails(skuIds);
            }

            @Override
            public void onBillingServiceDisconnected() {
                AdLog.logDebug("PurchaseUtil onBillingServiceDisconnected",code);
                owner.connected=false;
            }
        });
    }
}
