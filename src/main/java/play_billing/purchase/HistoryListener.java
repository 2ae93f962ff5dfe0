/*
 * Handles the purchase-history answer for one RestoreTask: on OK it replaces the helper's
 * purchaseHistory with the parsed records, then restores each record whose product is known and
 * matches the task's filter. Consumables go through server verification under a fresh item lock,
 * and other items get an ItemRestoreTask posted. Afterwards the restore's global lock is released
 * and, for a full restore with no lock left, a completion message is shown.
 */
package play_billing.purchase;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;

import java.util.List;

import jp.obdeTia.AdHost;
import jp.obdeTia.AdLog;

class HistoryListener implements PurchaseHistoryResponseListener {
    final RestoreTask task;

    HistoryListener(RestoreTask task) {
        this.task = task;
    }

    @Override
    public void onPurchaseHistoryResponse(BillingResult billingResult,
                  List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            task.util.purchaseHistory.clear();
            if (purchaseHistoryRecordList != null) {
                AdLog.log("billing", "getAllPurchaseHistory OK   res.getPurchasesList().size():", purchaseHistoryRecordList.size());
                for (PurchaseHistoryRecord p : purchaseHistoryRecordList) {
                    // parsePurchase appends each record to purchaseHistory, so the loop below sees
                    // all of them.
                    task.util.parsePurchase(p.getOriginalJson(), p.c());
                }
            } else {
                AdLog.log("billing", "getAllPurchaseHistory OK   res.getPurchasesList().size():", null);
            }
            for (final PurchaseUtil.PurchaseData purchase : task.util.purchaseHistory) {
                final PurchaseUtil.ItemData item = task.util.findItem(purchase.productId);
                if (item == null) continue;
                AdLog.log("billing", "BILLING_RESPONSE_RESULT_OK productId:" + purchase.productId, "itemNo:" + task.util.toItemNo(purchase.productId), " onlyItemNo:" + task.onlyItemNo, " isConsumable:" + item.consumable);

                // A negative onlyItemNo accepts every record; otherwise only the matching item
                // number passes, e.g. 3 matches "id03".
                if (task.onlyItemNo < 0 || task.util.toItemNo(purchase.productId) == task.onlyItemNo) {
                    if (item.consumable) {  //消費型
                        // Any earlier item lock is dropped before a new one is taken, and
                        // checkPurchase releases the new one when the server replies or fails.
                        task.util.releaseItemLock(purchase);
                        item.lockId = task.util.app.utility.newLockId();

                        task.util.checkPurchase(purchase, true);
                    } else {   //非消費型（一型）
                        task.util.app.tasks.post(new ItemRestoreTask(this, item));
                    }
                }
            }
            task.util.releaseLock();//GooglePlay用ロックの解除
            // The message needs onlyItemNo to be exactly -1, so another negative value restores
            // all items without it.
            if (!task.util.hasLock() && task.onlyItemNo == -1) {
                if (AdHost.isJapanese ) {
                    task.util.app.utility.showMessage(null, "リストアが完了しました");
                } else {
                    task.util.app.utility.showMessage(null, "Restore is complete.");
                }
            }
        }
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            // Errors are shown only for a full restore, with -1 passed as the item number.
            if (task.onlyItemNo == -1)
                task.util.handleBillingError("RESTORE", billingResult.getResponseCode(), -1);//全商品リストアなので商品番号はダミー
        }
    }
}
