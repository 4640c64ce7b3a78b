/*
 * Binds to an in-app billing service, checks that billing is supported, starts purchases through
 * buy intents, and keeps a persisted list of owned non-consumable SKUs. The host calls init, which
 * validates its arguments, loads the stored list and binds. onServiceConnected then checks support
 * on a worker thread, sets bReady, reports onInited and calls requestPurchases, which reconciles
 * owned items. purchase launches the buy flow, and the host must forward onActivityResult so the
 * result is parsed and routed by product type. alreadyPurchasedNonConsumable is both the
 * owned-item cache and the lock that load, save and reconciliation share.
 */
package com.jalrorel.sdk.nokia;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;

import com.jalrorel.sdk.android.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Singleton that is also its own ServiceConnection, so bindService and unbindService both pass
 * this instance.
 */
@SuppressWarnings("unused")
public class NokiaIAP implements ServiceConnection {

	/**
	 * Used both as the SharedPreferences file name and as the key of the single string stored in
	 * it.
	 */
	private static final String RMS_NAME = new String(new byte[] { 57, 78, 75, 65, 95, 82, 85, 121, 55, 82, 115, 56, 48, 57, 57 });

	/**
	 * Response codes compared against values returned by the billing service and carried inside
	 * Error.
	 */
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_DEVELOPER_ERROR = 5;
	private static final int RESULT_ERROR = 6;
	private static final int RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int RESULT_ITEM_NOT_OWNED = 8;
	private static final int RESULT_ITEM_UNAVAILABLE = 4;

	private static final int RESULT_NO_SIM = 9;

	/**
	 * Passed to startIntentSenderForResult and matched in onActivityResult, so only results for
	 * this buy flow are handled.
	 */
	private static final int INTENT_REQUEST_CODE = 1331;

	static final String EXTRA_SKU = "nprdct";

	static final String EXTRA_CONSUMABLE = "nprdct";

	static final String ITEM_TYPE_INAPP = "inapp";

	private static final String TAG = "N_B";

	private static NokiaIAP inst = null;

	/**
	 * Purchase, restore and init callbacks are invoked from worker threads started in this class,
	 * while errors from onActivityResult arrive on the caller's thread.
	 */
	public interface StateListener {
		void onError(String productId, Error error);

		void onInited(boolean success);

		void onPurchase(String productId);

		void onRefund(String productId);
	}

	/**
	 * OK from purchase only means the buy request was started; the outcome arrives later through
	 * StateListener.
	 */
	public enum PurchaseResponseCode {
		OK, PRODUCT_NOT_SUPPORTED, NOT_INITED, GENERAL_ERROR
	}

	/**
	 * Wraps a response code; when no message is given, it uses the text from getMessageByCode.
	 */
	public static final class Error {
		private int code;
		private String message;

		private Error(int code) {
			this(code, null);
		}

		private Error(int code, String message) {
			this.code = code;
			if (message != null) {
				this.message = message;
			} else {
				this.message = getMessageByCode(code);
			}
		}

		/**
		 * Codes with no case here, such as RESULT_OK, RESULT_USER_CANCELED, -1 or 101, leave the
		 * message null.
		 */
		private String getMessageByCode(int code) {
			String msg = null;
			switch (code) {
			case RESULT_BILLING_UNAVAILABLE:
				msg = "This billing API version is not supported for the type requested or billing is otherwise impossible (for example, there is no SIM card inserted).";
				break;
			case RESULT_DEVELOPER_ERROR:
				msg = "Invalid arguments provided to the API.";
				break;
			case RESULT_ERROR:
				msg = "Fatal error during the API action.";
				break;
			case RESULT_ITEM_ALREADY_OWNED:
				msg = "Failure to purchase since item is already owned.";
				break;
			case RESULT_ITEM_NOT_OWNED:
				msg = "Failure to consume since item is not owned.";
				break;
			case RESULT_ITEM_UNAVAILABLE:
				msg = "Requested ProductID is not available for purchase.";
				break;
			case RESULT_NO_SIM:
				msg = "Billing is not available, because there is no SIM card inserted.";
				break;
			}
			return msg;
		}

		public int getCode() {
			return code;
		}

		public String getMessage() {
			return message;
		}

		public boolean isUserCanceled() {
			return code == RESULT_USER_CANCELED;
		}

		@Override
		public String toString() {
			return "Error (" + getCode() + " / " + getMessage() + ")";
		}
	}

	/**
	 * Non-consumable SKUs believed owned, mirrored to SharedPreferences by savePurchasedProducts.
	 */
	private final Vector<String> alreadyPurchasedNonConsumable;

