/*
 * Checks the Samsung purchaser against SamsungIapHelper's paid flags and inbox. An unpaid gem
 * fails, a paid one is reported purchased, and a non-consumable in the inbox is reported when the
 * purchaser starts.
 */
package com.jalrorel.abilling;

import static org.junit.Assert.assertTrue;

import com.sec.android.iap.lib.helper.SamsungIapHelper;
import com.sec.android.iap.lib.vo.PurchaseVo;

import org.junit.Test;

public class SamsungPurchaseTest extends BillingTestBase {

    private static final int SAMSUNG = Const.ABILLING_TYPE_SAMSUNG;

    @Test
    public void purchaseFailsUnpaidAndSucceedsOncePaid() throws Exception {
        assertTrue(billing.s4eABillingStart(SAMSUNG, "100000100001"));
        assertTrue(billing.s4eABillingAddPayment(SAMSUNG, "gem", 1, null));
        // a failed payment comes back with no PurchaseVo, so it names no product
        expectEvent(SAMSUNG, "", Const.ABILLING_PURCHASE_STATE_FAILED);

        // Paid flags are keyed by item id; the next gem purchase goes through.
        SamsungIapHelper.setPaid("gem", true);
        assertTrue(billing.s4eABillingAddPayment(SAMSUNG, "gem", 1, null));
        expectEvent(SAMSUNG, "gem", Const.ABILLING_PURCHASE_STATE_PURCHASED);
    }

    @Test
    public void nonConsumableInTheInboxIsReportedAtStart() throws Exception {
        SamsungIapHelper.addInboxItem(new PurchaseVo("castle", false));
        assertTrue(billing.s4eABillingStart(SAMSUNG, "100000100001"));
        expectEvent(SAMSUNG, "castle", Const.ABILLING_PURCHASE_STATE_PURCHASED);
    }
}
