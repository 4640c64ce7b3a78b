/*
 * Adapts the Amazon Appstore billing helper to the IPurchaseManager interface and turns its queue
 * callbacks into engine purchase and product-details events. start splits additionalParams on
 * commas into feature values for AmazonAppstoreBilling.onCreate, then fetches the billing object
 * with this instance as its callback. addPurchase forwards product ids to that object, and
 * onGotProductsDetails and onPurchaseResponse report back through the listener stored by start.
 * The billing object sits in a static field, so every instance shares it, and stop destroys and
 * clears it. Started state comes only from AmazonAppstoreBilling.isSupported, not from whether
 * start ran.
 */
package com.jalrorel.abilling;

import android.util.Log;

class AmazonPurchaseManager
        implements AmazonAppstoreQueue.Callback, IPurchaseManager {

    private static AmazonAppstoreBilling amazonAppstoreBilling = null;
    /**
     * Volatile so callback methods running on another thread see the listener written in start.
     */
    private volatile IPurchaseEventListener purchaseEventListener;

    // start IPurchaseManager
    @Override
    public boolean start(IPurchaseEventListener listener, String key, String additionalParams) {

        // Missing params only log a message; start still goes on, passing null feature values to
        // onCreate.
        if (additionalParams == null || additionalParams.length() == 0) {
            Log.e(getClass().getName(), "Possible error! need additionalParams!");
        }

        if (listener == null) {
            Log.e(getClass().getName(), "Error! listener is null!");
            return false;
        }

        // For example "a,b" gives {"a", "b"}; null or empty params leave this null.
        String[] featureValues = null;
        if (additionalParams != null && additionalParams.length() > 0) {
            featureValues = additionalParams.split(",");
        }

        // Stored before the billing object is fetched with this instance as its callback.
        purchaseEventListener = listener;

        AmazonAppstoreBilling.onCreate(featureValues);

        amazonAppstoreBilling = AmazonAppstoreBilling.getAmazonAppstoreBilling(this);

        // Returns the platform support check, so start can report false even after onCreate has
        // run.
        return isStarted();
    }

    @Override
    public boolean isStarted() {
        return AmazonAppstoreBilling.isSupported();
    }

    @Override
    public void stop() {
        Log.v(getClass().getName(), "stop");
        AmazonAppstoreBilling.onDestroy();
        amazonAppstoreBilling = null;
    }

    @Override
    public boolean addPurchase(String productId, int quantity, String additionalParams) {

        if (productId == null) {
            Log.e(getClass().getName(), "addPurchase. The productId argument is null");
            return false;
        }

        if (!isStarted()) {
            Log.e(getClass().getName(), "Call addPurchase while purchase manager is not started");
            return false;
        }

        // Checked apart from isStarted, which never looks at this field: after stop it is null
        // while isSupported may still return true.
        if (amazonAppstoreBilling == null) {
            Log.e(getClass().getName(), "addPurchase. amazonAppstoreBilling is null");
            return false;
        }

        // Only IAP_VERSION counts as an accepted request; anything else reports failure.
        return amazonAppstoreBilling.purchase(productId) == AmazonAppstoreBilling.IAP_VERSION;
    }

    @Override
    public void finishTransaction(Object additionalObject) {

    }

    @Override
    public void onGotProductsDetails(AmazonAppstoreQueue.ProductInfo[] products) {

        Log.d(getClass().getName(), "onGotProductsDetails(" + products + ")");

        // Records are appended in array order and null entries are skipped; a null or empty array
        // still sends an empty string to the listener.
        String skuDetailsString = "";

        if (products != null) {
            for (int i = 0; i < products.length; i++) {
                AmazonAppstoreQueue.ProductInfo pi = products[i];
                if (pi != null) {
                    skuDetailsString += Const.skuDetailsRecord(pi.sku, pi.price, pi.name, pi.description);
                }
            }
        }

        Log.v(getClass().getName(), "  AmazonPurchaseManager.onGotProductsDetails, skuDetailsString='" + skuDetailsString + "'");

        purchaseEventListener.handleSkuDetails(Const.ABILLING_TYPE_AMAZON, skuDetailsString);
    }

    @Override
    public void onPurchaseResponse(String sku, int result, int versionCode) {

        Log.d(getClass().getName(), "onPurchaseResponse(" + sku + ", " + result + ", " + versionCode + ")");

        // Maps to PURCHASED only when result is RESULT_OK and versionCode is IAP_VERSION; every
        // other case reports FAILED.
        if (result == AmazonAppstoreBilling.RESULT_OK) {
            purchaseEventListener.handlePurchaseEvent(Const.ABILLING_TYPE_AMAZON, sku, 1,
                    versionCode == AmazonAppstoreBilling.IAP_VERSION ? Const.ABILLING_PURCHASE_STATE_PURCHASED : Const.ABILLING_PURCHASE_STATE_FAILED, null, null);
        } else {
            purchaseEventListener.handlePurchaseEvent(Const.ABILLING_TYPE_AMAZON, sku, 1, Const.ABILLING_PURCHASE_STATE_FAILED, null, null);
        }
    }
}