	/**
	 * Persists the now empty list so a restart does not bring back stale entries; onPurchseResult
	 * calls this before re-querying purchases.
	 */
	private final void clearPurchasedProducts() {
		synchronized (alreadyPurchasedNonConsumable) {
			if (isDebug()) {
				System.out.println(TAG + " clearPurchasedProducts()");
			}
			alreadyPurchasedNonConsumable.clear();

			savePurchasedProducts();
		}
	}

	private Activity activity = null;

	/**
	 * bBinded follows the bindService result and deinit; bReady is set only after
	 * isBillingSupported returns RESULT_OK, and purchase and requestPurchases check it.
	 */
	private boolean bBinded;
	private boolean bReady;

	private boolean debug;

	/**
	 * Exceptions thrown by the listener are caught and printed so they cannot escape into
	 * onPurchseResult.
	 */
	private final void handleError(String productId, int code) {
		try {
			Error err = new Error(code);
			stateListener.onError(productId, err);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps each known SKU to true for consumable and false for non-consumable; its keys form the
	 * query in requestPurchases.
	 */
	private Hashtable<String, Boolean> products;

	public static synchronized NokiaIAP getInstance() {
		if (inst == null) {
			inst = new NokiaIAP();
		}
		return inst;
	}

	/**
	 * A SKU missing from the map gives a null Boolean, and the resulting exception is swallowed,
	 * so unknown SKUs count as non-consumable. For example, "x" absent makes this return false.
	 */
	private boolean isConsumable(String nprdct) {
		boolean res = false;
		try {
			Boolean b = products.get(nprdct);
			res = b.booleanValue();
		} catch (Exception e) {
		}
		return res;

	}

	/**
	 * Reads the format written by savePurchasedProducts: Base64 of an int count followed by that
	 * many UTF strings. The list is cleared first, so a decode failure leaves it empty.
	 */
	private final void loadPurchasedProducts() {
		synchronized (alreadyPurchasedNonConsumable) {
			try {
				alreadyPurchasedNonConsumable.clear();

				// Needs activity to be set; init assigns it before calling this.
				SharedPreferences preferences = activity.getSharedPreferences(RMS_NAME, Context.MODE_PRIVATE);
				String scache = preferences.getString(RMS_NAME, null);
				if (scache != null) {
					byte[] data = Base64.decode(scache);
					if (data != null && data.length > 0) {
						DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
						int count = dis.readInt();
						for (int i = 0; i < count; i++) {
							String sku = dis.readUTF();
							alreadyPurchasedNonConsumable.addElement(sku);
						}
					}
				}

			} catch (Exception e) {
				if (debug) {
					System.out.println(TAG + " lpp err");
				}
			}
		}
	}

	/**
	 * Consumes the purchase with API version 3 and the purchase token, and calls onPurchase only
	 * when consumePurchase returns RESULT_OK. A non-zero response becomes an Error with that code,
	 * and a thrown exception becomes code 102. requestPurchases passes notifyOnError false, so
	 * failed restores stay silent.
	 */
	private final void processConsumablePurchase(final Purchase p, final boolean notifyOnError) {
		if (bBinded) {

			if (debug) {
				System.out.println(TAG + " processConsumablePurchase(" + p + ", " + notifyOnError + ")");
			}

			Error err = null;
			try {
				int response = mService.consumePurchase(3, activity.getPackageName(), p.getProductId(), p.getToken());

				if (debug) {
					System.out.println(TAG + " ...processConsumablePurchase() consumePurchase res=" + response);
				}

				// Any response other than RESULT_OK is treated as failure, including
				// RESULT_ITEM_NOT_OWNED.
				if (response != RESULT_OK) {
					err = new Error(response);
				}

			} catch (Exception ex) {
				if (debug) {
					System.out.println(TAG + " ...processConsumablePurchase e: " + ex);
				}
				ex.printStackTrace();
				err = new Error(102);
			}

			if (debug) {
				System.out.println(TAG + " ...processConsumablePurchase() error=" + err);
			}

			try {
				if (err != null) {
					if (notifyOnError) {
						stateListener.onError(p.getProductId(), err);
					}
				} else {
					stateListener.onPurchase(p.getProductId());
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Saves in finally so the SKU is persisted even if the listener throws from onPurchase.
	 */
	private final void processNonConsumablePurchase(Purchase p) {
		synchronized (alreadyPurchasedNonConsumable) {
			try {
				String sku = p.getProductId();
				alreadyPurchasedNonConsumable.add(sku);

				stateListener.onPurchase(sku);
			} catch (Exception e) {
				System.out.println(TAG + " pNCP() exc=" + e);
				e.printStackTrace();
			} finally {
				savePurchasedProducts();
			}

		}
	}

	/**
	 * Runs on a new thread because consuming makes a remote call; the product type comes from the
	 * products map.
	 */
	private final void processPurchase(final Purchase p) {
		new Thread() {
			@Override
			public void run() {
				if (debug) {
					System.out.println(TAG + " processPurchase purchase=" + p);
				}

				try {
					if (isConsumable(p.getProductId())) {
						processConsumablePurchase(p, true);
					} else {
						processNonConsumablePurchase(p);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}.start();

		Thread.yield();
	}

	/**
	 * Writes the count and then each SKU while holding the list lock, so the count matches the
	 * strings written.
	 */
	private final void savePurchasedProducts() {
		synchronized (alreadyPurchasedNonConsumable) {

			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);

				dos.writeInt(alreadyPurchasedNonConsumable.size());
				for (int i = 0; i < alreadyPurchasedNonConsumable.size(); i++) {
					String sku = alreadyPurchasedNonConsumable.elementAt(i);
					dos.writeUTF(sku);
				}

				String scache = new String(Base64.encode(baos.toByteArray()));
				SharedPreferences preferences = activity.getSharedPreferences(RMS_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = preferences.edit();
				edit.putString(RMS_NAME, scache);
				// commit writes synchronously before returning.
				edit.commit();
			} catch (Exception e) {
				if (debug) {
					System.out.println(TAG + " ssp err");
				}
				e.printStackTrace();
			}
		}
	}

	/**
	 * Requests a buy intent for an in-app item with an empty payload and launches the BUY_INTENT
	 * PendingIntent. The result returns through the host's onActivityResult. Exceptions here are
	 * only printed, with no listener callback.
	 */
	private final void startPurchase(final String sku) {
		new Thread() {
			public void run() {
				try {

					if (isDebug()) {
						System.out.println(TAG + " ... gBI(3, " + activity.getPackageName() + ", " + sku + ", inapp, '')");
					}

					Bundle buyIntentBundle = mService.getBuyIntent(3, activity.getPackageName(), sku, ITEM_TYPE_INAPP, "");

					if (isDebug()) {
						System.out.println(TAG + " ... gBI() buyIntentBundle=" + buyIntentBundle);
					}

					PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

					activity.startIntentSenderForResult(pendingIntent.getIntentSender(), INTENT_REQUEST_CODE,
							new Intent(), 0, 0, 0);

					Thread.yield();

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}.start();

		Thread.yield();
	}

	/**
	 * Private so getInstance is the only way to create the shared instance.
	 */
	private NokiaIAP() {
		bBinded = false;
		bReady = false;
		debug = false;
		products = null;
		activity = null;
		stateListener = null;
		mService = null;
		alreadyPurchasedNonConsumable = new Vector<String>();
	}

	/**
	 * bBinded is cleared before unbinding, so repeated calls do nothing.
	 */
	public synchronized void deinit() {
		if (isDebug()) {
			System.out.println(TAG + " deinit() bBinded=" + bBinded);
		}

		if (bBinded) {
			bBinded = false;
			activity.unbindService(this);
			Thread.yield();
		}
	}

	private StateListener stateListener = null;

	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected.
	 */
	private INokiaIAPService mService = null;

	/**
	 * @return the mService
	 */
	final INokiaIAPService getNService() {
		return mService;
	}

	/**
	 * Returns only whether bindService succeeded; whether billing is usable arrives later through
	 * onInited.
	 */
	public synchronized boolean init(Hashtable<String, Boolean> products, Activity activity,
			StateListener stateListener, boolean debug) {
		if (products == null) {
			throw new NullPointerException(TAG + " null prdcts");
		}
		if (activity == null) {
			throw new NullPointerException(TAG + " null cntxt");
		}
		if (stateListener == null) {
			throw new NullPointerException(TAG + " null lst");
		}

		this.products = products;
		this.activity = activity;
		this.stateListener = stateListener;
		this.debug = debug;

		// A previous binding is released before binding again, so init can be called repeatedly.
		if (bBinded) {
			try {
				deinit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (debug) {
			System.out.println(TAG + " NokiaIAP init() PRODUCTS:");

			Enumeration<String> nprdcts = products.keys();
			while (nprdcts.hasMoreElements()) {
				String prod = nprdcts.nextElement();
				Boolean consumable = products.get(prod);
				System.out.println(TAG + " ... '" + prod + "' => " + consumable.booleanValue());
			}
		}

		// The stored list is loaded before binding so that reconciliation compares the service's
		// answer with persisted state.
		loadPurchasedProducts();

		try {
			// The explicit package restricts the bind to the named billing service.
			Intent intent = new Intent("com.nokia.payment.iapenabler.InAppBillingService.BIND");
			intent.setPackage("com.nokia.payment.iapenabler");

			bBinded = this.activity.bindService(intent, this, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bBinded;
	}

	/**
	 * @return the debug
	 */
	public final boolean isDebug() {
		return debug;
	}

	/**
	 * The host must forward its results here. Cancelled or failed activity results (resultCode not
	 * RESULT_OK) and other request codes are ignored, so they produce no callback.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (bReady && bBinded) {
			if (requestCode == INTENT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
				try {
					onPurchseResult(data);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Reads RESPONSE_CODE, defaulting to -1, and parses INAPP_PURCHASE_DATA. If parsing fails,
	 * purchase stays null, and an OK response then reports code 101. An empty SKU reports 102. Any
	 * other response code goes to handleError with whatever SKU was parsed, which may be null.
	 */
	final void onPurchseResult(Intent putchases) {
		try {
			if (debug) {
				System.out.println(TAG + " onPurchseResult(" + putchases + ")");
			}

			int responseCode = putchases.getIntExtra("RESPONSE_CODE", -1);
			System.out.println(TAG + " oPR rc=" + responseCode);

			Purchase purchase = null;
			String sku = null;
			try {
				purchase = new Purchase(putchases.getStringExtra("INAPP_PURCHASE_DATA"));
				sku = purchase.getProductId();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (responseCode == RESULT_OK) {
				if (purchase == null) {
					handleError(null, 101);
				} else if (sku == null || sku.length() == 0) {
					handleError(null, 102);
				} else {
					processPurchase(purchase);
				}

			} else if (responseCode == RESULT_ITEM_ALREADY_OWNED) {

				// Clearing first makes the re-query report every owned non-consumable again. For
				// example, if the stored list is [A] and it is cleared, then when the service
				// returns A, A is re-added and onPurchase(A) fires.
				clearPurchasedProducts();
				requestPurchases();

			} else {
				handleError(sku, responseCode);
			}
		} catch (Exception e) {
			System.out.println(TAG + " exc1");
			e.printStackTrace();
		}
	}

	/**
	 * Called on the main thread; the remote support check runs on a worker thread.
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		System.out.println(TAG + " oSC");

		new Thread() {
			public void run() {
				boolean success;
				try {
					success = true;
					int response = 0;
					mService = INokiaIAPService.Stub.asInterface(service);

					try {
						// A RemoteException is mapped to -1, which is treated as unsupported.
						response = mService.isBillingSupported(3, activity.getPackageName(), ITEM_TYPE_INAPP);
					} catch (RemoteException e) {

						e.printStackTrace();
						response = -1;
					}

					if (response == RESULT_OK) {
						bReady = true;

					} else {

						System.out.println(TAG + " err " + response);
						success = false;
					}
				} catch (Throwable e) {
					System.out.println(TAG + " err exc:");
					e.printStackTrace();

					success = false;
				}

				// onInited(false) is reported both for an unsupported response and for any
				// Throwable thrown above.
				if (stateListener != null) {
					stateListener.onInited(success);
				}

				// Owned items are reconciled right after a successful init, so restored purchases
				// reach the listener without a host call.
				if (success) {
					requestPurchases();
				}
			}
		}.start();

		SystemClock.sleep(10);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mService = null;
	}

	/**
	 * Synchronized with init and deinit. Only null or empty IDs are rejected; the ID is not
	 * checked against the products map.
	 */
	public synchronized PurchaseResponseCode purchase(String productId) {
		if (isDebug()) {
			System.out.println(TAG + " purchase(" + productId + ")");
		}
		PurchaseResponseCode res = PurchaseResponseCode.GENERAL_ERROR;

		if (!bReady) {
			res = PurchaseResponseCode.NOT_INITED;
		} else {
			if (productId == null || productId.length() == 0) {
				res = PurchaseResponseCode.PRODUCT_NOT_SUPPORTED;
			} else {
				startPurchase(productId);
				res = PurchaseResponseCode.OK;
			}
		}

		return res;
	}

	/**
	 * Queries owned in-app items for all known SKUs on a worker thread, then syncs the
	 * non-consumable list and consumes any consumables returned.
	 */
	public void requestPurchases() {

		if (bReady) {

			new Thread() {
				public void run() {

					try {

						if (debug) {
							System.out.println(TAG + " requestPurchases()...");
						}

						ArrayList<String> productIdArray = new ArrayList<String>(products.keySet());
						if (debug) {
							System.out.println(TAG + " ...requestPurchases() productIdArray=" + productIdArray);
						}

						Bundle productIdBundle = new Bundle();
						productIdBundle.putStringArrayList("ITEM_ID_LIST", productIdArray);

						Bundle ownedItems = mService.getPurchases(3, activity.getPackageName(), ITEM_TYPE_INAPP, // itemType
								productIdBundle, // Bundle of productIds
								null // String continuationToken
								);

						// A missing RESPONSE_CODE defaults to -1, which skips reconciliation.
						int response = ownedItems.getInt("RESPONSE_CODE", -1);

						if (debug) {
							System.out.println(TAG + " ...requestPurchases() responseCode=" + response);
						}

						if (response == RESULT_OK) {

							ArrayList<String> ownedProducts = ownedItems
									.getStringArrayList("INAPP_PURCHASE_ITEM_LIST"); // Every
																						// Product
																						// Id
																						// Owned
																						// by
																						// the
																						// current
																						// user
							ArrayList<String> responseList = ownedItems
									.getStringArrayList("INAPP_PURCHASE_DATA_LIST"); // Every
																						// Product
																						// Details
																						// Owned
																						// by
																						// the
																						// current
																						// user;
																						// most
																						// importantly,
																						// the
																						// token

							if (debug) {
								System.out.println(TAG + " ...requestPurchases() ownedProducts=" + ownedProducts);
								System.out.println(TAG + " ...requestPurchases() responseList=" + responseList);
							}

							// When the data list is null or empty, reconciliation is skipped and
							// the stored list is left as it was.
							if (responseList != null && responseList.size() > 0) {

								if (debug) {
									System.out.println(TAG + " ...requestPurchases() responseList.size()="
											+ responseList.size());
								}

								// сначала получаем все нон-консумабле сразу
								// и если хоть что-то изменилось
								// перезаписываем все

								Vector<String> newNonConsumable = new Vector<String>();
								final Vector<Purchase> newConsumable = new Vector<Purchase>();
								// Each entry is parsed on its own, and unparsable or SKU-less
								// entries are logged and skipped without stopping the rest.
								for (String data : responseList) {
									try {
										if (data != null && data.length() > 0) {
											Purchase p = new Purchase(data);
											if (debug) {
												System.out.println(TAG + " .....requestPurchases() got purchase: '" + p
														+ "'");
											}

											String sku = p.getProductId();
											if (sku != null && sku.length() > 0) {
												if (debug) {
													System.out.println(
															TAG + " .......requestPurchases() got sku: '" + sku + "' ("
																	+ isConsumable(sku) + ")");
												}

												if (isConsumable(sku)) {
													newConsumable.add(p);
												} else {
													newNonConsumable.add(sku);
												}

											} else {
												System.out.println("..." + TAG + " rP() bogus sku:" + sku);
											}
										} else {
											System.out.println("..." + TAG + " rP() bogus json:" + data);
										}
									} catch (Exception e) {
										System.out.println(TAG + " rP() json exc (" + data + "): " + e);
									}
								}

								// Diffs the stored list against this response. For example, stored
								// [A,B] and returned [B,C] add C with onPurchase(C) and remove A
								// with onRefund(A), then save once.
								synchronized (alreadyPurchasedNonConsumable) {
									boolean store = false;
									try {
										// add
										for (String sku : newNonConsumable) {
											if (!alreadyPurchasedNonConsumable.contains(sku)) {
												alreadyPurchasedNonConsumable.add(sku);
												store = true;

												stateListener.onPurchase(sku);
											}
										}

										// remove
										for (Iterator<String> pi = alreadyPurchasedNonConsumable.iterator(); pi
												.hasNext();) {
											String sku = pi.next();
											if (!newNonConsumable.contains(sku)) {
												pi.remove();
												store = true;

												stateListener.onRefund(sku);
											}
										}

									} catch (Exception e) {
										if (debug) {
											System.out.println("..." + TAG + " rP() NC exc: " + e);
										}
										e.printStackTrace();
									} finally {
										// Saves only if something changed, and in finally, so
										// partial changes are kept if the listener throws.
										if (store) {
											savePurchasedProducts();
										}
									}
								}

								// process consumables
								for (Purchase p : newConsumable) {
									processConsumablePurchase(p, false);
								}
							}

						} else {
							System.out.println(TAG + " rNCP err " + response);

						}
					} catch (Exception e) {
						System.out.println(TAG + "rP() exc: " + e);
						e.printStackTrace();

					}
				}
			}.start();

			// Yields once so the worker thread can start.
			Thread.yield();
		}
	}

}
