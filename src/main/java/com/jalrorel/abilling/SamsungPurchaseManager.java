/*
 * Connects SamsungIAP to the billing layer. start initializes it with the item group id and this
 * object as state listener. addPurchase requests one SKU, and purchases, refunds and errors come
 * back through the listener methods as one-unit events under ABILLING_TYPE_SAMSUNG with no tag.
 */
package com.jalrorel.abilling;

import android.util.Log;

import com.jalrorel.sdk.android.HCApplication;
import com.jalrorel.sdk.samsung.SamsungIAP;

public class SamsungPurchaseManager implements IPurchaseManager, SamsungIAP.StateListener {

    /** SamsungIAP mode 0: the commercial store, without debug output. */
    private final static int MODE = 0;

    private IPurchaseEventListener purchaseEventListener = null;
    private boolean enabled = false;

    @Override
    public boolean isStarted() {
        return enabled;
    }

    /**
     * The key is the item group id of the game's products in the Samsung store.
     */
    @Override
    public boolean start(IPurchaseEventListener listener, String key, String additionalParams) {
        if (listener == null) {
            Log.e(getClass().getName(), "Start failed. listener == null");
            return false;
        }
        this.purchaseEventListener = listener;

        // init reports through onInited before it returns
        SamsungIAP.getInstance().init(key, HCApplication.getInstance(), this, MODE);
        // Returns what onInited stored during init, so false means the store did not set up
        // billing.
        return enabled;
    }

    @Override
    public void stop() {
        // enabled is left as it is; SamsungIAP is released.
        SamsungIAP.getInstance().deinit();
    }

    @Override
    public boolean addPurchase(String sku, int quantity, String additionalParams) {
        if (!enabled) {
            Log.e(getClass().getName(), "addPurchase failed. not enabled!");
            return false;
        }
        // The SKU goes to SamsungIAP unchecked; only isSuccess on its answer decides the result,
        // and no event is sent for a refusal.
        return SamsungIAP.getInstance().purchase(sku).isSuccess();
    }

    @Override
    public void finishTransaction(Object additionalObject) {
    }

    @Override
    public void onInited(boolean success) {
        enabled = success;
    }

    @Override
    public void onPurchase(String sku) {
        purchaseEventListener.handlePurchaseEvent(Const.ABILLING_TYPE_SAMSUNG, sku, 1, Const.ABILLING_PURCHASE_STATE_PURCHASED, null, null);
    }

    @Override
    public void onRefund(String sku) {
        purchaseEventListener.handlePurchaseEvent(Const.ABILLING_TYPE_SAMSUNG, sku, 1, Const.ABILLING_PURCHASE_STATE_REFUNDED, null, null);
    }

    @Override
    public void onError(String sku, SamsungIAP.Error error) {
        // error is not passed on; every error reaches the engine as a FAILED event with quantity
        // 1.
        purchaseEventListener.handlePurchaseEvent(Const.ABILLING_TYPE_SAMSUNG, sku, 1, Const.ABILLING_PURCHASE_STATE_FAILED, null, null);
    }
}
