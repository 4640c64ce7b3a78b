package com.jalrorel.abilling;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.jalrorel.sdk.android.HCApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.concurrent.CountDownLatch;

/**
 * Plays the engine's part, which is native code outside this project: on the game's activity it
 * sets a purchaser's additional params, starts it, asks whether it gives details, adds one
 * payment, prints each event that comes back (finishing each transaction it is handed), and stops.
 * While it waits, up to 40 s, for a purchase event, it does Android's part: it launches each
 * activity that was started by name (Fortumo's purchase and payment screens). The stores here are
 * stand-ins, and Amazon's SDK finds no Appstore, so a purchase comes back unpaid (state 2, FAILED).
 *
 * mvn -q test -Dtest=BillingExample -Dpurchaser=8 -Dkey= -Dparams='PRDCTS--BEGINgold=secret1=1PRDCTS--END' -Dproduct=gold
 */
@RunWith(RobolectricTestRunner.class)
public class BillingExample {

    @Test
    public void run() throws Exception {
        int purchaser = Integer.parseInt(System.getProperty("purchaser", "" + Const.ABILLING_TYPE_FORTUMO));
        String key = System.getProperty("key", "");
        String params = System.getProperty("params", "PRDCTS--BEGINgold=secret1=1PRDCTS--END");
        String product = System.getProperty("product", "gold");

        final CountDownLatch answered = new CountDownLatch(1);
        Robolectric.buildActivity(HCApplication.class).setup();
        s4eAndroidBilling billing = new s4eAndroidBilling() {
            @Override
            public void s4eABillingHandleSkuDetails(int res, String json) {
                System.out.println("engine <- sku details (" + res + "): " + json);
            }

            @Override
            public void s4eABillingHandlePurchaseEvent(int eventType, String productId, int qty, int purchaseRes,
                    Object tag, String error) {
                System.out.println("engine <- purchase event: purchaser " + eventType + ", product '" + productId
                        + "', quantity " + qty + ", state " + purchaseRes + ", tag " + tag + ", error " + error);
                if (tag != null) {
                    s4eABillingFinishTransaction(eventType, tag);
                }
                answered.countDown();
            }
        };

        billing.s4eABillingSetAdditionalParams(purchaser, params);
        System.out.println("engine -> start: " + billing.s4eABillingStart(purchaser, key));
        System.out.println("engine -> sku details available: " + billing.s4eABillingSkuDetailsAvailable(purchaser));
        boolean paying = billing.s4eABillingAddPayment(purchaser, product, 1, null);
        System.out.println("engine -> add payment: " + paying);
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        long end = System.currentTimeMillis() + 40000;
        while (paying && answered.getCount() > 0 && System.currentTimeMillis() < end) {
            Intent started;
            while ((started = application.getNextStartedActivity()) != null) {
                if (started.getComponent() != null) {
                    Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                            .asSubclass(Activity.class), started).setup();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        billing.s4eABillingStop(purchaser);
        System.out.println("engine -> stop");
    }
}
