/*
 * Runs one SFRJeuxIAP flow with PXInapp's products and paid flags. Start reports both products'
 * prices and the already paid 7. Then 12 fails until it is paid, and its payment is cleared after
 * the purchase.
 */
package com.jalrorel.abilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fr.pixtel.pxinapp.PXInapp;

import org.junit.Test;

public class SfrJeuxPurchaseTest extends BillingTestBase {

    private static final int SFR = Const.ABILLING_TYPE_SFR;

    /** One flow: SFRJeuxIAP takes a single init for the life of the process. */
    @Test
    public void startReportsDetailsAndPaidItemsThenPurchasesNeedPayment() throws Exception {
        PXInapp.addProduct(12, "0,99 EUR");
        PXInapp.addProduct(7, "2,99 EUR");
        PXInapp.setPaid(7, true);
        // Ids are numbers: 12, marked 1, is the consumable whose payment is cleared, and 7, marked
        // 0, stays paid.
        billing.s4eABillingSetAdditionalParams(SFR, "PRDCTS--BEGIN12=1;7=0PRDCTS--END");
        assertTrue(billing.s4eABillingStart(SFR, "app-key"));

        String details = awaitSkuDetails();
        // Checked piece by piece, so the records may come in either order.
        assertTrue(details, details.startsWith(SFR + ":"));
        assertTrue(details, details.contains("12__FDLM2014__0,99 EUR__FDLM2014____FDLM2014____RECDLM2014__"));
        assertTrue(details, details.contains("7__FDLM2014__2,99 EUR__FDLM2014____FDLM2014____RECDLM2014__"));
        expectEvent(SFR, "7", Const.ABILLING_PURCHASE_STATE_PURCHASED);

        assertTrue(billing.s4eABillingAddPayment(SFR, "12", 1, null));
        expectEvent(SFR, "12", Const.ABILLING_PURCHASE_STATE_FAILED);

        PXInapp.setPaid(12, true);
        assertTrue(billing.s4eABillingAddPayment(SFR, "12", 1, null));
        expectEvent(SFR, "12", Const.ABILLING_PURCHASE_STATE_PURCHASED);
        assertEquals("a consumable's payment is cleared", PXInapp.PAYMENT_ERROR, PXInapp.checkPayment(12));
    }
}
