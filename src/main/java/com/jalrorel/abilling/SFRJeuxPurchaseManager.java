/*
 * Connects SFRJeuxIAP to the billing layer. start fills SFRJeuxIAP.Options with the key, the
 * consumable flags parsed from additionalParams and this object as state listener, initializes the
 * SDK and hooks the game activity's lifecycle. Product details arrive in onGotSkuDetails and are
 * joined into one string for the engine. Purchases, refunds and errors come back as one-unit
 * events under ABILLING_TYPE_SFR with no tag.
 */
package com.jalrorel.abilling;

import android.util.Log;

import com.jalrorel.sdk.android.AbstractActivityEventListener;
import com.jalrorel.sdk.android.HCApplication;
import com.jalrorel.sdk.sfrjeux.SFRJeuxIAP;

public class SFRJeuxPurchaseManager implements IPurchaseManager, SFRJeuxIAP.StateListener {

    private final static boolean DEBUG = false;

    private IPurchaseEventListener purchaseEventListener = null;
    private boolean enabled = false;

    /**
     * Hands the game activity's pause, resume and destroy to SFRJeuxIAP, which passes them to the
     * SDK.
     */
    private final AbstractActivityEventListener activityEventListener = new AbstractActivityEventListener() {

        public void onPause() {
            SFRJeuxIAP.getInstance().onPause();
        }

        public void onResume() {
            SFRJeuxIAP.getInstance().onResume();
        }

        public void onDestroy() {
            SFRJeuxIAP.getInstance().onDestroy();
        }

    };

    @Override
    public boolean isStarted() {
        return enabled;
    }

    /**
     * key: the in-app application key. additionalParams carries the products as
     * "PRDCTS--BEGIN12=1;7=0PRDCTS--END", 1 for a consumable.
     */
    @Override
    public boolean start(IPurchaseEventListener listener, String key, String additionalParams) {
        if (listener == null) {
            Log.e(getClass().getName(), "Start failed. listener == null");
            return false;
        }

        // An empty list only logs; the consumable flags are still built from it and init runs.
        if (additionalParams == null || additionalParams.length() == 0) {
            Log.e(getClass().getName(), "Possible error! need additionalParams!");
        }

        // Set before init so addPurchase is allowed immediately; onInited later overwrites it.
        enabled = true;

        this.purchaseEventListener = listener;

        SFRJeuxIAP.Options options = new SFRJeuxIAP.Options();
        options.key = key;
        options.consumableFlags = BazaarPurchaseManager.parseConsumables(additionalParams);
        options.stateListener = this;
        options.test = false;
        SFRJeuxIAP.getInstance().init(HCApplication.getInstance(), options, DEBUG);
        // The lifecycle listener is added on every start, and stop removes it again.
        HCApplication.addListener(activityEventListener);
        // Returns true whenever a listener is given; whether billing works shows later, when
        // onInited sets enabled.
        return true;
    }

    @Override
    public void stop() {
        SFRJeuxIAP.getInstance().deinit();
        HCApplication.removeListener(activityEventListener);
    }

    @Override
    public boolean addPurchase(String sku, int quantity, String additionalParams) {
        // After start this is false only once onInited has reported failure.
        if (!enabled) {
            Log.e(getClass().getName(), "addPurchase failed. not enabled!");
            return false;
        }

        if (sku == null || sku.length() <= 0) return false;

        // The purchase call's additionalParams go to SFRJeuxIAP as they are; a failure is logged
        // and returned as false, with no event sent for it.
        SFRJeuxIAP.PurchaseResponseCode result = SFRJeuxIAP.getInstance().purchase(sku, additionalParams);
        if (!result.isSuccess()) {
            Log.e(getClass().getName(), "aP error: " + result);
        }
        return result.isSuccess();
    }

    @Override
    public void finishTransaction(Object additionalObject) {
    }

    @Override
    public void onError(String sku, SFRJeuxIAP.Error err) {
        // err is not passed on; every error reaches the engine as a FAILED event with quantity 1.
        purchaseEventListener.handlePurchaseEvent(Const.ABILLING_TYPE_SFR, sku, 1, Const.ABILLING_PURCHASE_STATE_FAILED, null, null);
    }

    @Override
    public void onInited(boolean result) {
        enabled = result;
    }

    @Override
    public void onGotSkuDetails(SFRJeuxIAP.ProductInfo[] products) {
        // One record is appended per non-null product, in array order; a null array or no products
        // gives an empty string.
        String skuDetailsString = "";
        if (products != null) {
            for (SFRJeuxIAP.ProductInfo pi : products) {
                if (pi != null) {
                    skuDetailsString += Const.skuDetailsRecord(pi.sku, pi.price, pi.name, pi.description);
                }
            }
        }
        // Sent even when nothing was collected, so the engine gets an answer to every details
        // callback.
        purchaseEventListener.handleSkuDetails(Const.ABILLING_TYPE_SFR, skuDetailsString);
    }

    @Override
    public void onPurchase(String sku) {
        purchaseEventListener.handlePurchaseEvent(Const.ABILLING_TYPE_SFR, sku, 1, Const.ABILLING_PURCHASE_STATE_PURCHASED, null, null);
    }

    @Override
    public void onRefund(String sku) {
        purchaseEventListener.handlePurchaseEvent(Const.ABILLING_TYPE_SFR, sku, 1, Const.ABILLING_PURCHASE_STATE_REFUNDED, null, null);
    }
}
