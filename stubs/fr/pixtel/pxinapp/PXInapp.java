/*
 * Stand-in for Pixtel's in-app SDK (fr.pixtel.pxinapp) behind SFR Jeux, which no registry serves.
 * There is no store behind it: it knows only the products a test's own call added, and a payment
 * goes through only for a product that a test's own call set paid.
 */
package fr.pixtel.pxinapp;

import android.app.Activity;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

public final class PXInapp {

    public interface PaymentCallback {
        void onPayment(PXInappProduct product, int result);
    }

    public static final int RESULT_OK = 0;
    public static final int PAYMENT_ERROR = -3;
    public static final int PAYMENT_OFFER_NOT_AVAILABLE = -6;

    private static final Hashtable<Integer, PXInappProduct> products = new Hashtable<Integer, PXInappProduct>();
    private static final Set<Integer> paid = new HashSet<Integer>();
    private static PaymentCallback callback = null;
    private static int result = RESULT_OK;

    private PXInapp() {
    }

    /** Adds a product to the store. */
    public static void addProduct(int id, String priceString) {
        products.put(id, new PXInappProduct(id, priceString));
    }

    /** Makes the payment of a product go through, or not. */
    public static synchronized void setPaid(int id, boolean isPaid) {
        if (isPaid) {
            paid.add(id);
        } else {
            paid.remove(id);
        }
    }

    public static void create(Activity activity, String key, boolean test) {
        result = RESULT_OK;
    }

    public static int setPaymentCallback(PaymentCallback paymentCallback) {
        callback = paymentCallback;
        return 1;
    }

    /** The product, or null with getResult() saying why. */
    public static PXInappProduct getInappProduct(int id) {
        PXInappProduct product = products.get(id);
        result = product == null ? PAYMENT_OFFER_NOT_AVAILABLE : RESULT_OK;
        return product;
    }

    public static int getResult() {
        return result;
    }

    /** 0 when the product is paid, negative otherwise. */
    public static synchronized int checkPayment(int id) {
        return paid.contains(id) ? RESULT_OK : PAYMENT_ERROR;
    }

    /** Consumes the product's payment. */
    public static synchronized int clearPayment(int id) {
        return paid.remove(id) ? RESULT_OK : PAYMENT_ERROR;
    }

    /** Accepts a known product's payment, then tells the callback how it went. */
    public static int initiatePayment(int id) {
        PXInappProduct product = getInappProduct(id);
        if (product == null) {
            return result;
        }
        callback.onPayment(product, checkPayment(id));
        return RESULT_OK;
    }

    public static void destroy() {
        callback = null;
    }

    public static void pause() {
    }

    public static void resume() {
    }
}
