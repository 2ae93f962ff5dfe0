/*
 * Runnable started by restore() on its own thread that asks the client for in-app purchase
 * history, handing the answer and the item filter to HistoryListener.
 */
package play_billing.purchase;

import com.android.billingclient.api.PurchaseHistoryResponseListener;

class RestoreTask implements Runnable {
    final PurchaseUtil util;
    final int onlyItemNo;

    RestoreTask(PurchaseUtil util, int onlyItemNo) {
        this.util = util;
        this.onlyItemNo = onlyItemNo;
    }

    @Override
    public void run() {
        PurchaseHistoryResponseListener listener=new HistoryListener(this);
        util.billingClient.queryPurchaseHistoryAsync("inapp",listener);
    }
}
