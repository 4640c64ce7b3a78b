/*
 * Bridges Amazon's in-app purchasing SDK to the billing layer. onCreate builds the single static
 * instance, registers it as PurchasingService's listener and sends the user data, product data and
 * purchase updates requests, whose answers arrive on the listener methods below. Each answer
 * becomes a ProductInfo array or a purchase result and goes into the instance's
 * AmazonAppstoreQueue, which holds it until getAmazonAppstoreBilling attaches a callback.
 * purchase() records each request id against its SKU so a later answer can name it, and onDestroy
 * drops the instance, empties its queue and clears the supported flag.
 */
package com.jalrorel.abilling;

import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;
import com.jalrorel.sdk.android.HCApplication;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * Amazon Appstore in-app purchasing over Amazon's SDK. Its answers go through an
 * AmazonAppstoreQueue to the callback that getAmazonAppstoreBilling attaches.
 */
class AmazonAppstoreBilling implements PurchasingListener {

    /** Purchase result: the store sold the item, or the purchase updates show it owned. */
    static final int RESULT_OK = 0;
    /** Purchase result: the store failed or refused the purchase. */
    static final int RESULT_FAILED = 1;
    /**
     * The version of Amazon's In-App Purchasing API spoken here (v3, SDK 3.x): purchase() answers
     * it for a request the SDK accepted, and each purchase answer carries it as its versionCode.
     */
    static final int IAP_VERSION = 3;
    /** purchase() answer when the SDK took no request. */
    static final int REQUEST_REFUSED = -1;

    /**
     * Set by onCreate and cleared by onDestroy; these and getAmazonAppstoreBilling all lock the
     * class, so a callback is always attached to whichever instance is current.
     */
    static AmazonAppstoreBilling instance = null;
    /**
     * volatile so that isSupported, which takes no lock, sees the value last written by onCreate,
     * onDestroy or onUserDataResponse.
     */
    private static volatile boolean supported = false;

    private final AmazonAppstoreQueue queue = new AmazonAppstoreQueue();
    /** The SKU of each purchase request, so that a failed answer, which has no receipt, names it. */
    final Hashtable<RequestId, String> purchaseRequests = new Hashtable<RequestId, String>();

    /**
     * supported is set before getUserData, so after this it can only turn false, through a
     * NOT_SUPPORTED user data answer.
     */
    static synchronized void onCreate(String[] skus) {
        instance = new AmazonAppstoreBilling();
        PurchasingService.registerListener(HCApplication.getInstance(), instance);
        supported = true;
        PurchasingService.getUserData();
        // Product data is requested only when at least one SKU is given; a null or empty array
        // skips the request.
        if (skus != null && skus.length > 0) {
            PurchasingService.getProductData(new HashSet<String>(Arrays.asList(skus)));
        }
        // Asks for the purchases the user already owns; their receipts reach the queue as
        // RESULT_OK answers through onPurchaseUpdatesResponse.
        PurchasingService.getPurchaseUpdates(false);
    }

    /**
     * Returns null before onCreate or after onDestroy; setting a callback also hands it every
     * answer queued so far.
     */
    static synchronized AmazonAppstoreBilling getAmazonAppstoreBilling(AmazonAppstoreQueue.Callback callback) {
        if (instance != null) {
            instance.queue.setCallback(callback);
        }
        return instance;
    }

    static synchronized void onDestroy() {
        if (instance != null) {
            instance.queue.clear();
            instance = null;
        }
        supported = false;
    }

    static boolean isSupported() {
        return supported;
    }

    /**
     * Returns IAP_VERSION when the SDK gave a request id; otherwise returns REQUEST_REFUSED (-1)
     * and records nothing.
     */
    int purchase(String sku) {
        RequestId requestId = PurchasingService.purchase(sku);
        if (requestId == null) {
            return REQUEST_REFUSED;
        }
        purchaseRequests.put(requestId, sku);
        return IAP_VERSION;
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        Log.v(getClass().getName(), "onUserDataResponse: " + response.getRequestStatus());
        if (response.getRequestStatus() == UserDataResponse.RequestStatus.NOT_SUPPORTED) {
            supported = false;
        }
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        Log.v(getClass().getName(), "onProductDataResponse: " + response.getRequestStatus());
        if (response.getRequestStatus() != ProductDataResponse.RequestStatus.SUCCESSFUL) {
            return;
        }
        // Products come in the order the response's map iterates, not the order the SKUs were
        // asked for.
        Product[] products = response.getProductData().values().toArray(new Product[0]);
        AmazonAppstoreQueue.ProductInfo[] infos = new AmazonAppstoreQueue.ProductInfo[products.length];
        for (int i = 0; i < products.length; i++) {
            infos[i] = new AmazonAppstoreQueue.ProductInfo();
            infos[i].sku = products[i].getSku();
            infos[i].price = products[i].getPrice();
            infos[i].name = products[i].getTitle();
            infos[i].description = products[i].getDescription();
        }
        queue.addProductsDetails(infos);
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        Log.v(getClass().getName(), "onPurchaseResponse: " + response.getRequestStatus());
        // remove both reads and forgets the request's SKU; an answer whose id was never recorded
        // gives a null SKU.
        String sku = purchaseRequests.remove(response.getRequestId());
        Receipt receipt = response.getReceipt();
        // A SUCCESSFUL status with no receipt still falls to the failure branch, which reports the
        // SKU recorded by purchase().
        if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL && receipt != null) {
            queue.addPurchaseResponse(receipt.getSku(), RESULT_OK, IAP_VERSION, receipt.getReceiptId());
        } else {
            // No receipt id is passed, so the queue fulfils nothing for a failed purchase.
            queue.addPurchaseResponse(sku, RESULT_FAILED, IAP_VERSION, null);
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        Log.v(getClass().getName(), "onPurchaseUpdatesResponse: " + response.getRequestStatus());
        if (response.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            return;
        }
        // Canceled receipts are skipped, so only items still owned are reported.
        for (Receipt receipt : response.getReceipts()) {
            if (!receipt.isCanceled()) {
                queue.addPurchaseResponse(receipt.getSku(), RESULT_OK, IAP_VERSION, receipt.getReceiptId());
            }
        }
        // Further pages come back through this same method, each one adding its receipts to the
        // queue.
        if (response.hasMore()) {
            PurchasingService.getPurchaseUpdates(false);
        }
    }
}
