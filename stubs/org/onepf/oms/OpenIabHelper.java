/*
 * Stand-in for OpenIAB (org.onepf.oms), the open in-app billing library, which no registry serves.
 * There is no store behind it: setup succeeds, the inventory holds only the products and purchases
 * that a test's own call added, and a purchase fails unless a test's own call set that SKU paid.
 */
package org.onepf.oms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class OpenIabHelper {

    public static final String NAME_GOOGLE = "com.google.play";

    /** The purchase screen that launchPurchaseFlow starts for result. */
    public static final String ACTION_PURCHASE = "org.onepf.oms.PURCHASE";

    private static final Hashtable<String, SkuDetails> products = new Hashtable<String, SkuDetails>();
    private static final List<Purchase> owned = new ArrayList<Purchase>();
    private static final Set<String> paid = new HashSet<String>();

    private int pendingRequestCode = -1;
    private String pendingSku = null;
    private IabHelper.OnIabPurchaseFinishedListener pendingListener = null;

    public static class Options {
        final Hashtable<String, String> storeKeys = new Hashtable<String, String>();
        final List<String> availableStoreNames = new ArrayList<String>();

        public static class Builder {
            private final Options options = new Options();

            public Builder addStoreKey(String storeName, String publicKey) {
                options.storeKeys.put(storeName, publicKey);
                return this;
            }

            public Builder addAvailableStoreNames(String... storeNames) {
                for (String name : storeNames) {
                    options.availableStoreNames.add(name);
                }
                return this;
            }

            public Options build() {
                return options;
            }
        }
    }

    /**
     * This stub ignores the context and the options, store keys included; OpenIAB's helper keeps
     * them to choose and set up a store.
     */
    public OpenIabHelper(Context context, Options options) {
    }

    /** Adds a product that the store describes. */
    public static void addProduct(SkuDetails details) {
        products.put(details.getSku(), details);
    }

    /** Adds a purchase that the user owns. */
    public static synchronized Purchase addOwnedPurchase(String sku) {
        Purchase purchase = new Purchase(sku);
        owned.add(purchase);
        return purchase;
    }

    /** Makes the purchase of a SKU go through, or not. */
    public static synchronized void setPaid(String sku, boolean isPaid) {
        if (isPaid) {
            paid.add(sku);
        } else {
            paid.remove(sku);
        }
    }

    public void startSetup(IabHelper.OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Setup successful"));
    }

    /**
     * Runs on the calling thread and calls the listener before returning, unlike OpenIAB, whose
     * async query works on a background thread.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
            IabHelper.QueryInventoryFinishedListener listener) {
        List<SkuDetails> details = new ArrayList<SkuDetails>();
        if (querySkuDetails && moreSkus != null) {
            for (String sku : moreSkus) {
                if (products.containsKey(sku)) {
                    details.add(products.get(sku));
                }
            }
        }
        Inventory inventory;
        synchronized (OpenIabHelper.class) {
            inventory = new Inventory(details, owned);
        }
        listener.onQueryInventoryFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Inventory"), inventory);
    }

    /**
     * The extra data is dropped here, while OpenIAB hands it to the store as the purchase's
     * developer payload.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            IabHelper.OnIabPurchaseFinishedListener listener, String extraData) {
        pendingRequestCode = requestCode;
        pendingSku = sku;
        pendingListener = listener;
        activity.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("sku", sku), requestCode);
    }

    /** Takes the purchase screen's result; false when it is not one. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (pendingListener == null || requestCode != pendingRequestCode) {
            return false;
        }
        IabHelper.OnIabPurchaseFinishedListener listener = pendingListener;
        String sku = pendingSku;
        pendingListener = null;
        pendingSku = null;

        boolean isPaid;
        synchronized (OpenIabHelper.class) {
            isPaid = resultCode == Activity.RESULT_OK && paid.contains(sku);
        }
        if (isPaid) {
            listener.onIabPurchaseFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Success"),
                    addOwnedPurchase(sku));
        } else {
            listener.onIabPurchaseFinished(
                    new IabResult(IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED, "Payment not made"), null);
        }
        return true;
    }

    /**
     * Like the query, this consume finishes before returning, where OpenIAB's runs on a background
     * thread.
     */
    public void consumeAsync(Purchase purchase, IabHelper.OnConsumeFinishedListener listener) {
        boolean removed;
        synchronized (OpenIabHelper.class) {
            removed = owned.remove(purchase);
        }
        listener.onConsumeFinished(purchase, removed
                ? new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Consumed")
                : new IabResult(IabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Not owned"));
    }

    public void dispose() {
        pendingListener = null;
    }
}
