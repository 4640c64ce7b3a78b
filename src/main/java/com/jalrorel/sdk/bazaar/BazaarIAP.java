/*
 * Drives Bazaar's in-app billing service through a process-wide singleton. init stores the
 * products, activity and key, reloads the saved non-consumable SKUs and binds the service. When
 * the service connects, a worker thread checks billing support, marks the manager ready, then
 * fetches SKU details and reconciles owned purchases. purchase starts a buy intent on another
 * thread. The resulting activity result must reach onActivityResult, which verifies the signature
 * and consumes or records the purchase. Listener callbacks arrive on these worker threads as well
 * as on the caller's thread.
 */
package com.jalrorel.sdk.bazaar;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;

import com.jalrorel.sdk.android.Base64;
import com.jalrorel.sdk.nokia.Purchase;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Bazaar's in-app billing (in-app billing v3), in the shape of NokiaIAP.
 */
public class BazaarIAP implements ServiceConnection {

	/**
	 * Used as both the SharedPreferences file name and the key within it.
	 */
	private static final String RMS_NAME = "BZR_PURCHASED";

	/**
	 * Store response codes. RESULT_ERROR also stands in for local failures such as exceptions and
	 * a missing result intent.
	 */
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_ERROR = 6;
	/** Not a store code: the purchase data's signature did not verify with the key. */
	private static final int RESULT_VERIFY_FAILED = 103;

	/**
	 * Only activity results carrying this request code are handled by onActivityResult.
	 */
	private static final int INTENT_REQUEST_CODE = 1332;

	private static final String ITEM_TYPE_INAPP = "inapp";

	private static final String TAG = "_BZR_";

	private static BazaarIAP inst = null;

	/**
	 * Except for onInited(false) from init and the errors from onActivityResult, calls come on
	 * background threads, so a listener must switch threads itself before touching UI.
	 */
	public interface StateListener {
		void onError(String sku, Error error);

		void onInited(boolean success);

		void onGotSkuDetails(ProductInfo[] products);

		void onPurchase(String sku);

		void onRefund(String sku);
	}

	/**
	 * Returned by purchase. OK only means the request thread was started; the outcome arrives
	 * later through StateListener.
	 */
	public enum PurchaseResponseCode {
		OK, PRODUCT_NOT_SUPPORTED, NOT_INITED, GENERAL_ERROR;

		public final boolean isSuccess() {
			return this == OK;
		}
	}

	/**
	 * code holds a store response code, RESULT_USER_CANCELED for a canceled screen, or
	 * RESULT_VERIFY_FAILED.
	 */
	public static final class Error {
		private final int code;
		private final String message;

		private Error(int code, String message) {
			this.code = code;
			this.message = message;
		}

		public int getCode() {
			return code;
		}

		public String getMessage() {
			return message;
		}

		public boolean isOnlineVerifyFailed() {
			return code == RESULT_VERIFY_FAILED;
		}

		@Override
		public String toString() {
			return "Error (" + code + " / " + message + ")";
		}
	}

	public static class ProductInfo {
		public String sku = null;
		public String price = null;
		public String name = null;
		public String description = null;
	}

	/**
	 * Also the lock for load, save and reconcile, so the list and its stored copy change together.
	 */
	private final Vector<String> alreadyPurchasedNonConsumable = new Vector<String>();
	private Hashtable<String, Boolean> products = null;
	private Activity activity = null;
	private String key = null;
	private StateListener stateListener = null;
	private IInAppBillingService mService = null;
	/**
	 * bBinded is true once bindService accepts the request. bReady becomes true only after
	 * isBillingSupported answers RESULT_OK, and purchase checks only bReady.
	 */
	private boolean bBinded = false;
	private boolean bReady = false;
	private boolean debug = false;

	private BazaarIAP() {
	}

	/**
	 * Synchronized lazy creation, so concurrent first callers share one instance.
	 */
	public static synchronized BazaarIAP getInstance() {
		if (inst == null) {
			inst = new BazaarIAP();
		}
		return inst;
	}

