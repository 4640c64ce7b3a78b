/*
 * Tests the Nokia purchaser against a NokiaStoreBillingService bound for the store's bind intent.
 * A purchase waits for the service and answers the store's purchase screen with data the store has
 * recorded as owned; the consumable gold is then consumed. Owned non-consumables are reported at
 * start and refunded once consumed from the store. With no service bound, payments are refused.
 */
package com.jalrorel.abilling;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.jalrorel.sdk.nokia.Purchase;
import com.nokia.payment.iapenabler.NokiaStoreBillingService;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class NokiaPurchaseTest extends BillingTestBase {

    private static final int NOKIA = Const.ABILLING_TYPE_NOKIA;
    private static final String PARAMS = "PRDCTS--BEGINgold=1;sword=0;shield=0PRDCTS--END";

    private NokiaStoreBillingService bindStore() {
        // Created per test and returned, so each test owns purchases on the store it bound before
        // calling start.
        NokiaStoreBillingService store = new NokiaStoreBillingService(activity);
        Intent bind = new Intent("com.nokia.payment.iapenabler.InAppBillingService.BIND")
                .setPackage("com.nokia.payment.iapenabler");
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.nokia.payment.iapenabler", "InAppBillingService"), store);
        return store;
    }

    private void start() {
        billing.s4eABillingSetAdditionalParams(NOKIA, PARAMS);
        assertTrue(billing.s4eABillingStart(NOKIA, ""));
    }

    @Test
    public void consumableIsBoughtConsumedAndReportedPurchased() throws Exception {
        NokiaStoreBillingService store = bindStore();
        start();
        // Retried while the looper runs, until the service connection lets AddPayment succeed.
        idleUntil(() -> billing.s4eABillingAddPayment(NOKIA, "gold", 1, null));
        idleUntil(() -> shadowOf(activity).getLastIntentSenderRequest() != null);

        // the store's purchase screen: the user pays, the store owns the purchase until it is consumed
        ShadowActivity.IntentSenderRequest screen = shadowOf(activity).getLastIntentSenderRequest();
        // The result carries no signature extra, and the purchase data alone is reported
        // purchased.
        String data = store.own("gold");
        shadowOf(activity).callOnActivityResult(screen.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data));

        expectEvent(NOKIA, "gold", Const.ABILLING_PURCHASE_STATE_PURCHASED);
        // An empty owned list after the PURCHASED event shows that gold, marked 1 in PARAMS, was
        // consumed.
        assertTrue(store.getPurchases(3, "", "inapp", null, null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
    }

    @Test
    public void ownedNonConsumableIsReportedAtStartAndRefundedOnceNoLongerOwned() throws Exception {
        NokiaStoreBillingService store = bindStore();
        store.own("sword");
        // The shield's token is kept so that the store can consume it by SKU and token after the
        // first run.
        Purchase shield = new Purchase(store.own("shield"));
        start();
        expectEvent(NOKIA, "sword", Const.ABILLING_PURCHASE_STATE_PURCHASED);
        expectEvent(NOKIA, "shield", Const.ABILLING_PURCHASE_STATE_PURCHASED);
        billing.s4eABillingStop(NOKIA);

        // With shield gone from the store, the restart reports as refunded the purchase that the
        // first start reported.
        store.consumePurchase(3, "", "shield", shield.getToken());
        start();
        expectEvent(NOKIA, "shield", Const.ABILLING_PURCHASE_STATE_REFUNDED);
    }

    @Test
    public void withoutTheStoreServiceNothingCanBeBought() throws Exception {
        start();
        // Half a second of looper runs gives the purchaser's bind attempt time to settle; nothing
        // is registered for the intent, so no connection comes.
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(billing.s4eABillingAddPayment(NOKIA, "gold", 1, null));
    }
}
