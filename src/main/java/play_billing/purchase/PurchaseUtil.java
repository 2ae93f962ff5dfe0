/*
 * Wraps the Play Billing client for in-app items: the constructor records each SKU's consumable
 * flag and starts a background connection, whose setup loads SKU details and only then marks the
 * helper connected and loads owned purchases. purchase() launches the billing flow, and
 * onPurchasesUpdated() parses the qualifying returned purchases into purchaseHistory and hands
 * each to checkPurchase(), which asks the app server to verify it. finishPurchase() then unlocks,
 * grants or reports the result and consumes consumable items. restore() runs the same verification
 * for history records through RestoreTask and HistoryListener. A global lock id and per-item lock
 * ids, both taken from the app utility, keep the UI locked while Play or the server is busy.
 */
package play_billing.purchase;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.obdeTia.AdHost;
import jp.obdeTia.AdLog;
import jp.obdeTia.NetHelper;
import jp.obdeTia.TaskQueue;
import jp.obdeTia.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseUtil implements PurchasesUpdatedListener {
    public int[] itemNos;//各商品をあらわす番号
    public String[] productIds;//各商品のID（IDxx）
    public boolean[] consumedFlags;//各商品が消費済みか
    /**
     * Read here, with prices copied in from SKU details; a key is the uppercase form of a product
     * id, e.g. "id03" is looked up as "ID03", and its presence makes the grant steps record the
     * item.
     */
    public HashMap<String, _PurchaseData> purchases = new HashMap<>();//商品GETチェックの際の商品状態データの受け皿（キーはIDxx）
    AdHost app;
    /**
     * Set true only after SKU details load successfully and false on service disconnect; purchase,
     * restore, consume and the owned-purchase query return early while it is false.
     */
    public boolean connected = false;
    private boolean showThanksDialog = true;//購入OKのありがとうございますダイアログ表示フラグ
    private boolean showRetryHint = true;  //購入NGの再トライヒントの表記
    /**
     * Id of the global UI lock from app.utility, or -1 when none is recorded; ensureLock sets it
     * and releaseLock clears it.
     */
    private int lockId = -1;

    /**
     * Stored before the connection check so onPurchasesUpdated, which gets no item number, can
     * title its error dialog.
     */
    private int lastItemNo = 0;//購入を試みた商品番号のコピー
    /**
     * SKU details keyed by each SkuDetails' b(); purchase() looks them up by itemIdFor(itemNo).
     */
    private Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    private ArrayList<String> skuDetailsJson = new ArrayList<>();
    private ItemData[] items;
    /**
     * Purchases parsed by parsePurchase, refilled from owned purchases by queryPurchaseHistory and
     * from history records by HistoryListener; consumeItem takes tokens from it and removes
     * consumed entries.
     */
    ArrayList<PurchaseData> purchaseHistory = new ArrayList<>();
    BillingClient billingClient;

    /**
     * skuIds and consumable are parallel arrays: entry i of each builds items[i]. The connection
     * runs on a new thread, so the helper is not usable until the SKU query sets connected.
     */
    public PurchaseUtil(AdHost app, String[] skuIds, boolean[] consumable) {
        this.app = app;
        items = new ItemData[skuIds.length];
        for (int i = 0; i < skuIds.length; i++) {
            items[i] = new ItemData();
            items[i].productId = skuIds[i];
            items[i].consumable = consumable[i];
        }
        ConnectTask task = new ConnectTask();
        task.owner = this;
        task.skuIds = skuIds;
        new Thread(task).start();
    }

    // 購入フローの開始（結果は onPurchasesUpdated へ）
    public void purchase(int itemNo) {
        // The item number is kept even when not connected; while connected, the global lock is
        // taken before the flow and released by finishPurchase or handleBillingError when the
        // result arrives, or right away here if launching fails.
        AdLog.log("billing", "purchase itemNo:", itemNo);
        lastItemNo = itemNo;
        if (!connected) return;
        ensureLock();
        // The SkuDetails lookup uses the padded id, e.g. item 4 becomes "id04".
        BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsMap.get(itemIdFor(itemNo))).build();
        int responseCode = billingClient.launchBillingFlow(app.activity, params).getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            handleBillingError(getItemTitle(itemNo), responseCode, itemNo);
        }
    }

    /**
     * Example: "id03" becomes "03", which NetHelper.toInt converts; this is the inverse of
     * itemIdFor.
     */
    final int toItemNo(String itemId) {//idXX の XX を商品番号にする
        return NetHelper.toInt(itemId.replace("id", ""));
    }

    /**
     * Unlocks the global lock and marks it absent; finishPurchase calls it at its start,
     * handleBillingError at its end, and HistoryListener after a restore pass.
     */
    final void releaseLock() {
        app.utility.unlock(lockId);
        lockId = -1;
    }

    /**
     * Unlocks the lock id stored on the purchase's item and resets it to -1; the product must be
     * present in items.
     */
    final void releaseItemLock(PurchaseData purchaseData) {
        app.utility.unlock(this.findItem(purchaseData.productId).lockId);
        this.findItem(purchaseData.productId).lockId = -1;
    }

    /**
     * True when any lock is held in the app utility, not only this helper's.
     */
    final boolean hasLock() {
        return app.utility.lockCount() > 0;
    }

    /**
     * Verifies one purchase with the app server, and each path ends in finishPurchase; with lock
     * true, the item's lock is released when the server replies or fails.
     */
    final void checkPurchase(final PurchaseData purchaseData, final boolean lock) {
        AdLog.log("billing", "purchaseCheck", lock);

        // An empty settings key skips all server checks and reports success code 0.
        if (app.settings.key.equals("")){
            finishPurchase(purchaseData, 0, null);
            return;
        }

        // Local rejections use negative codes: -103 for no purchase, -102 for an unknown product,
        // -2 when the package name differs from the app's.
        if (purchaseData == null) {//NG
            finishPurchase(purchaseData, -103, "CLEINT not Available P");
            return;
        }
        //購入したitemIDが存在しない場合
        if (findItem(purchaseData.productId) == null) {
            finishPurchase(purchaseData, -102, "CLEINT not Available item " + purchaseData.productId);
            return;
        }
        //BillingResult purchaseで取得したpackage名とappで使っているのPackageNameをチェック
        if (!app.packageName.equals(purchaseData.packageName)) {
            finishPurchase(purchaseData, -2, "CLEINT packageName validate");
            return;
        }
        // Random nonce sent to the server and mixed into the expected key, so the server's key
        // must be built from this request's nonce to match.
        final String nonce = "" + app.utility.randomInt(10000000);//ランダム文字列生成
        //サーバへ送信
        class request extends NetHelper.ServerRequest {
            public request() {
                super("purchaseLogSetV2.php");
            }

            @Override
            public void onSuccess() {
                AdLog.log("billing", "SUCCESS", response.text);

                try {
                    if (lock) {
                        releaseItemLock(purchaseData);
                    }

                    // The server reply gives the purchase key at index 0 and an error code at
                    // index 1.
                    final int errorCode = response.intAt("~", 1);
                    final String serverPurchaseKey = response.stringAt("~", 0);
                    // Expected key: app.utility.decrypt applied to the uuid, package name, product
                    // id, decrypted token, nonce and server error code concatenated, keyed by the
                    // settings key.
                    final String clientPurchaseKey = app.utility.decrypt(
                            app.uuid + purchaseData.packageName + purchaseData.productId + purchaseData.decryptToken() + nonce + errorCode, app.settings.key);

                    if (clientPurchaseKey == null) {
                        finishPurchase(purchaseData, -101, "CLEINT Exception2");
                    } else if (serverPurchaseKey.equals("0")) {   //異常系もここで終了
                        if (errorCode == -1) {
                            finishPurchase(purchaseData, -1, null);
                        } else {
                            finishPurchase(purchaseData, -101, "CLIENT equals 0  errorCode:" + errorCode);
                        }
                        return;
                    } else if (!(clientPurchaseKey.equals(serverPurchaseKey))) {
                        // Mismatched keys fail as -101; matching keys pass the server's code on,
                        // where 0 leads to the grant branch.
                        finishPurchase(purchaseData, -101, "CLEINT validate2");
                    } else {
                        finishPurchase(purchaseData, errorCode, null);
                    }
                } catch (Exception e) {
                    // Any exception while reading the reply or deriving the key becomes -100.
                    finishPurchase(purchaseData, -100, "CLEINT Exception");
                }
            }

            @Override
            public void onFailure() {
                // On network failure the item lock is released and the result is -5 with a hint,
                // which finishPurchase shows as the app server being down.
                if (lock) {
                    releaseItemLock(purchaseData);
                }
                finishPurchase(purchaseData, -5, "CLEINT server down");
                app.net.logEvent("purchaseServerFail", purchaseData.productId, app.uuid);
            }

        }
        ;

        NetHelper.ServerRequest req = new request();
        app.net.enqueue(req);
        req.addParam("ID", purchaseData.decryptToken());
        req.addParam("UUID", app.uuid);
        req.addParam("os", "a");
        req.addParam("itemNo", toItemNo(purchaseData.productId));
        req.addParam("itemID", purchaseData.productId);
        req.addParam("packageName", purchaseData.packageName);
        req.addParam("appName", app.settings.appName);
        // isConsumable comes from the flags given to the constructor.
        req.addParam("isConsumable", findItem(purchaseData.productId).consumable ? "true" : "false");
        req.addParam("purchaseToken", purchaseData.token);
        req.addParam("nonce", nonce);
        req.addParam("local", app.activity.getResources().getConfiguration().locale.getLanguage());
        // Price and currency come from the item's SKU details, so they are null or zero if details
        // never loaded for that item.
        req.addParam("currency", findItem(purchaseData.productId).currencyCode);
        req.addParam("price", findItem(purchaseData.productId).priceMicros);
        req.send();
    }

    /**
     * Single exit for a verification result: it releases the global lock first, then grants on
     * code 0 or reports on any other code; the UI-side grant runs as a task posted to app.tasks.
     */
    private void finishPurchase(final PurchaseData purchaseData, int errorCode, final String hintMessageForServer) {
        AdLog.log("billing", "purchaseCheckResult", errorCode, hintMessageForServer);
        releaseLock();
        final int itemNo = toItemNo(purchaseData.productId);
        String itemName = getItemTitle(itemNo);
        String message = "";

        if (errorCode == 0) {//正常系処理
            app.tasks.post(new TaskQueue.Task() {
                @Override
                public void run() {
                    app.net.setItemState(itemNo, 0);
                    // Grant bookkeeping only for items present in purchases: e.g. "id02" is looked
                    // up as "ID02", its index in productIds found, and that entry's item number
                    // saved under "tmpID02".
                    if (purchases.containsKey(purchaseData.productId.replace("id", "ID"))) {//保有してるなら「GET」で終わらせる
                        int i = 0;
                        while (i < productIds.length && !(productIds[i].equals(purchaseData.productId.replace("id", "ID")))) {
                            i++;
                        }
                        app.utility.putInt("tmp" + productIds[i], itemNos[i]);
                        consumedFlags[i] = true;

                        // Passes the product id and index as the pending item; the restore path
                        // passes null and -1 instead.
                        app.net.setPendingItem(productIds[i], i);
                    }
                }
            });
            // With a non-empty settings key, a second request reports the purchase under the
            // decrypted token with isConfirm "0"; its reply is ignored.
            if (!app.settings.key.equals("")){
                class request2 extends NetHelper.ServerRequest{
                    public request2(){super("purchaseLogSetV2.php");}
                    @Override public void onSuccess(){}
                    @Override public void onFailure(){}
                }
                NetHelper.ServerRequest req2=new request2();
                app.net.enqueue(req2);
                req2.addParam("ID", purchaseData.decryptToken());
                req2.addParam("isConfirm", "0");
                req2.send();
            }
            //消費型の商品はConsumeする
            if (findItem(purchaseData.productId).consumable) {
                // Consumable items are consumed right after granting.
                consumeItem(itemNo);
            }
            if (showThanksDialog) {
                if (itemName != null) {
                    // Breaks the title before a parenthesis for the dialog, e.g. "Gems (100)"
                    // shows "Gems" and "(100)" on separate lines.
                    itemName = itemName.replace("(", "\n(");
                }
                if (AdHost.isJapanese ) {
                    app.utility.showMessage("ありがとうございます!", itemName + "の\n購入手続きが完了しました。");
                } else {
                    app.utility.showMessage("Thank you!", itemName + "\n Purchase has been completed");
                }
            }
            app.net.logEvent("purchase", purchaseData.productId, app.uuid);
        }
        else {
            //異常系処理
            if (hintMessageForServer != null) {       //センターエラーの場合は知らせる
                // Only failures carrying a hint are reported back to the server, with the hint as
                // the error text.
                class request3 extends NetHelper.ServerRequest {
                    public request3() {
                        super("purchaseLogSetV2.php");
                    }

                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailure() {
                    }

                }
                ;

                final NetHelper.ServerRequest req3 = new request3();
                app.net.enqueue(req3);
                req3.addParam("ID", purchaseData.decryptToken());
                req3.addParam("os", "a");
                req3.addParam("itemNo", toItemNo(purchaseData.productId));

                req3.addParam("error", hintMessageForServer);
                req3.addParam("local", app.activity.getResources().getConfiguration().locale.getLanguage());
                req3.send();
            }
            // In the calls here, -5 without a hint comes from the server's own reply and is shown
            // as a Play outage, while -5 with a hint means the app server request failed.
            if (errorCode == -5 && hintMessageForServer == null) {
                if (AdHost.isJapanese ) {
                    message = "\n" + "GooglePlayのサーバーがダウンしています。\nしばらく時間をおき";
                } else {
                    message = "\n" + "Google-Play-Server is down" + "\n" + "Wait for a while";
                }
            }
            if (errorCode == -5 && hintMessageForServer != null) {
                if (AdHost.isJapanese ) {
                    message = "\n" + "サーバーがダウンしています。\nしばらく時間をおき";
                } else {
                    message = "\n" + "server is down" + "\n" + "Wait for a while";
                }

            }
            // The retry hint points to the Restore button; the other wording asks for another
            // purchase tap and adds the first eight characters of the decrypted token as ID, or
            // "---" when decryption gives null.
            if (showRetryHint) {
                if (AdHost.isJapanese ) {
                    message = "申し訳ございません。\n購入処理中にエラーが発生しました。" + message + "\n【リストア】ボタンから\n購入情報の復元をお試しください。";
                    message += "\n\n" + "エラーコード:" + errorCode;
                } else {
                    message = "sorry." + "Purchase fail error." + message + "\n" + "Please try push [RESTORE] button";
                    message += "\n" + "\n" + "errorCode:" + errorCode;
                }
            }
            else {
                String ID = purchaseData.decryptToken();
                if (ID == null) {
                    ID = "---";
                } else {
                    ID = ID.substring(0, 8);
                }
                if (AdHost.isJapanese ) {
                    message = "申し訳ございません。\n購入処理中にエラーが発生しました。" + message + "\nもう一度購入ボタンを押していただくと\n購入情報が復元される場合がございます。";
                    message += "\n\n" + "エラーコード：" + errorCode;
                    message += "\n" + "ＩＤ：" + ID;
                } else {
                    message = "sorry." + "Purchase fail error." + message + "\n" + "Please try one more push purchase button" + "\n" + "may be able to restore the purchase information";
                    message += "\n" + "\n" + "errorCode:" + errorCode;
                    message += "\n" + "ID:" + ID;
                }
            }
            app.utility.showMessage(itemName, message);

            // Codes -3 and -4 from the server also consume a consumable item.
            if (errorCode == -4 || errorCode == -3) {//エラーコード-4,-3の場合は、消費型ならそのitemNoをConsumeする
                if (findItem(purchaseData.productId).consumable) {
                    consumeItem(itemNo);
                }
            }

            // Failures are logged as product, code and hint, e.g. "id03:-1:null" for a server code
            // -1 with no hint.
            app.net.logEvent("purchaseError", app.uuid, purchaseData.productId + ":" + errorCode+":"+hintMessageForServer);
        }
    }

    /**
     * Builds a PurchaseData from purchase JSON and appends it to purchaseHistory as a side effect;
     * invalid JSON prints the stack trace and returns null without appending.
     */
    final PurchaseData parsePurchase(String purchaseJsonString, String signature) {
        try {
            PurchaseData purchaseData = new PurchaseUtil.PurchaseData();
            JSONObject o = new JSONObject(purchaseJsonString);

            purchaseData.productId = o.optString("productId");
            purchaseData.packageName = o.optString("packageName");
            purchaseData.purchaseTime = o.optLong("purchaseTime");
            // The token is read from "token", falling back to "purchaseToken".
            purchaseData.token = o.optString("token", o.optString("purchaseToken"));
            o.optString("developerPayload");
            purchaseData.purchaseState = o.optInt("purchaseState");

            purchaseHistory.add(purchaseData);
            AdLog.log("billing", "addPurchaseHistory", purchaseData.productId, purchaseData.packageName, purchaseData.purchaseTime, purchaseData.purchaseState);
            return purchaseData;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Maps a billing response code to UI: cancel is silent, ITEM_ALREADY_OWNED offers a restore of
     * that item on OK, and anything else shows the code. The global lock is released after every
     * case, before the user answers the owned-item alert, and restore() takes a new one.
     */
    final void handleBillingError(String title, int result, final int itemNo) {
        // handle errors
        switch (result) {
            case BillingClient.BillingResponseCode.USER_CANCELED: // 1
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: {// 7
                AdLog.log("billing", "billingServiceError itemNo:" + itemNo, " result:" + result);
                String message = title;
                if (null != title) {
                    message = title.replace("(", "\n(") + "\n\n";
                }
                message += AdHost.isJapanese ? "こちらの商品はすでに購入済みです\n購入の処理をします（無料）" : "This item already owned.\nRestore for FREE.";
                NetHelper.setButtonText("OK");
                app.utility.showAlert(new Utility.Alert(null, message, "OK", null, null) {
                    @Override
                    public void onAccept() {//購入時リストア
                        restore(itemNo);
                    }
                });
                break;
            }
            default:
                if (AdHost.isJapanese ) {
                    app.utility.showMessage(title, "申し訳ございません\n不明なエラーが発生しました\n\n" + "エラーコード:" + result);
                } else {
                    app.utility.showMessage(title, "sorry...\nAn error has occurred." + "\n\n" + "error code:" + result);
                }
        }
        releaseLock();
    }

    /**
     * Consumes at most one purchase: the first history entry whose product id equals
     * itemIdFor(itemNo), e.g. 5 gives "id05"; with no matching entry nothing happens.
     */
    private void consumeItem ( int itemNo ){
        AdLog.log("billing", "consume消費処理 itemNo:", itemNo);
        if (!connected) return;//接続成功して無いのにコールされたらリターン
        for (final PurchaseData purchase : purchaseHistory) {
            if (!(itemIdFor(itemNo).equals(purchase.productId))) continue;
            ConsumeParams.Builder gParams = ConsumeParams.newBuilder();
            gParams.setPurchaseToken(purchase.token);
            ConsumeParams consumeParams = gParams.build();

            billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String outToken) {
                    if (billingResult == null) {
                        return;
                    }
                    // The entry leaves purchaseHistory on any non-null result, whatever its
                    // response code.
                    purchaseHistory.remove(purchase);
                    AdLog.log("billing", " onConsumeResponse", billingResult.getResponseCode());
                }

            });
            break;
        }

    }

    /**
     * Takes a new global lock when none is recorded or the utility holds no locks, so a recorded
     * id whose lock is gone is replaced.
     */
    private void ensureLock() {
        if (lockId == -1 || !hasLock()) {
            lockId = app.utility.newLockId();
        }

    }

    /**
     * Called from ConnectTask after setup: requests in-app details for every SKU and copies price,
     * micros, currency, title and description into the matching ItemData; only a successful
     * non-empty answer sets connected and loads owned purchases.
     */
    final void querySkuDetails(String[] productIds) {
        ArrayList<String> skuSet = new ArrayList<>();
        Collections.addAll(skuSet, productIds);

        SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.newBuilder();
        skuDetailsParams.setSkusList(skuSet);
        skuDetailsParams.setType("inapp");
        AdLog.logQuery("getAllItem", connected, billingClient, skuDetailsParams.build());

        billingClient.querySkuDetailsAsync(skuDetailsParams.build(),new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                // Process the result.
                if (result == null) {
                    AdLog.log("billing", "onSkuDetailsResponse: billingResult null");
                    return;
                }

                int responseCode = result.getResponseCode();
                String debugMessage = result.getDebugMessage();
                AdLog.log("billing", "onSkuDetailsResponse: responseCode=", responseCode, debugMessage, "size:", skuDetailsList != null ? skuDetailsList.size() : "null");

                if (responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null && skuDetailsList.size() > 0) {
                    for (SkuDetails sku : skuDetailsList) {
                        skuDetailsJson.add(sku.getOriginalJson());
                        skuDetailsMap.put(sku.b(), sku);
                        AdLog.log("billing", "item", sku.b(), sku.getOriginalJson());
                        try {
                            JSONObject json = new JSONObject(sku.getOriginalJson());
                            ItemData data = findItem(json.optString("productId"));
                            // Details for a product not in items are skipped.
                            if (data == null) continue;
                            data.skuJson = sku.getOriginalJson();
                            data.price = json.optString("price");
                            data.priceMicros = json.optLong("price_amount_micros");
                            data.currencyCode = json.optString("price_currency_code");
                            data.title = json.optString("title");
                            data.description = json.optString("description");
                            // The price is also copied to the purchases entry under the uppercase
                            // key.
                            if (purchases.containsKey(data.productId.replace("id", "ID"))) {//価格をコピーする
                                purchases.get(data.productId.replace("id", "ID")).price = data.price;
                            }
                            AdLog.log("billing", "productId:" + data.productId, " description:" + data.description, "price:" + data.price);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // connected is set only here, after the details are stored; an OK reply with
                    // an empty list leaves it false and logs nothing more.
                    connected = true;
                    AdLog.log("billing", "onServiceConnected OK");
                    queryPurchaseHistory();
                } else if (responseCode != BillingClient.BillingResponseCode.OK) {
                    // Non-OK codes leave connected false, so purchase and restore stay disabled.
                    AdLog.log("billing", "onServiceConnected NG", responseCode);
                }
            }
        });


    }

    private ItemData getItemByNo ( int itemNo){
        return findItem(itemIdFor(itemNo));
    }

    /**
     * Linear search by exact id; returns null when no item matches.
     */
    final ItemData findItem(String itemId) {
        for (ItemData item : items) {
            if (itemId.equals(item.productId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Zero-pads to two digits: 7 gives "id07" and 12 gives "id12"; numbers above 99 give three
     * digits.
     */
    private String itemIdFor ( int itemNo){
        return itemNo < 10 ? "id0" + itemNo : "id" + itemNo;
    }

    /**
     * Holds only a price, copied in from SKU details.
     */
    public static class _PurchaseData {
        public String price;
    }

    public String getItemTitle ( int itemNo){
        return getItemByNo(itemNo) != null ? getItemByNo(itemNo).title : null;
    }

    // 購入情報のリストア（onlyItemNoが負なら全商品）
    public void restore ( final int onlyItemNo){
        // A negative onlyItemNo restores all items, otherwise only that one. The global lock is
        // taken, then the history is queried from a new thread, and HistoryListener releases the
        // lock.
        AdLog.log("billing", "reStore onlyItemNo:", onlyItemNo);
        if (!connected) return;
        ensureLock();
        Thread thread = new Thread(new RestoreTask(this, onlyItemNo));
        thread.start();
    }

    /**
     * Receives billing flow results because the client was built with this object as its listener.
     * A null result is reported as code -777; on OK, each purchase whose d() returns 1 is parsed
     * and verified without an item lock, under the global lock taken in purchase().
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchaseList) {
        if (billingResult == null) {
            AdLog.log("billing", "onPurchasesUpdated: null BillingResult");
            handleBillingError(getItemTitle(lastItemNo), -777, lastItemNo);
            return;
        }
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        AdLog.log("billing", "onPurchasesUpdated:", responseCode, debugMessage);
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            if (purchaseList == null) {
                AdLog.log("billing", "     >>>> purchases null");
                return;
            }
            for (Purchase purchase : purchaseList) {
                if (purchase.d() == 1) {
                    checkPurchase(parsePurchase(purchase.getOriginalJson(), purchase.f()), false);
                }
            }
        } else {
            handleBillingError(getItemTitle(lastItemNo), responseCode, lastItemNo);
        }
    }

    /**
     * Loads currently owned in-app purchases into purchaseHistory, replacing its contents on OK so
     * consumeItem can find their tokens; other codes leave it unchanged.
     */
    public void queryPurchaseHistory() {
        AdLog.log("billing", "getAllPurchaseHistory");
        if (!connected) return;
        billingClient.queryPurchasesAsync("inapp", new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseList) {
                int responseCode = billingResult.getResponseCode();
                AdLog.log("billing", " onQueryPurchasesResponse INAPP", responseCode);
                if (responseCode != BillingClient.BillingResponseCode.OK) {
                    return;
                }
                purchaseHistory.clear();
                AdLog.log("billing", "getAllPurchaseHistory OK   res.getPurchasesList().size():", purchaseList.size());
                for (Purchase purchase : purchaseList) {
                    if (purchase.d() == 1) {
                        parsePurchase(purchase.getOriginalJson(), purchase.f());
                    }
                }
            }
        });
    }

    /**
     * An inner class so decryptToken can reach app; instances are built through the private
     * constructor by parsePurchase.
     */
    class PurchaseData {
        String productId = null;
        String packageName;
        String token;
        long purchaseTime;
        int purchaseState;

        private PurchaseData() {
        }

        /**
         * Decrypts the stored token with the settings key; the result is what the server receives
         * as ID.
         */
        String decryptToken() {
            return app.utility.decrypt(token, app.settings.key);
        }
    }
    class ItemData {
        String productId;
        String price;
        long priceMicros;
        String currencyCode;
        String title;
        String description;
        String skuJson;
        /**
         * Per-item lock held while a restored consumable is verified; reset to -1 on release.
         */
        int lockId;
        boolean consumable;
    }

}
