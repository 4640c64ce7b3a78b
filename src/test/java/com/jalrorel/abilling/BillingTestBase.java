/*
 * Gives each test a freshly built HCApplication activity and a RecordingBilling, and stops the
 * purchasers after each test. RecordingBilling turns the purchase and product-detail callbacks
 * into queued entries. The wait helpers run Robolectric's main looper while polling those queues,
 * so tasks the purchasers post run on the test thread. Every wait gives up after 20 seconds with a
 * failed assertion.
 */
package com.jalrorel.abilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalrorel.sdk.android.HCApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays the engine: the game's activity and an s4eAndroidBilling whose native methods record the
 * events that reach the engine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BillingTestBase {

    /**
     * One purchase callback as recorded: type is the purchaser id the callback carried and state
     * is its purchase result; the quantity and error text are dropped.
     */
    static final class Event {
        final int type;
        final String productId;
        final int state;
        final Object tag;

        Event(int type, String productId, int state, Object tag) {
            this.type = type;
            this.productId = productId;
            this.state = state;
            this.tag = tag;
        }
    }

    static final class RecordingBilling extends s4eAndroidBilling {
        /**
         * Blocking queues, so the waits can poll with a short timeout between looper runs.
         */
        final LinkedBlockingQueue<Event> events = new LinkedBlockingQueue<Event>();
        final LinkedBlockingQueue<String> skuDetails = new LinkedBlockingQueue<String>();

        @Override
        public void s4eABillingHandlePurchaseEvent(int eventType, String productId, int qty, int purchaseRes,
                Object tag, String error) {
            events.add(new Event(eventType, productId, purchaseRes, tag));
        }

        @Override
        public void s4eABillingHandleSkuDetails(int res, String json) {
            // Stored as "res:json"; in these tests res matches the purchaser id, so the expected
            // strings begin with it.
            skuDetails.add(res + ":" + json);
        }
    }

    HCApplication activity;
    RecordingBilling billing;

    @Before
    public void createGame() {
        activity = Robolectric.buildActivity(HCApplication.class).setup().get();
        billing = new RecordingBilling();
    }

    /** Stops every purchaser, so that none of them hears the next test's activity. */
    @After
    public void stopPurchasers() {
        // Covers every id from 1 up to the SFR id.
        for (int purchaser = 1; purchaser <= Const.ABILLING_TYPE_SFR; purchaser++) {
            billing.s4eABillingStop(purchaser);
        }
    }

    /** Runs the main looper until the condition holds, for up to 20 seconds. */
    static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before each looper run, so a condition with side effects, such
        // as AddPayment, runs again until it returns true.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // idle runs the posted main-looper tasks; the sleep gives work on other threads time
            // to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more run drains whatever the last successful call posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next event that names the product, after the others are passed over. */
    Event awaitEvent(String productId) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Event e = billing.events.poll(10, TimeUnit.MILLISECONDS);
            // Events for other products are taken off the queue and lost, so callers must await
            // products in the order they arrive.
            if (e != null && productId.equals(e.productId)) {
                return e;
            }
        }
        // fail throws, so the return below is only there for the compiler.
        fail("no event for " + productId);
        return null;
    }

    void expectEvent(int type, String productId, int state) throws InterruptedException {
        Event e = awaitEvent(productId);
        assertEquals(type, e.type);
        assertEquals(state, e.state);
    }

    String awaitSkuDetails() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Returns the first entry, whichever purchaser sent it.
            String d = billing.skuDetails.poll(10, TimeUnit.MILLISECONDS);
            if (d != null) {
                return d;
            }
        }
        fail("no sku details");
        return null;
    }
}
