/*
 * Connects the Bazaar in-app billing SDK to IPurchaseManager. start parses the game id and the
 * consumable SKU table out of marker blocks in additionalParams, initialises BazaarIAP with this
 * object as its state listener and registers an activity-result hook, and stop undoes both.
 * addPurchase asks BazaarIAP to buy a SKU, while the SDK's onInited, onPurchase, onRefund, onError
 * and onGotSkuDetails callbacks update the enabled flag or are forwarded to the listener stored by
 * start, with the Bazaar billing type and a quantity of 1. start sets enabled to true, and
 * onInited then replaces it with the result the SDK delivers.
 */
package com.jalrorel.abilling;

import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.jalrorel.sdk.android.AbstractActivityEventListener;
import com.jalrorel.sdk.android.HCApplication;
import com.jalrorel.sdk.bazaar.BazaarIAP;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BazaarPurchaseManager implements IPurchaseManager, BazaarIAP.StateListener {

    private final static boolean DEBUG = false;

    private IPurchaseEventListener purchaseEventListener = null;
    private boolean enabled = false;

    private static final byte[] keyBytes = new byte[]{'K', 'E', 'Y', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R'};

    /**
     * Forwards each activity result to BazaarIAP, printing any exception instead of throwing; it
     * only receives results while registered between start and stop.
     */
    private final AbstractActivityEventListener activityEventListener = new AbstractActivityEventListener() {

        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            try {
                BazaarIAP.getInstance().onActivityResult(requestCode, resultCode, data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };

    /**
     * Returns the text between KEY--BEGIN and KEY--END, e.g. key GID in "xGID--BEGIN42GID--ENDy"
     * gives "42". The group is greedy, so if the markers repeat it spans from the first BEGIN to
     * the last END; the key goes into the regex unescaped, and no match or empty input gives null.
     */
    private static String getParamValue(String additionalParams, String key) {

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
     * Builds a SKU-to-consumable table from the PRDCTS block: entries split on ';', each written
     * as sku=flag, where flag "1" means true. For "a=1;b=0;c;=1" it yields a=true and b=false; c
     * has no flag and "=1" has an empty sku, so both are dropped, and a repeated sku keeps its
     * last flag. A missing block gives an empty table.
     */
    static Hashtable<String, Boolean> parseConsumables(String additionalParams) {
        Hashtable<String, Boolean> consumables = new Hashtable<String, Boolean>();

        String value = getParamValue(additionalParams, "PRDCTS");
        if (value == null || value.length() <= 0) return consumables;

        try {

            String[] consumableSkus = value.split(";");
            for (String consumable : consumableSkus) {
                String[] consumableInfo = consumable.split("=");
                if (consumableInfo == null || consumableInfo.length != 2) continue;
                if (consumableInfo[0] == null || consumableInfo[0].length() <= 0) continue;
                boolean consumableValue = false;
                try {
                    consumableValue = "1".equals(consumableInfo[1]);
                } catch (Exception ignored) {
                }
                consumables.put(consumableInfo[0], consumableValue);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return consumables;
    }

    private final String parseGameId(String additionalParams) {
        return getParamValue(additionalParams, "GID");
    }

    private final String parseOVErrorText(String additionalParams) {
        return getParamValue(additionalParams, "ONLN_VRF_ER");
    }

    private final String parseVerifyUrl(String additionalParams) {
        return getParamValue(additionalParams, "VRFYURL");
    }

    @Override
    public boolean isStarted() {
        return enabled;
    }


    @Override
    public boolean start(IPurchaseEventListener listener, String key, String additionalParams) {
        Log.v("_BZR_", "_BZR_ start");
        // The key is mandatory here, unlike additionalParams, whose absence only logs a message.
        if (key == null || key.length() == 0) {
            Log.e(getClass().getName(), "_BZR_ Start failed. The billing key argument is EMPTY but Bazaar requires it");
            return false;
        }

        if (listener == null) {
            Log.e(getClass().getName(), "_BZR_ Start failed. listener == null");
            return false;
        }

        if (additionalParams == null || additionalParams.length() == 0) {
            Log.e(getClass().getName(), "_BZR_ Possible error! need additionalParams!");
        }

        // Set before init so addPurchase is accepted at once; onInited later overwrites it with
        // the init result.
        enabled = true;

        this.purchaseEventListener = listener;

        final String gameId = parseGameId(additionalParams);
        final Hashtable<String, Boolean> consumables = parseConsumables(additionalParams);

        // The fixed byte array becomes a String in the platform default charset and is passed as
        // init's IV argument.
        final String currentIV = new String(keyBytes);
        // Passes DEBUG (false) and this object as the state listener, so the SDK's callbacks land
        // in the methods below.
        BazaarIAP.getInstance().init(consumables, HCApplication.getInstance(), key, this, currentIV, DEBUG, gameId);
        HCApplication.addListener(activityEventListener);

        // Blocks the calling thread for 10 ms; start returns true whatever init later reports
        // through onInited.
        SystemClock.sleep(10L);
        return true;
    }


    @Override
    public void stop() {
        BazaarIAP.getInstance().deinit();
        HCApplication.removeListener(activityEventListener);
    }

    @Override
    public boolean addPurchase(String sku, int quantity, String additionalParams) {

        if (!enabled) {
            Log.e("_BZR_ BazaarPurchaseManager", "_BZR_ addPurchase failed. not enabled!");
            return false;
        }

        // A null or empty sku is refused without a log entry.
        if (sku == null || sku.length() <= 0) return false;

        try {

            BazaarIAP.PurchaseResponseCode result = BazaarIAP.getInstance().purchase(sku);

            // true only when the SDK's response code reports success; any other code or any
            // exception is logged and gives false.
            if (result.isSuccess()) {
                return true;
            } else {
                Log.e(getClass().getName(), "_BZR_ aP error: " + result);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void finishTransaction(Object additionalObject) {
    }

    @Override
    public void onError(String sku, BazaarIAP.Error err) {
        // A null error, or any error other than failed online verification, reports plain FAILED.
        int errCode = Const.ABILLING_PURCHASE_STATE_FAILED;
        if (err != null && err.isOnlineVerifyFailed()) {
            errCode = Const.ABILLING_PURCHASE_STATE_FAILED_VERIFY;
        }

        purchaseEventListener.handlePurchaseEvent(Const.ABILLING_TYPE_BAZAAR, sku, 1, errCode, null, null);
    }

    @Override
    public void onInited(boolean result) {
        // Replaces the value set in start, so a failed init makes addPurchase refuse later
        // requests.
        enabled = result;
    }

    @Override
    public void onGotSkuDetails(BazaarIAP.ProductInfo[] products) {

        // Same record building as the Amazon manager: null entries are skipped, and a null or
        // empty array still notifies the listener with an empty string.
        String skuDetailsString = "";

        if (products != null) {
            for (int i = 0; i < products.length; i++) {
                BazaarIAP.ProductInfo pi = products[i];
                if (pi != null) {
                    skuDetailsString += Const.skuDetailsRecord(pi.sku, pi.price, pi.name, pi.description);
                }
            }
        }

        purchaseEventListener.handleSkuDetails(Const.ABILLING_TYPE_BAZAAR, skuDetailsString);
    }

    @Override
    public void onPurchase(String sku) {
        purchaseEventListener.handlePurchaseEvent(Const.ABILLING_TYPE_BAZAAR, sku, 1, Const.ABILLING_PURCHASE_STATE_PURCHASED, null, null);
    }

    @Override
    public void onRefund(String sku) {
        purchaseEventListener.handlePurchaseEvent(Const.ABILLING_TYPE_BAZAAR, sku, 1, Const.ABILLING_PURCHASE_STATE_REFUNDED, null, null);
    }

}
