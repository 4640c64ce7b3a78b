/*
 * Wraps the Samsung in-app purchase helper in a process-wide singleton that starts payments, reads
 * the purchase inbox and reports outcomes to one StateListener. init stores the group ID, activity
 * and listener, loads the locally remembered SKU set, obtains the helper and, if that works,
 * requests the inbox. Payment and inbox callbacks send purchases through processPurchase, which
 * records new SKUs, persists the set and notifies the listener on a background thread, while
 * failures go to handleError. The alreadyPurchased set is the shared state, guarded by its own
 * monitor. init must precede purchase, and deinit releases the helper so init can run again.
 */
package com.jalrorel.sdk.samsung;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.jalrorel.sdk.android.Base64;
import com.sec.android.iap.lib.helper.SamsungIapHelper;
import com.sec.android.iap.lib.listener.OnGetInboxListener;
import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.PurchaseVo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class SamsungIAP {

    /**
     * onInited is called on the thread that called init, onPurchase on a worker thread, and
     * onError on the thread delivering the helper callback.
     */
    public interface StateListener {
        public void onInited(boolean success);

        public void onPurchase(String sku);

        public void onRefund(String sku);

        public void onError(String sku, Error error);
    }

    public static final class Error {
        private int code;
        private String message;

        private Error(int code, String message) {
            this.code = code;
            this.message = message;
        }

        /**
         * A null ErrorVo becomes code 111 with a null message, which is what inbox entries passed
         * through handleError(null, pVo) produce.
         */
        private Error(ErrorVo e) {
            this.code = e == null ? 111 : e.getErrorCode();
            this.message = e == null ? null : e.getErrorString();
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        /**
         * True only for code 1.
         */
        public boolean isUserCanceled() {
            return code == 1;
        }
    }

    /**
     * Used both as the SharedPreferences file name and as the key of the single encoded string
     * stored in it.
     */
    private static final String RMS_NAME = new String(new byte[] {

    0x30, 0x53, 0x41, 0x4D, 0x53, 0x5F, 0x4C, 0x45, 0x54, 0x53, 0x46, 0x49, 0x52, 0x45, 0x49, 0x54, 0x55, 0x50

    });
    private static final String TAG = "S_A_P";

    /**
     * volatile together with the synchronized getInstance means every caller sees the same single
     * instance.
     */
    private static volatile SamsungIAP inst = null;
    private String groupId = null;
    private Activity activity = null;
    StateListener stateListener = null;
    /**
     * SKUs already seen as purchased; load, save and each processPurchase worker lock on this set
     * itself.
     */
    final Set<String> alreadyPurchased = new HashSet<String>();
    private boolean bReady = false;
    SamsungIapHelper mIapHelper = null;
    /**
     * Forwarded to SamsungIapHelper.getInstance; any nonzero value also turns on the debug output
     * checked by isDebug.
     */
    private int mode = 0;

    private SamsungIAP() {
    }

    /**
     * Does nothing until init has obtained the helper. Requests items from index 1 to
     * Integer.MAX_VALUE between the fixed start date and today, so the whole inbox is asked for;
     * results arrive at onGetInboxListener.
     */
    private final void downloadPurchases() {
        if (!bReady) {
            return;
        }

        try {
            Date d = new Date();
            // Locale.US keeps the digits of the yyyyMMdd date ASCII whatever the device locale.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
            String dateNow = sdf.format(d);
            mIapHelper.getItemInboxList(groupId, 1, Integer.MAX_VALUE, "20130101", dateNow, onGetInboxListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final void dump(String tag, ErrorVo e, PurchaseVo pVo) {
        String res = "";
        try {
            if (e != null) {
                res += e.dump() + "\n\n";
            }

            if (pVo != null) {
                res += pVo.dump();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Log.e(TAG, tag + ": " + res);
    }

    public static synchronized SamsungIAP getInstance() {
        if (inst == null) {
            inst = new SamsungIAP();
        }

        return inst;
    }

    /**
     * Exceptions, including ones thrown by the listener, are swallowed so they never propagate
     * back into the helper's callback.
     */
    private final void handleError(ErrorVo e, PurchaseVo pVo) {
        try {
            String sku = null;
            if (pVo != null) {
                sku = pVo.getItemId();
            }
            Error err = new Error(e);
            stateListener.onError(sku, err);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    final boolean isDebug() {
        return mode != 0;
    }

    /**
     * Reads the format savePurchasedProducts writes: a 4-byte count, then that many modified-UTF-8
     * strings, all Base64-encoded. For two SKUs that is the int 2 followed by two writeUTF
     * records. The set is cleared first, so a truncated record leaves only the SKUs read before
     * the failure.
     */
    private final void loadPurchasedProducts() {
        synchronized (alreadyPurchased) {
            try {
                alreadyPurchased.clear();

                SharedPreferences p = activity.getSharedPreferences(RMS_NAME, Context.MODE_PRIVATE);
                String s = p.getString(RMS_NAME, null);
                if (s != null) {
                    byte[] dt = Base64.decode(s);
                    if (dt != null && dt.length > 0) {
                        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(dt));

                        int cnt = dis.readInt();
                        for (int i = 0; i < cnt; i++) {
                            alreadyPurchased.add(dis.readUTF());
                        }
                    }
                }
            } catch (Exception e) {
                if (isDebug()) {
                    System.out.println(TAG + " lpp err");
                }
            }
        }
    }

    /**
     * Work moves to a new thread so the listener call and the preferences write do not run on the
     * callback thread. The lock is held across both, so a save always follows the listener call.
     * The listener hears each delivery, even for an SKU already in the set, but only a new SKU
     * triggers a save.
     */
    private final void processPurchase(final PurchaseVo pVo) {
        if (mIapHelper == null) {
            return;
        }

        if (isDebug()) {
            System.out.println(TAG + " pP: " + pVo);
        }

        new Thread() {

            @Override
            public void run() {
                try {
                    String sku = pVo.getItemId();
                    if (sku != null && sku.length() > 0) {
                        synchronized (alreadyPurchased) {
                            boolean dirty = false;
                            try {
                                if (!alreadyPurchased.contains(sku)) {
                                    alreadyPurchased.add(sku);
                                    dirty = true;
                                }
                                stateListener.onPurchase(sku);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            } finally {
                                if (dirty) {
                                    savePurchasedProducts();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }.start();

        Thread.yield();
    }

    /**
     * commit writes synchronously while the set is still locked, so a concurrent processPurchase
     * cannot change the set mid-serialization.
     */
    final void savePurchasedProducts() {
        synchronized (alreadyPurchased) {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                dos.writeInt(alreadyPurchased.size());
                for (String s : alreadyPurchased) {
                    dos.writeUTF(s);
                }

                String result = new String(Base64.encode(bos.toByteArray()));
                SharedPreferences p = activity.getSharedPreferences(RMS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = p.edit();
                ed.putString(RMS_NAME, result);
                ed.commit();
            } catch (Exception e) {
                if (isDebug()) {
                    System.out.println(TAG + " ssp err");
                }
                e.printStackTrace();
            }
        }
    }

    /**
     * Clearing the field lets init succeed again; if dispose throws, the field stays set and init
     * will keep refusing.
     */
    public synchronized void deinit() {
        if (mIapHelper == null) {
            return;
        }

        try {
            mIapHelper.dispose();
            mIapHelper = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A second init without deinit throws IllegalStateException, and any null argument throws
     * NullPointerException before any field is changed.
     */
    public synchronized void init(String groupId, Activity activity, StateListener l, int mode) {
        if (mIapHelper != null) {
            throw new IllegalStateException(TAG + " inited");
        }

        if (groupId == null) {
            throw new NullPointerException(TAG + " null gID");
        }

        if (activity == null) {
            throw new NullPointerException(TAG + " null cntxt");
        }

        if (l == null) {
            throw new NullPointerException(TAG + " null lst");
        }

        this.groupId = groupId;
        this.activity = activity;
        this.stateListener = l;
        this.mode = mode;

        // Loading first means the set is populated before any inbox callback can add to it.
        loadPurchasedProducts();
        this.mIapHelper = SamsungIapHelper.getInstance(activity, mode);
        if (this.mIapHelper == null) {
            bReady = false;
            l.onInited(false);
        } else {
            bReady = true;
            l.onInited(true);
            downloadPurchases();
        }
    }

    /**
     * OK only means the payment flow was started; the actual outcome reaches the StateListener
     * later.
     */
    public static enum PurchaseResponseCode {
        OK, PRODUCT_NOT_SUPPORTED, NOT_INITED, GENERAL_ERROR;

        public final boolean isSuccess() {
            return this == OK;
        }
    }

    private final OnPaymentListener onPaymentListener = new OnPaymentListener() {

        @Override
        public void onPayment(ErrorVo e, PurchaseVo pVo) {
            if (mIapHelper == null) {
                return;
            }
            if (isDebug()) {
                dump("OPL.oP()", e, pVo);
            }

            // Success needs a non-null ErrorVo reporting IAP_ERROR_NONE plus an item ID; a null
            // ErrorVo goes to handleError and surfaces as code 111.
            if (e != null && e.getErrorCode() == SamsungIapHelper.IAP_ERROR_NONE && pVo != null && pVo.getItemId() != null) {
                processPurchase(pVo);
            } else {
                handleError(e, pVo);
            }
        }
    };

    /**
     * Returns GENERAL_ERROR only when startPayment throws.
     */
    public synchronized PurchaseResponseCode purchase(String sku) {
        PurchaseResponseCode res = PurchaseResponseCode.GENERAL_ERROR;

        if (!bReady || mIapHelper == null) {
            return PurchaseResponseCode.NOT_INITED;
        }

        if (sku == null || sku.length() == 0) {
            return PurchaseResponseCode.PRODUCT_NOT_SUPPORTED;
        }

        try {
            mIapHelper.startPayment(this.groupId, sku, true, onPaymentListener);
            res = PurchaseResponseCode.OK;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    private final OnGetInboxListener onGetInboxListener = new OnGetInboxListener() {
        @Override
        public void onGetInbox(ErrorVo errorVo, ArrayList<PurchaseVo> list) {
            if (mIapHelper == null) {
                return;
            }

            // Entries that are not consumable are replayed as purchases; consumable ones are
            // reported through onError with their SKU and code 111.
            if (errorVo != null && errorVo.getErrorCode() == SamsungIapHelper.IAP_ERROR_NONE) {
                for (int i = 0; i < list.size(); i++) {
                    PurchaseVo pVo = list.get(i);
                    if (pVo == null) {
                        continue;
                    }
                    if (pVo.isConsumable()) {
                        handleError(null, pVo);
                    } else {
                        processPurchase(pVo);
                    }
                }
            } else {
                // The whole inbox failure is reported once, with a null SKU.
                handleError(errorVo, null);
            }
        }
    };

}
