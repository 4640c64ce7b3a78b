/*
 * Runs Fortumo purchases through the screens they start. AddPayment starts FortumoA from the
 * game's activity, FortumoA starts the MpActivity payment screen, and the test builds each
 * activity from the intent its parent started. MpUtils' paid flags and price data decide what the
 * payment and start report.
 */
package com.jalrorel.abilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.jalrorel.sdk.fortumo.FortumoA;

import mp.MpActivity;
import mp.MpUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FortumoPurchaseTest extends BillingTestBase {

    private static final int FORTUMO = Const.ABILLING_TYPE_FORTUMO;

    private void start(String products) {
        // Wraps the products in the same PRDCTS--BEGIN and PRDCTS--END markers that the other
        // purchasers' params use.
        billing.s4eABillingSetAdditionalParams(FORTUMO, "PRDCTS--BEGIN" + products + "PRDCTS--END");
        assertTrue(billing.s4eABillingStart(FORTUMO, ""));
    }

    /** The purchase activity runs the payment screen, which broadcasts the payment's status. */
    private FortumoA buy(String sku) {
        assertTrue(billing.s4eABillingAddPayment(FORTUMO, sku, 1, null));
        Intent purchase = shadowOf(activity).getNextStartedActivity();
        FortumoA purchaseActivity = Robolectric.buildActivity(FortumoA.class, purchase).setup().get();
        Intent payment = shadowOf(purchaseActivity).getNextStartedActivity();
        Robolectric.buildActivity(MpActivity.class, payment).setup();
        // Lets the payment screen's status broadcast reach the purchaser.
        shadowOf(Looper.getMainLooper()).idle();
        return purchaseActivity;
    }

    @Test
    public void purchaseFailsUnpaidAndSucceedsOncePaid() throws Exception {
        start("gold=secret1=1;ring=secret2=0");
        FortumoA purchaseActivity = buy("gold");
        expectEvent(FORTUMO, "gold", Const.ABILLING_PURCHASE_STATE_FAILED);
        // The purchase activity closes itself once the failed result is in.
        assertTrue(purchaseActivity.isFinishing());

        // Paid flags are keyed by SKU; the next purchase of gold goes through.
        MpUtils.setPaid("gold", true);
        buy("gold");
        expectEvent(FORTUMO, "gold", Const.ABILLING_PURCHASE_STATE_PURCHASED);
    }

    @Test
    public void startReportsDetailsFromThePriceData() throws Exception {
        MpUtils.setPriceData("silver", "1.99 EUR");
        start("silver=secret3=1;amulet=secret4=0");
        // Records follow the order of the product list; amulet has no price data, so its price,
        // like both titles and descriptions, is empty.
        assertEquals(FORTUMO + ":silver__FDLM2014__1.99 EUR__FDLM2014____FDLM2014____RECDLM2014__"
                + "amulet__FDLM2014____FDLM2014____FDLM2014____RECDLM2014__", awaitSkuDetails());
    }

    @Test
    public void nonConsumableBilledOnTheServerIsReportedAtStart() throws Exception {
        MpUtils.setPaid("crown", true);
        start("crown=secret5=0");
        expectEvent(FORTUMO, "crown", Const.ABILLING_PURCHASE_STATE_PURCHASED);
    }
}
