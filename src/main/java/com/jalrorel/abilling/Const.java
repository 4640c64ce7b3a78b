/*
 * Holds the shared constants that tag which store an event came from and what state a purchase
 * reached, plus small helpers used by the store managers. Managers pass an ABILLING_TYPE value and
 * a purchase state to the engine listener and build product details with skuDetailsRecord;
 * loadStringManager reads a key/value table from an app asset.
 */
package com.jalrorel.abilling;

import android.util.Log;

import com.jalrorel.sdk.android.HCApplication;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

public class Const {

    /**
     * Store ids passed as the first argument of the listener calls; the managers here use AMAZON,
     * BAZAAR and FORTUMO.
     */
    public static final int ABILLING_TYPE_UNKNOWN = 0;
    public static final int ABILLING_TYPE_SMS = 1;
    public static final int ABILLING_TYPE_SAMSUNG = 2;
    public static final int ABILLING_TYPE_AMAZON = 3;
    public static final int ABILLING_TYPE_GOOGLEPLAY = 4;
    public static final int ABILLING_TYPE_NOKIA = 5;
    public static final int ABILLING_TYPE_OPENIAB = 6;
    public static final int ABILLING_TYPE_BAZAAR = 7;

    public static final int ABILLING_TYPE_FORTUMO = 8;

    public static final int ABILLING_TYPE_SFR = 9;

    /**
     * The engine reads these values, so they must not change.
     */
    public static final int ABILLING_PURCHASE_STATE_PURSCHASING = 0;
    public static final int ABILLING_PURCHASE_STATE_PURCHASED = 1;
    public static final int ABILLING_PURCHASE_STATE_FAILED = 2;
    public static final int ABILLING_PURCHASE_STATE_RESTORED = 3;
    public static final int ABILLING_PURCHASE_STATE_REFUNDED = 4;

    /**
     * Used by the Bazaar manager when online verification fails, kept apart from plain FAILED.
     */
    public static final int ABILLING_PURCHASE_STATE_FAILED_VERIFY = 5;


    /**
     * Reads strings in the length-prefixed modified UTF-8 form that DataInputStream.readUTF
     * expects, until available() reports no bytes left. Each key is the text before the first
     * separator, and its value starts two characters after it, so with separator ':' the record
     * "k: v" gives k -> "v".
     */
    public static Hashtable<String, String> loadStringManager(String fileName, char separator) {

        Log.e("yyt", " ____________ loadStringManager fileName=" + fileName + "\n");

        Hashtable<String, String> result = new Hashtable<String, String>();
        DataInputStream in = null;

        // Any failure, such as a missing asset or a record without the separator, ends reading
        // silently and returns the entries collected so far.
        try {
            InputStream is = HCApplication.getInstance().getAssets().open(fileName);

            in = new DataInputStream(is);
            String instring;
            int offset;

            while (in.available() > 0) {
                instring = in.readUTF();

                offset = instring.indexOf(separator);

                String key = instring.substring(0, offset);
                String val = instring.substring(offset + 2);

                Log.e("yyt", " ____________ loadStringManager key=" + key + " val=" + val + "\n");

                result.put(key, val);
            }

        } catch (Exception e) {
        } finally {
            // Closing the data stream also closes the asset stream it wraps.
            if (in != null) try {
                in.close();
            } catch (Exception ignored) {
            }
        }

        return result;
    }

    /**
     * One product's record in the details string that the engine reads: four fields, a null
     * written as empty, e.g. "sku__FDLM2014__price__FDLM2014__name__FDLM2014__desc__RECDLM2014__".
     */
    static String skuDetailsRecord(String sku, String price, String name, String description) {
        return (sku == null ? "" : sku) + "__FDLM2014__"
                + (price == null ? "" : price) + "__FDLM2014__"
                + (name == null ? "" : name) + "__FDLM2014__"
                + (description == null ? "" : description) + "__RECDLM2014__";
    }

    /**
     * Waits the given milliseconds; an interrupt ends the wait early and its exception is ignored.
     */
    public static void sleep(long timeout) {
        try {
            Thread.sleep(timeout);
        } catch (Exception ignored) {
        }
    }
}
