/*
 * Alert whose accept gives the item a new lock and reruns server verification of the stored
 * purchase with item locking on.
 */
package play_billing.purchase;

import jp.obdeTia.Utility;

class CheckTask extends Utility.Alert {
    PurchaseUtil outer;
    PurchaseUtil.ItemData item;
    PurchaseUtil.PurchaseData purchase;

    @Override
    public void onAccept() {
        item.lockId= outer.app.utility.newLockId();
        outer.checkPurchase(purchase,true);
    }


    protected CheckTask(){
        super(null,null,null,null,null);
    };
}
