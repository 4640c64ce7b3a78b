/*
 * Drives the Bazaar purchaser end to end against a BazaarStoreBillingService that is bound for the
 * store's bind intent. start binds that service once, passes the product list and the Base64
 * public key of a key pair made for the class, and starts the purchaser. buy opens the purchase
 * screen and answers it with the store's purchase data, signed with a chosen private key. The
 * tests check the reported product details, that a correctly signed consumable is consumed, that a
 * foreign signature fails verification, and that owned purchases are reported at start and
 * refunded once the store drops them.
 */
package com.jalrorel.abilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Base64;

import com.farsitel.bazaar.BazaarStoreBillingService;
import com.jalrorel.sdk.nokia.Purchase;

import org.junit.Test;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Collections;

public class BazaarPurchaseTest extends BillingTestBase {

    private static final int BAZAAR = Const.ABILLING_TYPE_BAZAAR;
    /**
     * One key pair serves the whole class: KEY holds its public half in Base64 without line
     * breaks, and sign uses its private half for purchases that should verify.
     */
    private static final KeyPair STORE_KEYS = keyPair();
    private static final String KEY = Base64.encodeToString(STORE_KEYS.getPublic().getEncoded(), Base64.NO_WRAP);

    private BazaarStoreBillingService store;

    private static KeyPair keyPair() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(1024);
            return g.generateKeyPair();
        } catch (Exception e) {
            // Wrapped so the static field initializer can call it; a failure here stops the class
            // from loading.
            throw new AssertionError(e);
        }
    }

    /**
     * Signs the UTF-8 bytes with SHA1withRSA and returns the signature in Base64 without line
     * wraps, the same encoding as KEY.
     */
    private static String sign(String data, PrivateKey key) throws Exception {
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(key);
        s.update(data.getBytes("UTF-8"));
        return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
    }

    private void bindStore() {
        store = new BazaarStoreBillingService(activity);
        // Robolectric hands the store object to any bind with this action and package, so the
        // purchaser's service connection reaches it.
        Intent bind = new Intent("ir.cafebazaar.pardakht.InAppBillingService.BIND").setPackage("com.farsitel.bazaar");
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.farsitel.bazaar", "InAppBillingService"), store);
        store.addProduct("coins", "1000 IRR", "Coins", "A bag of coins");
    }

    private void start() {
        // Binds only once, so a test that owns purchases before starting, or that starts twice,
        // keeps using the same store and its owned items.
        if (store == null) {
            bindStore();
        }
        // In this list coins, marked 1, is consumed after purchase, and crown, marked 0, stays
        // owned, as the tests below show.
        billing.s4eABillingSetAdditionalParams(BAZAAR, "PRDCTS--BEGINcoins=1;crown=0PRDCTS--END");
        assertTrue(billing.s4eABillingStart(BAZAAR, KEY));
    }

    /** Buys through the store's purchase screen, whose result carries the data and its signature. */
    private void buy(String sku, PrivateKey signer) throws Exception {
        // AddPayment is retried while the looper runs, since it returns false until the store
        // service is connected.
        idleUntil(() -> billing.s4eABillingAddPayment(BAZAAR, sku, 1, null));
        idleUntil(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        // own records the purchase in the store and returns its purchase data, which is what the
        // screen's result carries.
        String data = store.own(sku);
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
                Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                        .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", sign(data, signer)));
    }

    @Test
    public void startReportsTheProductDetails() throws Exception {
        start();
        assertEquals(BAZAAR + ":coins__FDLM2014__1000 IRR__FDLM2014__Coins__FDLM2014__A bag of coins__RECDLM2014__",
                awaitSkuDetails());
    }

    @Test
    public void signedPurchaseIsConsumedAndReportedPurchased() throws Exception {
        start();
        buy("coins", STORE_KEYS.getPrivate());
        expectEvent(BAZAAR, "coins", Const.ABILLING_PURCHASE_STATE_PURCHASED);
        assertTrue(store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
    }

    @Test
    public void badlySignedPurchaseIsReportedFailedVerify() throws Exception {
        start();
        // The private key of a freshly made pair, so the signature does not match KEY.
        buy("crown", keyPair().getPrivate());
        expectEvent(BAZAAR, "crown", Const.ABILLING_PURCHASE_STATE_FAILED_VERIFY);
    }

    @Test
    public void ownedPurchasesAreReportedAtStartAndOneNoLongerOwnedRefunded() throws Exception {
        // Bound before start so the purchases owned here are already in the store when the
        // purchaser first queries it.
        bindStore();
        String crown = store.own("crown");
        store.own("coins");
        start();
        // Expected in the order the purchaser reports them, since awaitEvent drops the events for
        // other products while it waits.
        expectEvent(BAZAAR, "crown", Const.ABILLING_PURCHASE_STATE_PURCHASED);
        expectEvent(BAZAAR, "coins", Const.ABILLING_PURCHASE_STATE_PURCHASED);
        assertEquals("the consumable is consumed", Collections.singletonList(crown),
                store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST"));
        billing.s4eABillingStop(BAZAAR);

        // Consuming crown takes it out of the store, so the second start finds a purchase it
        // reported before missing and reports it refunded.
        store.consumePurchase(3, "", new Purchase(crown).getToken());
        start();
        expectEvent(BAZAAR, "crown", Const.ABILLING_PURCHASE_STATE_REFUNDED);
    }

    @Test
    public void emptyKeyIsRefused() {
        assertFalse(billing.s4eABillingStart(BAZAAR, ""));
    }
}
