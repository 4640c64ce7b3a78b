/*
 * Drives an OpenIabHelper for the engine. start builds the helper's options (one store key, and
 * only that store when a name is fixed), begins asynchronous setup, and on success queries the
 * inventory for the comma-listed SKUs. onInventory then reports the SKU details as one string and
 * each owned purchase as a RESTORED event whose tag is its Purchase. addPurchase launches the
 * purchase flow, whose result returns through the hooked activity result listener, and
 * finishTransaction consumes a tagged Purchase. stop disposes the helper and unhooks the listener;
 * subclasses such as GooglePlayPurchaseManager only fix billingType and storeName.
 */
package com.jalrorel.abilling;

import android.content.Intent;
import android.util.Log;

import com.jalrorel.sdk.android.AbstractActivityEventListener;
import com.jalrorel.sdk.android.HCApplication;

import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Purchases through OpenIAB, in whichever store it finds; a purchase event's tag is the store's
 * Purchase, which finishTransaction consumes.
 */
public class OpeniabPurchaseManager implements IPurchaseManager {

    /**
     * Passed to launchPurchaseFlow; it is the request code the purchase flow's activity result
     * comes back with.
     */
    private static final int PURCHASE_REQUEST_CODE = 1335;

    /**
     * The purchaser id put on every event and SKU details report: ABILLING_TYPE_OPENIAB by
     * default, or the one a subclass passes.
     */
    private final int billingType;
    /** The only store the helper may use, or null for any that OpenIAB finds. */
    private final String storeName;

    private IPurchaseEventListener purchaseEventListener = null;
    private OpenIabHelper helper = null;
    /**
     * Set only by the setup callback, so addPurchase fails until setup has succeeded; stop clears
     * it.
     */
    private boolean enabled = false;

    /**
     * Forwards host activity results, the purchase flow's among them, to the helper.
     */
    private final AbstractActivityEventListener activityEventListener = new AbstractActivityEventListener() {

        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Copied into a local so the null check and the call use the same helper even if stop
            // clears the field.
            OpenIabHelper h = helper;
            if (h != null) {
                h.handleActivityResult(requestCode, resultCode, data);
            }
        }

    };

    /**
     * Consumption is only logged; no event reaches the engine for it.
     */
    private final IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.v(getClass().getName(), "consumed " + purchase + ": " + result);
        }
    };

    public OpeniabPurchaseManager() {
        // No store name: the key is filed under Google's store name, and OpenIAB may use any store
        // it finds.
        this(Const.ABILLING_TYPE_OPENIAB, null);
    }

    protected OpeniabPurchaseManager(int billingType, String storeName) {
        this.billingType = billingType;
        this.storeName = storeName;
    }

    @Override
    public boolean isStarted() {
        return enabled;
    }

    /**
     * key: the store's public key. additionalParams: the comma list of the game's SKUs, whose
     * details are reported once the helper is set up, with the purchases the user owns.
     */
    @Override
    public boolean start(IPurchaseEventListener listener, String key, String additionalParams) {
        if (listener == null) {
            Log.e(getClass().getName(), "Start failed. listener == null");
            return false;
        }
        purchaseEventListener = listener;

        final List<String> skus = new ArrayList<String>();
        // For example "gold,gems" gives [gold, gems]; parts are not trimmed, so "gold, gems" gives
        // "gold" and " gems". Null or empty params leave the list empty, and no SKU details are
        // then reported.
        if (additionalParams != null && additionalParams.length() > 0) {
            skus.addAll(Arrays.asList(additionalParams.split(",")));
        }

        OpenIabHelper.Options.Builder builder = new OpenIabHelper.Options.Builder()
                .addStoreKey(storeName == null ? OpenIabHelper.NAME_GOOGLE : storeName, key);
        if (storeName != null) {
            builder.addAvailableStoreNames(storeName);
        }
        final OpenIabHelper h = new OpenIabHelper(HCApplication.getInstance(), builder.build());
        helper = h;
        HCApplication.addListener(activityEventListener);

        h.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                enabled = result.isSuccess();
                if (enabled) {
                    h.queryInventoryAsync(true, skus, new IabHelper.QueryInventoryFinishedListener() {
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                            onInventory(result, inventory, skus);
                        }
                    });
                } else {
                    Log.e(getClass().getName(), "setup failed: " + result);
                }
            }
        });
        // Returns true once the helper exists; a failed setup only shows as enabled staying false
        // and a log line.
        return true;
    }

    private void onInventory(IabResult result, Inventory inventory, List<String> skus) {
        // A failed query reports nothing, neither SKU details nor restored purchases.
        if (result.isFailure()) {
            Log.e(getClass().getName(), "inventory failed: " + result);
            return;
        }
        String skuDetailsString = "";
        // Only listed SKUs the store knows give a record, in the list's order; with none the
        // engine receives an empty string.
        for (String sku : skus) {
            SkuDetails d = inventory.getSkuDetails(sku);
            if (d != null) {
                skuDetailsString += Const.skuDetailsRecord(d.getSku(), d.getPrice(), d.getTitle(), d.getDescription());
            }
        }
        purchaseEventListener.handleSkuDetails(billingType, skuDetailsString);

        // Each owned purchase carries its Purchase as tag, so the engine can hand it back to
        // finishTransaction to consume it.
        for (Purchase p : inventory.getAllPurchases()) {
            purchaseEventListener.handlePurchaseEvent(billingType, p.getSku(), 1, Const.ABILLING_PURCHASE_STATE_RESTORED, p, null);
        }
    }

    @Override
    public void stop() {
        enabled = false;
        HCApplication.removeListener(activityEventListener);
        if (helper != null) {
            helper.dispose();
            helper = null;
        }
    }

    @Override
    public boolean addPurchase(final String sku, int quantity, String additionalParams) {
        if (!enabled || helper == null) {
            Log.e(getClass().getName(), "addPurchase failed. not enabled!");
            return false;
        }
        if (sku == null || sku.length() <= 0) return false;

        // The purchase flow is launched on the HCApplication instance with no extra data; its
        // result arrives through activityEventListener.
        helper.launchPurchaseFlow(HCApplication.getInstance(), sku, PURCHASE_REQUEST_CODE,
                new IabHelper.OnIabPurchaseFinishedListener() {
                    public void onIabPurchaseFinished(IabResult result, Purchase info) {
                        // A success that carries no Purchase is also reported as FAILED; a failure
                        // event has no tag and carries the result's message as its error.
                        if (result.isSuccess() && info != null) {
                            purchaseEventListener.handlePurchaseEvent(billingType, sku, 1, Const.ABILLING_PURCHASE_STATE_PURCHASED, info, null);
                        } else {
                            purchaseEventListener.handlePurchaseEvent(billingType, sku, 1, Const.ABILLING_PURCHASE_STATE_FAILED, null, result.getMessage());
                        }
                    }
                }, "");
        // true means only that the flow was launched; the outcome arrives through the listener
        // above.
        return true;
    }

    /** Consumes the Purchase that a purchase or restore event carried as its tag. */
    @Override
    public void finishTransaction(Object tag) {
        // A tag that is not a Purchase, such as the null tag of a failed event, is ignored, as is
        // any call after stop.
        if (helper != null && tag instanceof Purchase) {
            helper.consumeAsync((Purchase) tag, consumeListener);
        }
    }
}
