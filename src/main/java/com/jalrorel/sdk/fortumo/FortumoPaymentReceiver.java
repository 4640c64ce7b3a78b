package com.jalrorel.sdk.fortumo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives Fortumo's payment status broadcasts (sent under the permission that FortumoBase
 * enables) and hands them to FortumoBase.
 */
public class FortumoPaymentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		FortumoBase.onReceiveEvent(context, intent);
	}
}
