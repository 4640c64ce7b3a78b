/*
 * Stand-in for the Nokia store's in-app billing service, which no machine here has. Billing is
 * supported; the user owns only what a test's own call added; an owned purchase is consumed on
 * request; getBuyIntent gives a PendingIntent for its purchase screen, whose result a test plays.
 */
package com.nokia.payment.iapenabler;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.jalrorel.sdk.nokia.INokiaIAPService;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class NokiaStoreBillingService extends INokiaIAPService.Stub {

    public static final String ACTION_PURCHASE = "com.nokia.payment.iapenabler.PURCHASE";

    private final Context context;
    /** purchase token -> product id */
    private final LinkedHashMap<String, String> owned = new LinkedHashMap<String, String>();
    private int tokens = 0;

    public NokiaStoreBillingService(Context context) {
        this.context = context;
    }

    /** The user owns the product; returns its purchase data. */
    public synchronized String own(String productId) {
        String token = productId + "." + (++tokens);
        owned.put(token, productId);
        return purchaseData(productId, token);
    }

    private static String purchaseData(String productId, String token) {
        return "{\"productId\":" + JSONObject.quote(productId) + ",\"purchaseToken\":" + JSONObject.quote(token) + "}";
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String productId, String type,
            String developerPayload) {
        Intent screen = new Intent(ACTION_PURCHASE).putExtra("productId", productId);
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 0);
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return b;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, Bundle products,
            String continuationToken) {
        ArrayList<String> items = new ArrayList<String>(owned.values());
        ArrayList<String> data = new ArrayList<String>();
        for (String token : owned.keySet()) {
            data.add(purchaseData(owned.get(token), token));
        }
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 0);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return b;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String productId, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }
}
