/*
 * Connects the Fortumo SDK to IPurchaseManager. start parses a product list from the PRDCTS block
 * of additionalParams, keeps it in the products field and hands the same list to FortumoBase.init.
 * addPurchase then turns a SKU into that list's index, because FortumoBase.purchase takes an index
 * rather than a SKU. The SDK reports back through onEvent and onGotSkuDetails, which forward to
 * the listener stored by start with the Fortumo billing type and a quantity of 1. enabled mirrors
 * init's result and gates addPurchase.
 */
package com.jalrorel.abilling;

import android.os.SystemClock;
import android.util.Log;

import com.jalrorel.sdk.android.HCApplication;
import com.jalrorel.sdk.fortumo.FortumoBase;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FortumoPurchaseManager implements IPurchaseManager, FortumoBase.EventListener {

    private final static boolean DEBUG = false;

    private IPurchaseEventListener purchaseEventListener = null;
    private boolean enabled = false;
    /**
     * The same list passed to FortumoBase.init, so positions here are the indexes purchase takes;
     * null until start runs.
     */
    private Vector<FortumoBase.Product> products = null;

    /**
     * Linear search for the first product whose id equals sku; returns -1 when sku is null, start
     * has not run or no product matches.
     */
    private final int getIndexBySku(String sku) {
        if (sku == null) {
            return -1;
        }
        if (products == null) {
            return -1;
        }
        for (int i = 0; i < products.size(); i++) {
            if (sku.equals(products.get(i).id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same marker extraction as the Bazaar manager: the greedy text between KEY--BEGIN and
     * KEY--END, or null on no match or empty input.
     */
    private final String getParamValue(String additionalParams, String key) {

        String value = null;

        if (additionalParams == null || additionalParams.length() <= 0 || key == null || key.length() <= 0) {
            return value;
        }

        try {
            String regExp = key + "--BEGIN(.*)" + key + "--END";
            final Pattern re = Pattern.compile(regExp);

            Matcher m = re.matcher(additionalParams);
            if (m.find()) {
                value = m.group(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }


    /**
     * Each ';'-separated entry must be sku=second=flag with non-empty first two fields, and flag
     * "1" marks it consumable. For "gold=x=1;gem=y=0;bad=1" it yields gold (consumable) then gem;
     * bad has only two fields and is skipped. Order is kept and duplicates are not merged, so
     * getIndexBySku finds the first of them.
     */
    private final Vector<FortumoBase.Product> parseProducts(String additionalParams) {
        Vector<FortumoBase.Product> consumables = new Vector<FortumoBase.Product>();

        String value = getParamValue(additionalParams, "PRDCTS");
        if (value == null || value.length() <= 0) return consumables;

        try {

            String[] consumableSkus = value.split(";");
            for (String consumable : consumableSkus) {
                String[] consumableInfo = consumable.split("=");
                if (consumableInfo == null || consumableInfo.length != 3) continue;
                if (consumableInfo[0] == null || consumableInfo[0].length() <= 0) continue;
                if (consumableInfo[1] == null || consumableInfo[1].length() <= 0) continue;
                boolean consumableValue = false;
                try {
                    consumableValue = "1".equals(consumableInfo[2]);
                } catch (Exception ignored) {
                }
                consumables.addElement(new FortumoBase.Product(consumableInfo[0], consumableInfo[1], null, consumableValue));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return consumables;
    }

    @Override
    public boolean isStarted() {
        return enabled;
    }


    @Override
    public boolean start(IPurchaseEventListener listener, String key, String additionalParams) {
        Log.v("_fortumo_", "_fortumo_ start");

        if (listener == null) {
            Log.e(getClass().getName(), "_fortumo_ Start failed. listener == null");
            return false;
        }

        if (additionalParams == null || additionalParams.length() == 0) {
            Log.e(getClass().getName(), "_fortumo_ Possible error! need additionalParams!");
        }

        this.purchaseEventListener = listener;

        // Replaced on each start, so indexes from an earlier start no longer apply.
        products = parseProducts(additionalParams);
        boolean inited = FortumoBase.init(products, this, HCApplication.getInstance(), DEBUG);
        Log.v("_f_ FPM", "_f_ FPM.s i:" + inited);
        if (inited) {
            enabled = true;
            // The 10 ms pause happens only on the success path.
            SystemClock.sleep(10L);
            return true;
        } else {
            enabled = false;
            return false;
        }
    }


    @Override
    public void stop() {
        FortumoBase.destroy();
    }

    @Override
    public boolean addPurchase(String sku, int quantity, String additionalParams) {

        if (!enabled) {
            Log.e("_fortumo_ FortumoPurchaseManager", "_fortumo_ addPurchase failed. not enabled!");
            return false;
        }

        if (sku == null || sku.length() <= 0) return false;

        try {

            // An unknown sku is sent as index -1; only the OK response code gives true, and any
            // other code or exception is logged and gives false.
            FortumoBase.PurchaseResponseCode result = FortumoBase.purchase(getIndexBySku(sku), null, HCApplication.getInstance());

            if (result == FortumoBase.PurchaseResponseCode.OK) {
                return true;
            } else {
                Log.e(getClass().getName(), "_fortumo_ aP error: " + result);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void finishTransaction(Object additionalObject) {
    }

    /**
     * STATUS_PURCHASED maps to PURCHASED; every other status maps to FAILED. Exceptions such as a null
     * event or listener are only printed.
     */
    @Override
    public void onEvent(FortumoBase.Event event) {
        try {
            int code = Const.ABILLING_PURCHASE_STATE_FAILED;
            if (event.status == FortumoBase.STATUS_PURCHASED) {
                code = Const.ABILLING_PURCHASE_STATE_PURCHASED;
            }
            purchaseEventListener.handlePurchaseEvent(Const.ABILLING_TYPE_FORTUMO, event.productId, 1, code, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onGotSkuDetails(Vector<FortumoBase.Product> data) {

        String skuDetailsString = "";

        if (data != null) {
            for (int i = 0; i < data.size(); i++) {
                FortumoBase.Product pi = data.get(i);
                if (pi != null) {
                    // Uses the product title as the name field and sends no description, which the
                    // record writes as empty.
                    skuDetailsString += Const.skuDetailsRecord(pi.id, pi.price, pi.title, null);
                }
            }
        }

        purchaseEventListener.handleSkuDetails(Const.ABILLING_TYPE_FORTUMO, skuDetailsString);
    }

}
