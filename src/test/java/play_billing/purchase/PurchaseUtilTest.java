package play_billing.purchase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.billingclient.api.BillingStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.obdeTia.AdHost;
import jp.obdeTia.AdSettings;
import jp.obdeTia.AdTestSupport;

@RunWith(RobolectricTestRunner.class)
public class PurchaseUtilTest extends AdTestSupport {
    private AdSettings settings;
    private AdHost host;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        settings = settings();
        BillingStandIn.reset();
        BillingStandIn.addProduct("{\"productId\":\"id01\",\"price\":\"$0.99\",\"price_amount_micros\":990000,"
                + "\"price_currency_code\":\"USD\",\"title\":\"Coins (Game)\",\"description\":\"100 coins\"}");
        BillingStandIn.addProduct("{\"productId\":\"id02\",\"price\":\"$2.99\",\"price_amount_micros\":2990000,"
                + "\"price_currency_code\":\"USD\",\"title\":\"No Ads (Game)\",\"description\":\"ads off\"}");
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    @After
    public void tearDown() {
        BillingStandIn.reset();
    }

    private PurchaseUtil connect() throws Exception {
        host = host(settings, 0);
        PurchaseUtil util = new PurchaseUtil(host, new String[]{"id01", "id02"}, new boolean[]{true, false});
        // The tests read preferences and the purchases map by these upper-case ids, e.g. tmpID01
        // and ID01.
        util.itemNos = new int[]{1, 2};
        util.productIds = new String[]{"ID01", "ID02"};
        util.consumedFlags = new boolean[2];
        util.purchases.put("ID01", new PurchaseUtil._PurchaseData());
        waitFor(() -> util.connected);
        idle();
        return util;
    }

    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void connectReadsTheCatalogueAndOwnedPurchases() throws Exception {
        // Owned under the app's own package name; the last test uses another package to get error
        // -2.
        BillingStandIn.own("id02", activity.getPackageName());
        PurchaseUtil util = connect();
        assertEquals("Coins (Game)", util.getItemTitle(1));
        assertEquals("No Ads (Game)", util.getItemTitle(2));
        assertEquals("$0.99", util.purchases.get("ID01").price);
        assertEquals(1, util.purchaseHistory.size());
        assertEquals("id02", util.purchaseHistory.get(0).productId);
    }

    @Test
    public void paidPurchaseThanksSetsTheItemAndConsumesIt() throws Exception {
        PurchaseUtil util = connect();
        BillingStandIn.payNextPurchase();
        util.purchase(1);
        idle();
        assertTrue(message().contains("Purchase has been completed"));
        // After consuming, item1 holds 0, consumedFlags records it, tmpID01 holds 1 and the host
        // keeps ID01 as the pending product.
        assertEquals(0, prefs.getInt("item1", -1));
        assertTrue(util.consumedFlags[0]);
        assertEquals(1, prefs.getInt("tmpID01", -1));
        assertEquals("ID01", host.net.pendingProductId);
        assertTrue(util.purchaseHistory.isEmpty());
        assertEquals(0, host.utility.lockCount());
    }

    @Test
    public void unpaidPurchaseBuysNothingAndReleasesTheLock() throws Exception {
        PurchaseUtil util = connect();
        util.purchase(1);
        idle();
        assertNull(message());
        assertFalse(prefs.contains("item1"));
        assertEquals(0, host.utility.lockCount());
    }

    @Test
    public void alreadyOwnedItemIsRestoredOnAccept() throws Exception {
        BillingStandIn.own("id02", activity.getPackageName());
        PurchaseUtil util = connect();
        util.purchase(2);
        idle();
        assertTrue(message().contains("This item already owned."));
        // Accepting the already-owned dialog restores item2, and the same message is expected
        // afterwards.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> prefs.getInt("item2", -1) == 1);
        assertTrue(message().contains("This item already owned."));
    }

    @Test
    public void restoreAllSetsOwnedItemsThenSaysComplete() throws Exception {
        BillingStandIn.own("id02", activity.getPackageName());
        PurchaseUtil util = connect();
        util.restore(-1);
        waitFor(() -> prefs.getInt("item2", -1) == 1);
        assertEquals("Restore is complete.", message());
        assertEquals(0, host.utility.lockCount());
    }

    @Test
    public void purchaseCheckRefusedByTheServerEndsInErrorMinusOne() throws Exception {
        settings.key = "verify";
        PurchaseUtil util = connect();
        BillingStandIn.payNextPurchase();
        util.purchase(1);
        waitFor(() -> message() != null);
        assertTrue(message().contains("errorCode:-1"));
        assertFalse(prefs.contains("item1"));
        assertEquals(0, host.utility.lockCount());
    }

    @Test
    public void finishPurchaseErrorsReportTheirCode() throws Exception {
        settings.key = "verify";
        // Owned under a package other than the app's, which the restore is expected to report as
        // errorCode:-2.
        BillingStandIn.own("id01", "other.package");
        PurchaseUtil util = connect();
        util.restore(-1);
        waitFor(() -> message() != null && message().contains("errorCode:-2"));

        // With the server stopped, the purchase check cannot connect, which is expected to show as
        // errorCode:-5; the catalogue is reset to one product with no price.
        server.stop();
        BillingStandIn.reset();
        BillingStandIn.addProduct("{\"productId\":\"id01\",\"title\":\"Coins (Game)\"}");
        // connect() replaces the host field, so the lock count below is the second host's.
        PurchaseUtil down = connect();
        BillingStandIn.payNextPurchase();
        down.purchase(1);
        waitFor(() -> message() != null && message().contains("errorCode:-5"));
        assertTrue(message().contains("server is down"));
        assertEquals(0, host.utility.lockCount());
    }

    @Test
    public void billingErrorsShowTheirCode() throws Exception {
        PurchaseUtil util = connect();
        util.purchase(9);
        idle();
        assertTrue(message().contains("error code:5"));
        // A null result from billing is expected to show code -777.
        util.onPurchasesUpdated(null, null);
        idle();
        assertTrue(message().contains("error code:-777"));
        assertEquals(0, host.utility.lockCount());
    }
}
