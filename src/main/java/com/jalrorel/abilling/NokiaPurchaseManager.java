/*
 * Connects NokiaIAP to the billing layer. start turns the product list into consumable flags,
 * initializes NokiaIAP with this object as its state listener, and hooks the host activity's
 * results so the store's purchase screen can report back. addPurchase asks NokiaIAP to buy one
 * SKU. The outcome arrives later through onPurchase, onRefund or onError, and each is passed to
 * the engine's listener as a one-unit event under ABILLING_TYPE_NOKIA with no tag.
 */
package com.jalrorel.abilling;

import android.content.Intent;
import android.util.Log;

import com.jalrorel.sdk.android.AbstractActivityEventListener;
import com.jalrorel.sdk.android.HCApplication;
import com.jalrorel.sdk.nokia.NokiaIAP;

public class NokiaPurchaseManager implements IPurchaseManager, NokiaIAP.StateListener {

    private final static boolean DEBUG = false;

    private IPurchaseEventListener purchaseEventListener = null;
    /**
     * Set by start from init's result, then overwritten by onInited once the service answers;
     * addPurchase refuses while it is false.
     */
    private boolean enabled = false;

    /**
     * Forwards host activity results, the store's purchase screen among them, to NokiaIAP.
     */
    private final AbstractActivityEventListener activityEventListener = new AbstractActivityEventListener() {

        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            try {
                // Any exception is printed and not rethrown, so it never reaches HCApplication's
                // dispatch of the result.
                NokiaIAP.getInstance().onActivityResult(requestCode, resultCode, data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };

    @Override
    public boolean isStarted() {
        return enabled;
    }

    /**
     * additionalParams carries the products as "PRDCTS--BEGINsku=1;other=0PRDCTS--END", 1 for a
     * consumable. The result tells whether the store's service could be bound; onInited then
     * tells whether it gives billing.
     */
    @Override
    public boolean start(IPurchaseEventListener listener, String key, String additionalParams) {
        if (listener == null) {
            Log.e(getClass().getName(), "Start failed. listener == null");
            return false;
        }

        // An empty list only logs; init still runs with whatever parseConsumables makes of it.
        if (additionalParams == null || additionalParams.length() == 0) {
            Log.e(getClass().getName(), "Possible error! need additionalParams!");
        }

        this.purchaseEventListener = listener;

        enabled = NokiaIAP.getInstance().init(BazaarPurchaseManager.parseConsumables(additionalParams),
                HCApplication.getInstance(), this, DEBUG);
        // The result listener is added even when init returned false.
        HCApplication.addListener(activityEventListener);
        return enabled;
    }

    @Override
    public void stop() {
        NokiaIAP.getInstance().deinit();
        HCApplication.removeListener(activityEventListener);
    }

    @Override
    public boolean addPurchase(String sku, int quantity, String additionalParams) {
        if (!enabled) {
            Log.e(getClass().getName(), "addPurchase failed. not enabled!");
            return false;
        }

        if (sku == null || sku.length() <= 0) return false;

        // Only OK counts as accepted. Any other code is logged and makes addPurchase return false,
        // and no event is sent for it.
        NokiaIAP.PurchaseResponseCode result = NokiaIAP.getInstance().purchase(sku);
        if (result != NokiaIAP.PurchaseResponseCode.OK) {
            Log.e(getClass().getName(), "aP error: " + result);
        }
        return result == NokiaIAP.PurchaseResponseCode.OK;
    }

    /**
     * Events from this manager carry no tag, so there is nothing to finish.
     */
    @Override
    public void finishTransaction(Object additionalObject) {
    }

    @Override
    public void onError(String sku, NokiaIAP.Error err) {
        // err is not passed on; every error reaches the engine as a FAILED event with quantity 1.
        purchaseEventListener.handlePurchaseEvent(Const.ABILLING_TYPE_NOKIA, sku, 1, Const.ABILLING_PURCHASE_STATE_FAILED, null, null);
    }

    @Override
    public void onInited(boolean result) {
        enabled = result;
    }

    @Override
    public void onPurchase(String sku) {
        purchaseEventListener.handlePurchaseEvent(Const.ABILLING_TYPE_NOKIA, sku, 1, Const.ABILLING_PURCHASE_STATE_PURCHASED, null, null);
    }

    @Override
    public void onRefund(String sku) {
        purchaseEventListener.handlePurchaseEvent(Const.ABILLING_TYPE_NOKIA, sku, 1, Const.ABILLING_PURCHASE_STATE_REFUNDED, null, null);
    }
}
