/*
 * Checks how s4eAndroidBilling dispatches by purchaser id without any store: that start reads the
 * params set before it, which ids offer product details, and that unknown ids and stopped
 * purchasers take no payment. It also checks the Const helpers that load the string table and
 * sleep.
 */
package com.jalrorel.abilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Hashtable;

public class DispatchTest extends BillingTestBase {

    /**
     * An SMS product id is its whole configuration, one key=value line each; this one is complete,
     * so the SMS purchaser accepts it.
     */
    private static final String SMS_PRODUCT = "sms-number=7781\nsms-text=GOLD\ngui-title=Buy\ngui-message=Buy?"
            + "\ngui-yesno=Yes;No\ngui-error=Not sent";

    @Test
    public void additionalParamsReachThePurchasersStart() {
        // gold is listed, so after the first start it can be bought; resetting the params to null
        // before the second start leaves gold unknown, and the payment is refused.
        billing.s4eABillingSetAdditionalParams(Const.ABILLING_TYPE_FORTUMO, "PRDCTS--BEGINgold=secret=1PRDCTS--END");
        assertTrue(billing.s4eABillingStart(Const.ABILLING_TYPE_FORTUMO, ""));
        assertTrue(billing.s4eABillingAddPayment(Const.ABILLING_TYPE_FORTUMO, "gold", 1, null));

        billing.s4eABillingSetAdditionalParams(Const.ABILLING_TYPE_FORTUMO, null);
        assertTrue(billing.s4eABillingStart(Const.ABILLING_TYPE_FORTUMO, ""));
        assertFalse(billing.s4eABillingAddPayment(Const.ABILLING_TYPE_FORTUMO, "gold", 1, null));
    }

    @Test
    public void skuDetailsAreAvailableFromTheStoresThatGiveThem() {
        // Indexed by purchaser id 0 to 9: ids 3, 4 and 6 to 9 give product details.
        boolean[] expected = {false, false, false, true, true, false, true, true, true, true};
        for (int purchaser = 0; purchaser < expected.length; purchaser++) {
            assertEquals("purchaser " + purchaser, expected[purchaser], billing.s4eABillingSkuDetailsAvailable(purchaser));
        }
    }

    @Test
    public void idWithNoPurchaserDoesNothing() {
        // Each call on the unknown id must return false or return quietly; a thrown exception
        // fails the test.
        assertFalse(billing.s4eABillingStart(Const.ABILLING_TYPE_UNKNOWN, ""));
        assertFalse(billing.s4eABillingAddPayment(Const.ABILLING_TYPE_UNKNOWN, SMS_PRODUCT, 1, null));
        billing.s4eABillingFinishTransaction(Const.ABILLING_TYPE_UNKNOWN, null);
        billing.s4eABillingStop(Const.ABILLING_TYPE_UNKNOWN);
    }

    @Test
    public void stoppedPurchaserTakesNoPayment() {
        assertTrue(billing.s4eABillingStart(Const.ABILLING_TYPE_SMS, ""));
        assertTrue(billing.s4eABillingAddPayment(Const.ABILLING_TYPE_SMS, SMS_PRODUCT, 1, null));
        billing.s4eABillingStop(Const.ABILLING_TYPE_SMS);
        assertFalse(billing.s4eABillingAddPayment(Const.ABILLING_TYPE_SMS, SMS_PRODUCT, 1, null));
    }

    /** strings.dat holds the writeUTF records "name= Bob" and "lang= en". */
    @Test
    public void stringTableIsReadFromTheAssetFile() {
        Hashtable<String, String> table = Const.loadStringManager("strings.dat", '=');
        // The space after the separator is dropped from each value.
        assertEquals(2, table.size());
        assertEquals("Bob", table.get("name"));
        assertEquals("en", table.get("lang"));
    }

    /** broken.dat holds "name= Bob", then "no separator", then "lang= en". */
    @Test
    public void recordWithoutTheSeparatorEndsLoading() {
        Hashtable<String, String> table = Const.loadStringManager("broken.dat", '=');
        // Only the record before "no separator" is kept; lang, which comes after it, is never
        // read.
        assertEquals(1, table.size());
        assertEquals("Bob", table.get("name"));
    }

    @Test
    public void sleepWaitsForItsTimeout() {
        long start = System.nanoTime();
        Const.sleep(200);
        // 200 ms is 200_000_000 ns of elapsed nanoTime.
        assertTrue(System.nanoTime() - start >= 200_000_000L);
    }
}
