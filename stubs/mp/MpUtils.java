/*
 * Stand-in for Fortumo's SDK (mp.*), which no registry serves. There is no payment server behind
 * it: a service is billed only when a test's own call set it paid, and it has the prices a test's
 * own call set.
 */
package mp;

import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public final class MpUtils {

    public static final int MESSAGE_STATUS_BILLED = 2;
    public static final int MESSAGE_STATUS_FAILED = 3;

    public static final int PRODUCT_TYPE_NON_CONSUMABLE = 1;
    public static final int PRODUCT_TYPE_CONSUMABLE = 2;

    /** The broadcast that tells the game a payment's status. */
    public static final String ACTION_PAYMENT_STATUS_CHANGED = "mp.info.PAYMENT_STATUS_CHANGED";

    private static final Set<String> paidServices = new HashSet<String>();
    private static final Hashtable<String, List<String>> prices = new Hashtable<String, List<String>>();
    private static String broadcastPermission = null;

    private MpUtils() {
    }

    /** Makes the payments of a service go through, or not. */
    public static synchronized void setPaid(String serviceId, boolean paid) {
        if (paid) {
            paidServices.add(serviceId);
        } else {
            paidServices.remove(serviceId);
        }
    }

    /** Sets the price data of a service. */
    public static void setPriceData(String serviceId, String... priceData) {
        prices.put(serviceId, Arrays.asList(priceData));
    }

    public static void enablePaymentBroadcast(Context context, String permission) {
        broadcastPermission = permission;
    }

    public static synchronized int getNonConsumablePaymentStatus(Context context, String serviceId, String secret,
            String productName) {
        return paidServices.contains(serviceId) ? MESSAGE_STATUS_BILLED : MESSAGE_STATUS_FAILED;
    }

    public static List<String> getFetchedPriceData(Context context, String serviceId, String secret) {
        return prices.get(serviceId);
    }

    /** Pays for the service and broadcasts the outcome to the game; returns the billing status. */
    static int pay(Context context, String serviceId) {
        int status = getNonConsumablePaymentStatus(context, serviceId, null, null);
        Intent intent = new Intent(ACTION_PAYMENT_STATUS_CHANGED)
                .setPackage(context.getPackageName())
                .putExtra("service_id", serviceId)
                .putExtra("billing_status", status);
        context.sendBroadcast(intent, broadcastPermission);
        return status;
    }
}