	/**
	 * products: each SKU of the game, true when it is consumable. key: the store's Base64 RSA public
	 * key that signs the purchases. iv and gameId are taken as the game gives them.
	 */
	public synchronized void init(Hashtable<String, Boolean> products, Activity activity, String key,
			StateListener stateListener, String iv, boolean debug, String gameId) {
		if (products == null) {
			throw new NullPointerException(TAG + " null prdcts");
		}
		if (activity == null) {
			throw new NullPointerException(TAG + " null cntxt");
		}
		if (stateListener == null) {
			throw new NullPointerException(TAG + " null lst");
		}

		// Must run before the fields are replaced, because unbindService uses the previous
		// activity; a second init thus drops the earlier binding first.
		deinit();

		this.products = products;
		this.activity = activity;
		this.key = key;
		this.stateListener = stateListener;
		this.debug = debug;

		// Loaded before binding so the reconciliation after connection compares against the saved
		// list.
		loadPurchasedProducts();

		try {
			Intent intent = new Intent("ir.cafebazaar.pardakht.InAppBillingService.BIND");
			// The explicit package restricts binding to Bazaar's app.
			intent.setPackage("com.farsitel.bazaar");
			bBinded = activity.bindService(intent, this, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Only a failed bind is reported here. Success is reported later from onServiceConnected,
		// after the support check.
		if (!bBinded) {
			stateListener.onInited(false);
		}
	}

	/**
	 * Unbinds only when bound, so repeated calls are harmless. The service reference and listener
	 * are kept.
	 */
	public synchronized void deinit() {
		bReady = false;
		if (bBinded) {
			bBinded = false;
			activity.unbindService(this);
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, final IBinder service) {
		// onServiceConnected runs on the main thread, and the blocking Binder calls below are
		// moved off it.
		new Thread() {
			public void run() {
				boolean success = false;
				try {
					mService = IInAppBillingService.Stub.asInterface(service);
					int response = mService.isBillingSupported(3, activity.getPackageName(), ITEM_TYPE_INAPP);
					success = response == RESULT_OK;
					if (!success) {
						System.out.println(TAG + " err " + response);
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				// bReady is set before onInited, so a listener may call purchase from within that
				// callback. Details and purchases are then fetched in that order on this thread.
				bReady = success;
				stateListener.onInited(success);
				if (success) {
					requestSkuDetails();
					requestPurchases();
				}
			}
		}.start();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Until the service connects again, purchase returns NOT_INITED.
		mService = null;
		bReady = false;
	}

	/**
	 * Asks for every key of products. The listener hears only a successful answer, with fields
	 * absent from the JSON left null; an error code or a missing list produces no callback.
	 */
	private void requestSkuDetails() {
		ProductInfo[] details = null;
		try {
			Bundle skus = new Bundle();
			skus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(products.keySet()));
			Bundle response = mService.getSkuDetails(3, activity.getPackageName(), ITEM_TYPE_INAPP, skus);
			if (response.getInt("RESPONSE_CODE", -1) == RESULT_OK) {
				ArrayList<String> list = response.getStringArrayList("DETAILS_LIST");
				details = new ProductInfo[list.size()];
				for (int i = 0; i < details.length; i++) {
					JSONObject o = new JSONObject(list.get(i));
					details[i] = new ProductInfo();
					details[i].sku = o.optString("productId", null);
					details[i].price = o.optString("price", null);
					details[i].name = o.optString("title", null);
					details[i].description = o.optString("description", null);
				}
			} else if (debug) {
				System.out.println(TAG + " rSD err " + response.getInt("RESPONSE_CODE", -1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (details != null) {
			stateListener.onGotSkuDetails(details);
		}
	}

	/**
	 * Reconciles the owned purchases with the non-consumables kept so far: a newly owned one is
	 * reported purchased, one no longer owned refunded; an owned consumable is consumed and reported.
	 */
	private void requestPurchases() {
		try {
			Bundle response = mService.getPurchases(3, activity.getPackageName(), ITEM_TYPE_INAPP, null);
			int code = response.getInt("RESPONSE_CODE", -1);
			if (code != RESULT_OK) {
				System.out.println(TAG + " rP err " + code);
				return;
			}
			ArrayList<String> dataList = response.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			Vector<String> owned = new Vector<String>();
			Vector<Purchase> consumables = new Vector<Purchase>();
			// An entry that fails to parse is logged and skipped, so one bad entry does not stop
			// the rest.
			if (dataList != null) {
				for (String data : dataList) {
					try {
						Purchase p = new Purchase(data);
						if (isConsumable(p.getProductId())) {
							consumables.add(p);
						} else {
							owned.add(p.getProductId());
						}
					} catch (Exception e) {
						System.out.println(TAG + " rP() json exc (" + data + "): " + e);
					}
				}
			}
			// Example: saved {A, B} and owned non-consumables {B, C} give onPurchase(C) and
			// onRefund(A), and {B, C} is saved. C is added before the removal loop, but since it
			// is owned it survives that loop.
			synchronized (alreadyPurchasedNonConsumable) {
				boolean store = false;
				try {
					for (String sku : owned) {
						if (!alreadyPurchasedNonConsumable.contains(sku)) {
							alreadyPurchasedNonConsumable.add(sku);
							store = true;
							stateListener.onPurchase(sku);
						}
					}
					for (Iterator<String> it = alreadyPurchasedNonConsumable.iterator(); it.hasNext();) {
						String sku = it.next();
						if (!owned.contains(sku)) {
							it.remove();
							store = true;
							stateListener.onRefund(sku);
						}
					}
				} finally {
					// In finally so the changes are saved even when a listener callback throws.
					if (store) {
						savePurchasedProducts();
					}
				}
			}
			// Consumed outside the lock, one Binder call each. Every owned consumable is consumed
			// and reported on each reconciliation.
			for (Purchase p : consumables) {
				processConsumablePurchase(p);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A SKU missing from products counts as non-consumable.
	 */
	private boolean isConsumable(String sku) {
		Boolean b = products.get(sku);
		return b != null && b.booleanValue();
	}

	private void processConsumablePurchase(Purchase p) {
		int response;
		try {
			response = mService.consumePurchase(3, activity.getPackageName(), p.getToken());
		} catch (Exception e) {
			e.printStackTrace();
			// A failed call is reported as RESULT_ERROR; otherwise the store's own code reaches
			// onError.
			response = RESULT_ERROR;
		}
		if (response == RESULT_OK) {
			stateListener.onPurchase(p.getProductId());
		} else {
			stateListener.onError(p.getProductId(), new Error(response, "consume failed"));
		}
	}

	/**
	 * A non-consumable is saved only when new, but onPurchase is called every time.
	 */
	private void processPurchase(Purchase p) {
		if (isConsumable(p.getProductId())) {
			processConsumablePurchase(p);
		} else {
			synchronized (alreadyPurchasedNonConsumable) {
				if (!alreadyPurchasedNonConsumable.contains(p.getProductId())) {
					alreadyPurchasedNonConsumable.add(p.getProductId());
					savePurchasedProducts();
				}
			}
			stateListener.onPurchase(p.getProductId());
		}
	}

	/**
	 * Synchronized on the instance like init and deinit. Only a null or empty SKU is rejected;
	 * other SKUs go to the store without being checked against products.
	 */
	public synchronized PurchaseResponseCode purchase(final String sku) {
		if (!bReady) {
			return PurchaseResponseCode.NOT_INITED;
		}
		if (sku == null || sku.length() == 0) {
			return PurchaseResponseCode.PRODUCT_NOT_SUPPORTED;
		}
		new Thread() {
			public void run() {
				try {
					// An empty developer payload is sent.
					Bundle buyIntentBundle = mService.getBuyIntent(3, activity.getPackageName(), sku, ITEM_TYPE_INAPP, "");
					int response = buyIntentBundle.getInt("RESPONSE_CODE", -1);
					if (response != RESULT_OK) {
						stateListener.onError(sku, new Error(response, "no buy intent"));
						return;
					}
					PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					// The store's screen answers with INTENT_REQUEST_CODE to the activity's
					// onActivityResult, which has to pass it on to this class's onActivityResult.
					activity.startIntentSenderForResult(pendingIntent.getIntentSender(), INTENT_REQUEST_CODE,
							new Intent(), 0, 0, 0);
				} catch (Exception e) {
					e.printStackTrace();
					stateListener.onError(sku, new Error(RESULT_ERROR, e.toString()));
				}
			}
		}.start();
		return PurchaseResponseCode.OK;
	}

	/**
	 * The purchase screen's result: a purchase whose data the key's signature verifies is
	 * processed; any other outcome is reported as an error.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes, or arriving while the manager is not ready, are dropped
		// without any callback.
		if (requestCode != INTENT_REQUEST_CODE || !bReady) {
			return;
		}
		// A null intent counts as RESULT_ERROR, while an intent missing the RESPONSE_CODE extra
		// defaults to RESULT_OK.
		int responseCode = data == null ? RESULT_ERROR : data.getIntExtra("RESPONSE_CODE", RESULT_OK);
		String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
		Purchase purchase = null;
		try {
			// Null or malformed purchase data leaves purchase null; the checks below then report
			// it.
			purchase = new Purchase(purchaseData);
		} catch (Exception e) {
			if (debug) {
				System.out.println(TAG + " oAR no purchase: " + e);
			}
		}
		String sku = purchase == null ? null : purchase.getProductId();

		// Checked in order: a canceled screen, then a store error or unparsed data, then the
		// signature. For example, code 0 with unreadable data is reported as error 6.
		if (resultCode != Activity.RESULT_OK) {
			stateListener.onError(sku, new Error(RESULT_USER_CANCELED, "canceled"));
		} else if (responseCode != RESULT_OK || purchase == null) {
			stateListener.onError(sku, new Error(responseCode == RESULT_OK ? RESULT_ERROR : responseCode, "purchase failed"));
		} else if (!verify(purchaseData, signature)) {
			stateListener.onError(sku, new Error(RESULT_VERIFY_FAILED, "signature verification failed"));
		} else {
			final Purchase p = purchase;
			// Processing may consume through a blocking Binder call, so it runs on its own thread.
			new Thread() {
				public void run() {
					processPurchase(p);
				}
			}.start();
		}
	}

	/** SHA1withRSA over the purchase data, with the key as a Base64 X.509 RSA public key. */
	private boolean verify(String purchaseData, String signature) {
		// Any exception, such as a bad key, an undecodable signature or null input, counts as a
		// failed verification rather than being thrown.
		try {
			PublicKey publicKey = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(key)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(publicKey);
			// The signature covers the UTF-8 bytes of the data string exactly as the store sent
			// it.
			sig.update(purchaseData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature));
		} catch (Exception e) {
			System.out.println(TAG + " verify exc: " + e);
			return false;
		}
	}

	/**
	 * Reads a Base64 blob holding an int count followed by that many writeUTF strings. The list is
	 * cleared first, and on a read error it keeps the entries read before the failure.
	 */
	private void loadPurchasedProducts() {
		synchronized (alreadyPurchasedNonConsumable) {
			alreadyPurchasedNonConsumable.clear();
			try {
				SharedPreferences preferences = activity.getSharedPreferences(RMS_NAME, Context.MODE_PRIVATE);
				String scache = preferences.getString(RMS_NAME, null);
				if (scache != null) {
					DataInputStream dis = new DataInputStream(new ByteArrayInputStream(Base64.decode(scache)));
					int count = dis.readInt();
					for (int i = 0; i < count; i++) {
						alreadyPurchasedNonConsumable.addElement(dis.readUTF());
					}
				}
			} catch (Exception e) {
				System.out.println(TAG + " lpp err");
			}
		}
	}

	/**
	 * Writes the same format that loadPurchasedProducts reads. For the list ["a"] that is a 4-byte
	 * count of 1, a 2-byte length of 1 and the byte 'a', 7 bytes, then Base64. commit writes
	 * synchronously.
	 */
	private void savePurchasedProducts() {
		synchronized (alreadyPurchasedNonConsumable) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeInt(alreadyPurchasedNonConsumable.size());
				for (String sku : alreadyPurchasedNonConsumable) {
					dos.writeUTF(sku);
				}
				activity.getSharedPreferences(RMS_NAME, Context.MODE_PRIVATE).edit()
						.putString(RMS_NAME, new String(Base64.encode(baos.toByteArray()))).commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
