/*
 * Runs Google Play and OpenIAB purchases through OpenIabHelper, whose products, owned purchases
 * and paid flags the tests set. Each test loops over both purchasers and stops each one before the
 * next. The tests check the product details and a restored purchase at start, a purchase that
 * fails and then succeeds once paid, and that a finished purchase is not restored again.
 */
package com.jalrorel.abilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;
import org.robolectric.shadows.ShadowActivity;

/** Google Play (4) and OpenIAB (6) run through the same manager. */
public class OpeniabPurchaseTest extends BillingTestBase {

    private static final int[] PURCHASERS = {Const.ABILLING_TYPE_GOOGLEPLAY, Const.ABILLING_TYPE_OPENIAB};

    private void start(int purchaser, String skus) {
        billing.s4eABillingSetAdditionalParams(purchaser, skus);
        assertTrue(billing.s4eABillingStart(purchaser, "public-key"));
    }

    /** The purchase flow's screen returns, and the store answers as the SKU is paid or not. */
    private void buy(int purchaser, String sku) {
        assertTrue(billing.s4eABillingAddPayment(purchaser, sku, 1, null));
        // The result goes back with no data; what the store reports depends on its paid flag for
        // the SKU.
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, null);
    }

    @Test
    public void startReportsDetailsAndRestoresOwnedPurchases() throws Exception {
        OpenIabHelper.addProduct(new SkuDetails("potion", "0.99 USD", "Potion", "Heals you"));
        for (int purchaser : PURCHASERS) {
            // Added on each pass, so each purchaser has its own owned helmet to restore, and the
            // tag must be that very object.
            Purchase owned = OpenIabHelper.addOwnedPurchase("helmet");
            start(purchaser, "potion,helmet");
            assertEquals(purchaser + ":potion__FDLM2014__0.99 USD__FDLM2014__Potion__FDLM2014__Heals you__RECDLM2014__",
                    awaitSkuDetails());
            Event restored = awaitEvent("helmet");
            assertEquals(purchaser, restored.type);
            assertEquals(Const.ABILLING_PURCHASE_STATE_RESTORED, restored.state);
            // The event's tag is the store's own Purchase object, which FinishTransaction then
            // receives back.
            assertSame(owned, restored.tag);
            billing.s4eABillingFinishTransaction(purchaser, restored.tag);
            billing.s4eABillingStop(purchaser);
        }
    }

    @Test
    public void purchaseFailsUnpaidThenSucceedsOncePaidAndIsConsumedWhenFinished() throws Exception {
        for (int purchaser : PURCHASERS) {
            // A SKU per purchaser, since otherwise the paid flag set on the first pass would make
            // the second pass's first purchase succeed.
            String sku = "sword" + purchaser;
            start(purchaser, sku);
            buy(purchaser, sku);
            expectEvent(purchaser, sku, Const.ABILLING_PURCHASE_STATE_FAILED);

            OpenIabHelper.setPaid(sku, true);
            buy(purchaser, sku);
            Event bought = awaitEvent(sku);
            assertEquals(Const.ABILLING_PURCHASE_STATE_PURCHASED, bought.state);

            billing.s4eABillingFinishTransaction(purchaser, bought.tag);
            billing.s4eABillingStop(purchaser);
            // Restarting and awaiting the details lets the purchaser finish its start-up report
            // before the check.
            start(purchaser, sku);
            awaitSkuDetails();
            // The awaits already took this SKU's earlier events off the queue, so any match here
            // came from the restart.
            assertTrue("consumed, so not restored", billing.events.stream().noneMatch(e -> sku.equals(e.productId)));
            billing.s4eABillingStop(purchaser);
        }
    }
}
