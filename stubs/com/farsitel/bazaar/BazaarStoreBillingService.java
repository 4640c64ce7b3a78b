/*
 * Stand-in for Bazaar's in-app billing service, which no machine here has. Billing is supported;
 * it describes only the products and owns only the purchases that a test's own call added; an
 * owned purchase is consumed on request; getBuyIntent gives a PendingIntent for its purchase
 * screen, whose result a test plays. It signs nothing: the store's private key is not here.
 */
package com.farsitel.bazaar;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.jalrorel.sdk.bazaar.IInAppBillingService;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class BazaarStoreBillingService extends IInAppBillingService.Stub {

    public static final String ACTION_PURCHASE = "com.farsitel.bazaar.PURCHASE";

    private final Context context;
    /** sku -> details */
    private final LinkedHashMap<String, String> products = new LinkedHashMap<String, String>();
    /** purchase token -> purchase data */
    private final LinkedHashMap<String, String> owned = new LinkedHashMap<String, String>();
    private int tokens = 0;

    public BazaarStoreBillingService(Context context) {
        this.context = context;
    }

    /** Adds a product that the store describes. */
    public synchronized void addProduct(String sku, String price, String title, String description) {
        products.put(sku, "{\"productId\":" + JSONObject.quote(sku) + ",\"price\":" + JSONObject.quote(price)
                + ",\"title\":" + JSONObject.quote(title) + ",\"description\":" + JSONObject.quote(description) + "}");
    }

    /** The user owns the product; returns its purchase data. */
    public synchronized String own(String sku) {
        String token = sku + "." + (++tokens);
        String data = "{\"productId\":" + JSONObject.quote(sku) + ",\"purchaseToken\":" + JSONObject.quote(token) + "}";
        owned.put(token, data);
        return data;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (products.containsKey(sku)) {
                details.add(products.get(sku));
            }
        }
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 0);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent screen = new Intent(ACTION_PURCHASE).putExtra("sku", sku);
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 0);
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return b;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 0);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(owned.values()));
        return b;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }
}
