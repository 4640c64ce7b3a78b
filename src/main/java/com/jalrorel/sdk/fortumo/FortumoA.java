package com.jalrorel.sdk.fortumo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import mp.MpUtils;
import mp.PaymentRequest;

/**
 * The purchase activity that FortumoBase starts: it runs Fortumo's payment for one product and
 * closes when that product's payment is billed or failed, or when the payment screen returns.
 */
public class FortumoA extends Activity {

	private static final String TAG = "_fortumo_";
	private static final int PAYMENT_REQUEST_CODE = 1334;

	private FortumoBase.Product product = null;
	private boolean debug = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		product = getIntent().getParcelableExtra("prdct"); //$NON-NLS-1$
		debug = getIntent().getBooleanExtra("vrbs", false); //$NON-NLS-1$
		if (debug)
			Log.v(TAG, "FortumoA.onCreate " + product); //$NON-NLS-1$
		if (product == null) {
			finish();
			return;
		}
		FortumoBase.setActivePurchaseActivity(this);
		PaymentRequest request = new PaymentRequest.PaymentRequestBuilder()
				.setService(product.id, product.secret)
				.setDisplayString(product.title)
				.setProductName(product.id)
				.setType(product.consumable ? MpUtils.PRODUCT_TYPE_CONSUMABLE : MpUtils.PRODUCT_TYPE_NON_CONSUMABLE)
				.build();
		startActivityForResult(request.toIntent(this), PAYMENT_REQUEST_CODE);
	}

	/** Called by FortumoBase with each payment status that reaches it. */
	void onReceiverEvent(String prodId, int state) {
		if (debug)
			Log.v(TAG, "FortumoA.onReceiverEvent(" + prodId + ", " + state + ")"); //$NON-NLS-1$
		if (product != null && product.id.equals(prodId)
				&& (state == MpUtils.MESSAGE_STATUS_BILLED || state == MpUtils.MESSAGE_STATUS_FAILED)) {
			runOnUiThread(new Runnable() {
				public void run() {
					finish();
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PAYMENT_REQUEST_CODE) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		FortumoBase.setActivePurchaseActivity(null);
		super.onDestroy();
	}
}
