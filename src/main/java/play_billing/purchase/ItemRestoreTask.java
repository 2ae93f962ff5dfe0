/*
 * Posted by HistoryListener for each restored non-consumable item: it sets the item's state to 1
 * on the net helper and, if the item appears in purchases, stores its item number under "tmp" plus
 * the product id, sets its consumed flag and clears the pending item.
 */
package play_billing.purchase;

import jp.obdeTia.AdLog;
import jp.obdeTia.TaskQueue;

class ItemRestoreTask extends TaskQueue.Task {
    final HistoryListener listener;
    final PurchaseUtil.ItemData item;

    ItemRestoreTask(HistoryListener listener, PurchaseUtil.ItemData item) {
        this.listener = listener;
        this.item = item;
    }

    @Override
    public void run() {
        listener.task.util.app.net.setItemState(listener.task.util.toItemNo(item.productId), 1);
        AdLog.log("billing", "reStore purchaseEnd productId:" + item.productId, listener.task.util.toItemNo(item.productId), (listener.task.util.consumedFlags == null ? -1 : listener.task.util.consumedFlags.length));
        if (listener.task.util.purchases.containsKey(item.productId.replace("id", "ID"))) {//保有してるなら「GET」で終わらせる
            int i = 0;
            // Example: item "id02" is searched as "ID02" and found at its index in productIds.
            while (i < listener.task.util.productIds.length && !(listener.task.util.productIds[i].equals(item.productId.replace("id", "ID")))) {
                i++;
            }
            listener.task.util.app.utility.putInt("tmp" + listener.task.util.productIds[i], listener.task.util.itemNos[i]);
            listener.task.util.consumedFlags[i] = true;
            listener.task.util.app.net.setPendingItem(null, -1);
        }
    }
}
