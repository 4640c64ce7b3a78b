package com.jalrorel.abilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.util.Log;

/**
 * Sends one SMS and tells its listener whether the radio sent it.
 */
class SmsHandler {

    interface OnMessageSendResultListener {
        void onMessageSendResult(boolean success, Object tag);
    }

    private static final String ACTION_SMS_SENT = "com.jalrorel.abilling.SMS_SENT.";
    private static int sendCount = 0;

    /**
     * The listener hears once, on the main thread, with success when the sent broadcast comes back
     * with Activity.RESULT_OK, and with the tag it was given.
     */
    static void sendMessage(final Activity activity, String number, String text,
            final OnMessageSendResultListener listener, final Object tag) {
        final String action;
        synchronized (SmsHandler.class) {
            action = ACTION_SMS_SENT + (++sendCount);
        }

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                activity.unregisterReceiver(this);
                listener.onMessageSendResult(getResultCode() == Activity.RESULT_OK, tag);
            }
        };
        activity.registerReceiver(receiver, new IntentFilter(action));

        Intent sent = new Intent(action).setPackage(activity.getPackageName());
        PendingIntent sentIntent = PendingIntent.getBroadcast(activity, 0, sent, PendingIntent.FLAG_IMMUTABLE);
        try {
            SmsManager.getDefault().sendTextMessage(number, null, text, sentIntent, null);
        } catch (Exception e) {
            Log.e(SmsHandler.class.getName(), "sendMessage failed", e);
            activity.unregisterReceiver(receiver);
            listener.onMessageSendResult(false, tag);
        }
    }
}
