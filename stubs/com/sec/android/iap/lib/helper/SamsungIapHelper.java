/*
 * Stand-in for Samsung's IAP helper library (com.sec.android.iap.lib), which no registry serves.
 * There is no store behind it: the inbox holds only what a test's own call put there, and a
 * payment fails unless a test's own call set that item paid.
 */
package com.sec.android.iap.lib.helper;

import android.content.Context;

import com.sec.android.iap.lib.listener.OnGetInboxListener;
import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.PurchaseVo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SamsungIapHelper {

    public static final int IAP_ERROR_NONE = 0;
    public static final int IAP_ERROR_PAYMENT_FAILED = -1000;

    private static final ArrayList<PurchaseVo> inbox = new ArrayList<PurchaseVo>();
    private static final Set<String> paidItems = new HashSet<String>();

    private SamsungIapHelper() {
    }

    public static SamsungIapHelper getInstance(Context context, int mode) {
        return new SamsungIapHelper();
    }

    /** Puts an item the user owns into the store's inbox. */
    public static synchronized void addInboxItem(PurchaseVo purchase) {
        inbox.add(purchase);
    }

    /** Makes the payment of an item succeed. */
    public static synchronized void setPaid(String itemId, boolean paid) {
        if (paid) {
            paidItems.add(itemId);
        } else {
            paidItems.remove(itemId);
        }
    }

    public void getItemInboxList(String groupId, int startNum, int endNum, String startDate, String endDate,
            OnGetInboxListener listener) {
        ArrayList<PurchaseVo> list;
        synchronized (SamsungIapHelper.class) {
            list = new ArrayList<PurchaseVo>(inbox);
        }
        listener.onGetInbox(new ErrorVo(IAP_ERROR_NONE, null), list);
    }

    public void startPayment(String groupId, String itemId, boolean showSuccessDialog, OnPaymentListener listener) {
        boolean paid;
        synchronized (SamsungIapHelper.class) {
            paid = paidItems.contains(itemId);
        }
        if (paid) {
            listener.onPayment(new ErrorVo(IAP_ERROR_NONE, null), new PurchaseVo(itemId, true));
        } else {
            listener.onPayment(new ErrorVo(IAP_ERROR_PAYMENT_FAILED, "Payment failed"), null);
        }
    }

    public void dispose() {
        // no store service is bound, so there is nothing to let go
    }
}
