package com.jalrorel.abilling;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;

import java.util.Vector;

/**
 * Holds the Appstore's answers until a callback is attached, then hands them on in the order they
 * came. A purchase is fulfilled with the store once it has been handed on.
 */
class AmazonAppstoreQueue {

    interface Callback {
        void onGotProductsDetails(ProductInfo[] products);

        void onPurchaseResponse(String sku, int result, int versionCode);
    }

    static class ProductInfo {
        public String sku = null;
        public String price = null;
        public String name = null;
        public String description = null;
    }

    private static final class PurchaseAnswer {
        final String sku;
        final int result;
        final int versionCode;
        final String receiptId;

        PurchaseAnswer(String sku, int result, int versionCode, String receiptId) {
            this.sku = sku;
            this.result = result;
            this.versionCode = versionCode;
            this.receiptId = receiptId;
        }
    }

    private Callback callback = null;
    /** ProductInfo[] and PurchaseAnswer entries, oldest first. */
    private final Vector<Object> pending = new Vector<Object>();

    synchronized void setCallback(Callback callback) {
        this.callback = callback;
        if (callback != null) {
            for (Object answer : pending) {
                handOn(answer);
            }
            pending.clear();
        }
    }

    synchronized void clear() {
        callback = null;
        pending.clear();
    }

    synchronized void addProductsDetails(ProductInfo[] products) {
        add(products);
    }

    /** receiptId: the store's receipt to fulfil once handed on, or null when there is none. */
    synchronized void addPurchaseResponse(String sku, int result, int versionCode, String receiptId) {
        add(new PurchaseAnswer(sku, result, versionCode, receiptId));
    }

    private void add(Object answer) {
        if (callback == null) {
            pending.add(answer);
        } else {
            handOn(answer);
        }
    }

    private void handOn(Object answer) {
        if (answer instanceof PurchaseAnswer) {
            PurchaseAnswer pa = (PurchaseAnswer) answer;
            callback.onPurchaseResponse(pa.sku, pa.result, pa.versionCode);
            if (pa.receiptId != null) {
                PurchasingService.notifyFulfillment(pa.receiptId, FulfillmentResult.FULFILLED);
            }
        } else {
            callback.onGotProductsDetails((ProductInfo[]) answer);
        }
    }
}
