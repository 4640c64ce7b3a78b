/*
 * Wraps the PXInapp payment library in a single shared instance that reports results to one
 * StateListener. init checks the options, keeps the listener and the consumable-flag table, and
 * loads the saved non-consumable SKUs from SharedPreferences. On the UI thread it then creates the
 * library and registers this object as the payment callback; if that works, a background thread
 * fetches prices and payment status. purchase starts a payment and remembers its SKU in activeSku.
 * onPayment sends the result to the consumable path (clearPayment, then onPurchase), to the
 * non-consumable path (record and persist), or to onError. The set of owned non-consumables is the
 * shared state, guarded by its own monitor, and checking it against the server reports new
 * purchases and refunds.
 */
package com.jalrorel.sdk.sfrjeux;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.jalrorel.sdk.android.Base64;

import fr.pixtel.pxinapp.PXInapp;
import fr.pixtel.pxinapp.PXInappProduct;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * SFRJeuxIAP implementation based on PXInapp.
 *
 */
public final class SFRJeuxIAP  implements PXInapp.PaymentCallback
{
	
	/**
	 * Fixed name that getRMSName supplies both as the SharedPreferences file name and as the key
	 * of the single entry inside it.
	 */
	private static final String RMS_NAME = new String(new byte[]{'s', 'n', '8', 'p', 'S', 'F', 'R', 'J', '_', 'F', 'F', '2', '0', '1', '4', '1', '1'});
	/**
	 * Prefix for every console log line written by this class.
	 */
	private static final String DEBUG_TAG = new String(new byte[]{'S', 'J', '_', 'I'});

	/**
	 * Created lazily by getInstance, which is synchronized, so at most one instance exists.
	 */
	private static volatile SFRJeuxIAP inst = null;
	private Activity activity = null;
	private StateListener stateListener = null;
	/**
	 * SKU of the payment started by purchase and not yet answered; while it is non-null, purchase
	 * returns IN_PROGRESS, and onPayment reads and clears it.
	 */
	private String activeSku = null;
	/// in order to avoid loading each time RMS are ready
	private final Vector<String> alreadyPurchasedNonConsumable = new Vector<String>(); 
	
	/**
	 * Table from SKU to consumable flag, taken from Options as given; its keys are the only
	 * product list that the detail and status queries walk, and a SKU missing from it or mapped to
	 * null counts as non-consumable.
	 */
	private Hashtable<String,Boolean> consumableFlags = null;
	
	/**
	 * Set by init and cleared by deinit; isReadyToWork also needs bReady, which is set only once
	 * callback registration returns 1.
	 */
	private boolean bInited = false;
	private boolean bReady = false;
	private boolean debug = false;

	/**
	 * Supported response buy code.
	 */
	public enum PurchaseResponseCode
	{
		/**
		 * Success
		 */
		OK,
		/**
		 * Requested product not supported.
		 */
		PRODUCT_NOT_SUPPORTED,
		/**
		 * In-app manager not inited.
		 */
		NOT_INITED,
		
		/**
		 * General error.
		 */
		GENERAL_ERROR, 
		
		/**
		 * Already another purchase in progress. 
		 */
		IN_PROGRESS 
		;
		
		/**
		 * Tells us if position is success or not.
		 * @return <code>true</code> if operation is success.
		 */
		public final boolean isSuccess()
		{
			return this == OK;
		}
		
	}
	
	/**
	 * In-app manager options
	 */
	public static class Options
	{
		/** in-app application key. Required! */
		public String key = null;
		/** Could be null  */
		public Hashtable<String,Boolean> consumableFlags = null;
		/** registered state listener. Required! */
		public StateListener stateListener = null;
		/** indicates if we have to work with test in-app server or not */
		public boolean test = false;  
	}
	
	/**
	 * Error container
	 */
	public static final class Error
	{
		/**
		 * Either the negative result code from PXInapp or 102, which processConsumablePurchase
		 * uses when clearing a payment throws.
		 */
		private int code;
		private String message;
		
		/**
		 * The message comes from getErrorString, so code -4 gives "PAYMENT_TIMEOUT" and -7 gives
		 * "Error -7".
		 */
		private Error(int code)
		{
			this(code, getErrorString(code));
		}

		private Error(int code, String message)
		{
			this.code = code;
			this.message = message;
		}

		public int getCode()
		{
			return code;
		}

		public String getMessage()
		{
			return message;
		}

		/**
		 * Always false; no code path here marks an error as a user cancel.
		 */
		public boolean isUserCanceled()
		{
			return false;
		}
	}
	
	/**
	 * queryProductsDetails fills only sku and price, from the library's priceString; name and
	 * description stay null.
	 */
	public static class ProductInfo
	{
		public String sku = null;
		public String price = null;
		public String name = null;
		public String description = null;
	
		public ProductInfo()
		{
		}

		public ProductInfo(String sku, String price, String name, String description)
		{
			this.sku = sku;
			this.price = price;
			this.name = name;
			this.description = description;
		}

		public String toString()
		{
			return "{PI: '" + sku + "', '" + price + "','" + name + "','" + description + "'}";
		}
	}

	/**
	 * onInited is called on the UI thread; the other callbacks run on background threads that this
	 * class starts, so implementations must handle threading themselves.
	 */
	public interface StateListener
	{
		/**
		 * 
		 * @param isSuccess <code>true</code> if in-app successfully inited.
		 */
		public void onInited(boolean isSuccess);
		
		public void onGotSkuDetails(ProductInfo[] dtls);

		public void onPurchase(String sku);

		public void onError(String sku, final Error errorCode);

        public void onRefund(String sku);
    }
	
	/**
	 * Private so that every caller goes through getInstance.
	 */
	private SFRJeuxIAP()
	{
		
	}
	
	/**
	 * Empties the owned list and persists the empty state, so the next status query reports every
	 * paid non-consumable as new.
	 */
	private final void clearPurchasedProducts()
	{
		synchronized (alreadyPurchasedNonConsumable)
		{
			alreadyPurchasedNonConsumable.clear();
			savePurchasedProducts();
		}
		
	}
	
	/**
	 * Names codes -1 to -6; any other code keeps the generic "Error " form.
	 */
	private static final String getErrorString(final int code)
	{
		String ret = "Error " + code;
        switch (code) {
            case -1:
                ret = "PAYMENT_IN_PROGRESS";
                break;
            case -2:
                ret = "PAYMENT_NOT_CREATED";
                break;
            case -3:
                ret = "PAYMENT_ERROR";
                break;
            case -4:
                ret = "PAYMENT_TIMEOUT";
                break;
            case -5:
                ret = "PAYMENT_INSUFFICIENT_CREDIT";
                break;
            case -6:
                ret = "PAYMENT_OFFER_NOT_AVAILABLE";
                break;
        }
		return ret;
	}
	
	public static synchronized SFRJeuxIAP getInstance()
	{
		if (inst == null)
		{
			inst = new SFRJeuxIAP();
		}
		return inst;
	}

	private String getRMSName()
	{
		return RMS_NAME;
	}

	/**
	 * Only negative codes reach the listener, so a non-negative code produces no callback. The SKU
	 * comes from the product id when a product is given, otherwise from aSku. Exceptions thrown by
	 * the listener are printed and swallowed.
	 */
	private final void handleError(final PXInappProduct ipp, final int errCode, final String aSku)
	{
		try
		{
			if (errCode < 0)
			{
				String sSku = null;
				
				if (ipp != null)
					sSku = "" + ipp.id;
				
				if (sSku == null)
					sSku = aSku;
					
				Error result = new Error(errCode);
				
				stateListener.onError(sSku, result);
			}
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		
	}
	
	/**
	 * A null table or a missing key makes the lookup throw; the catch turns that into false, so
	 * unknown SKUs count as non-consumable.
	 */
	private boolean isConsumable(final String sku)
	{
		boolean res = false;
		try
		{
			res = consumableFlags.get(sku).booleanValue();
		} catch (Exception e)
		{
		}
		return res;
	}

	private final boolean isReadyToWork()
	{
		return bReady && bInited;
	}

	/**
	 * Stored format: an int count, then that many UTF strings, all Base64 encoded. If decoding
	 * fails partway, the SKUs read before the failure stay in the list. activity must already be
	 * set, which init does before calling this.
	 */
	private final void loadPurchasedProducts()
	{
		synchronized (alreadyPurchasedNonConsumable)
		{
			try
			{
				// Clearing first makes a reload replace the list instead of adding to it.
				alreadyPurchasedNonConsumable.clear();
				SharedPreferences sp = activity.getSharedPreferences(getRMSName(), Context.MODE_PRIVATE);
				
				String arrBase64 = sp.getString(getRMSName(), null);
				
				if (arrBase64 != null)
				{
					byte[] data = Base64.decode(arrBase64);
					
					if (data != null && data.length > 0)
					{
						DataInputStream si = new DataInputStream(new ByteArrayInputStream(data));
						
						int number = si.readInt();
						
						for (int i = 0; i < number; i++)
							alreadyPurchasedNonConsumable.addElement(si.readUTF());
					}
				}
				
			} catch (Exception e)
			{
				if (debug) System.out.println(DEBUG_TAG + " lpp err");
			}
		}
	}

	
	/**
	 * Does nothing until ready. A SKU that cannot be parsed reaches clearPayment as -1. A negative
	 * clear result is only logged and the listener still gets onPurchase; only an exception
	 * produces Error 102, and that is reported only when notify is true, so the inventory path,
	 * which passes false, stays silent.
	 */
	private final void processConsumablePurchase(final String sSku, final boolean notify)
	{
		if (debug) System.out.println(DEBUG_TAG + " processConsumablePurchase(" + sSku + ", " + notify + ")");
		if (isReadyToWork())
		{
			Error result = null;
    		try
    		{
    			int intSku = str2int(sSku, -1);
    			
    			int resConsume = PXInapp.clearPayment(intSku);
                if ( resConsume < 0 )
                    System.out.println("... " + DEBUG_TAG + " ppp cons err1: " + resConsume);
    		} catch (Exception e)
    		{
    			result = new Error(102, null);
    			System.out.println("... " + DEBUG_TAG + " ppp cons err2: " + e);
    			e.printStackTrace();
    		}
    		if (result != null)
    		{
    			if (notify)
    				stateListener.onError(sSku, result);
    		}
    		else
    		{
    			stateListener.onPurchase(sSku);
    		}
		}
	
	}
	
	/**
	 * Runs the check on a new thread so the caller is not blocked; yield gives that thread a
	 * chance to start.
	 */
	private final void processInventory(final List<String> data)
	{
		new Thread()
		{
			public void run()
		    {
				processInventoryProc(data);
		    }
		}.start();
		Thread.yield();
	}
	
	/**
	 * data holds the SKUs that checkPayment reported as paid. Example: stored {"5","7"} and a
	 * non-consumable server list {"7","9"} give onPurchase("9"), then onRefund("5"), and the saved
	 * list becomes {"7","9"}.
	 */
	private final void processInventoryProc(final List<String> data)
	{
		
		if (debug) System.out.println(DEBUG_TAG + " pIP:" + data);
		/// this is called in background
		boolean needSave = false;
		
		try
		{
			Vector<String> vConsumable = new Vector<String>();
			Vector<String> vNonConsumable = new Vector<String>();
			
			separatePurchases(data, vConsumable, vNonConsumable);
			
			// process non-consumable products separately
			synchronized (alreadyPurchasedNonConsumable)
			{
				try
				{
					for (String sServSku: vNonConsumable)
					{
						if (!alreadyPurchasedNonConsumable.contains(sServSku))
						{
							alreadyPurchasedNonConsumable.add(sServSku);
							needSave = true;
							stateListener.onPurchase(sServSku);
						}
					}
					// and maybe some were removed as refund ?
					for (Iterator<String> it = alreadyPurchasedNonConsumable.iterator(); it.hasNext();)
					{
						String sSku = it.next();
						if (!vNonConsumable.contains(sSku))
						{
							if (debug) System.out.println("..." + DEBUG_TAG + " pIP rfnd: " + sSku);
							it.remove();
							needSave = true;

                            stateListener.onRefund(sSku);
						}
					}
				} catch (Exception e)
				{
					System.out.println("..." + DEBUG_TAG + " pIP NC exc: " + e);
					e.printStackTrace();
				}
				finally
				{
					// Saving in finally keeps any changes already made even if a listener call
					// threw.
					if (needSave)
						savePurchasedProducts();
				}
			}
			
			// Consumables are handled outside the lock; each one is cleared and announced with
			// onPurchase, and failures are not reported.
			for (String sSku: vConsumable)
			{
				processConsumablePurchase(sSku, false);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Adds without checking for duplicates and saves in finally, so the addition is persisted even
	 * if onPurchase throws.
	 */
	private final void processNonConsumablePurchase(String sSku)
	{
		synchronized (alreadyPurchasedNonConsumable)
		{
			try
			{
				alreadyPurchasedNonConsumable.add(sSku);
				stateListener.onPurchase(sSku);
			} catch (Exception e)
			{
				e.printStackTrace();
			} finally
			{
				savePurchasedProducts();
			}
		}
	}

	/**
	 * This is called when all preparation done that we are able to proceed
	 */
	private final void processPurchase(final PXInappProduct ipp)
	{
		if (debug) System.out.println(DEBUG_TAG + " pP: " + ipp);
		try
		{
			if (isReadyToWork())
			{
				String sSku = "" + ipp.id;
				
				boolean consume = isConsumable(sSku);
				
				if (consume)
					processConsumablePurchase(sSku, true);
				else
					processNonConsumablePurchase(sSku);
					
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds one ProductInfo for each key that parses to a non-negative int and that the library
	 * knows; for unknown products it logs getResult. The listener gets a possibly empty array, or
	 * null if an exception occurred before the array was built.
	 */
	private void queryProductsDetails()
	{
		ProductInfo[] arr = null;
		try
		{
			Vector<ProductInfo> vRes = new Vector<ProductInfo>();
			
			if (consumableFlags != null && consumableFlags.size() > 0)
			{
				for (Enumeration<String> itSkus = consumableFlags.keys();itSkus.hasMoreElements();)
				{
					String sSku = itSkus.nextElement();
					if (sSku != null && sSku.length() > 0)
					{
						if (debug) System.out.println(DEBUG_TAG + " qPD:  mS.a(" + sSku + ")");
						
						int intSku = str2int(sSku, -1);
						
						if (intSku >= 0)
						{
							PXInappProduct ipp = PXInapp.getInappProduct(intSku);
							
							if (ipp != null)
							{
								ProductInfo pi = new ProductInfo();
								pi.sku = sSku;
								pi.price = ipp.priceString;
								
								pi.name = null;
								pi.description = null;
								
								vRes.add(pi);
                                if ( debug ) System.out.println(DEBUG_TAG + " pSD *** dtls:'" + pi + "'");
							}
							else
							{
								int gr = PXInapp.getResult();
								System.out.println("... " + DEBUG_TAG + " qPD ('" + sSku + "') err: " + gr + " / " + getErrorString(gr) + " / " + ipp);
							}
						}
						else
						{
							System.out.println("... " + DEBUG_TAG + " qPD err: bogus sku '" + sSku + "'");
						}
						
					}
				}
			}
			
			// The Vector is copied into a plain array because the listener takes ProductInfo[].
			arr = new ProductInfo[vRes.size()];
			
			for (int i = 0; i < arr.length; i++)
				arr[i] = vRes.elementAt(i);
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if (stateListener != null)
			stateListener.onGotSkuDetails(arr);
		
	}
	
	/**
	 * Asks checkPayment about every numeric key and keeps those with a result of 0 or more. With
	 * no keys, toProc stays null and nothing is compared, so the stored list is unchanged; with
	 * keys but none paid, the empty list reports every stored non-consumable as refunded.
	 */
	private void queryProductsStatus()
	{
		try
		{
			List<String> toProc = null;
			
			if (consumableFlags != null && consumableFlags.size() > 0)
			{
				toProc = new ArrayList<String>();
				
				for (Enumeration<String> itSkus = consumableFlags.keys();itSkus.hasMoreElements();)
				{
					String sSku = itSkus.nextElement();
					if (sSku != null && sSku.length() > 0)
					{
						if (debug) System.out.println(DEBUG_TAG + " qPS:  mS.a(" + sSku + ")");
						
						int intSku = str2int(sSku, -1);
						
						if (intSku >= 0)
						{
							int res = PXInapp.checkPayment(intSku);
							
							if (res >= 0)
								toProc.add(""+intSku);
							else
							{
								if (debug) System.out.println("... " + DEBUG_TAG + " qPS ('" + sSku + "') FALSE : " + res + " / " + getErrorString(res));
							}

						}
						else
						{
							System.out.println("... " + DEBUG_TAG + " qPS err: bogus sku '" + sSku + "'");
						}
						
					}
				}
			}
			
			if (toProc != null)
				processInventory(toProc);
				
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the format loadPurchasedProducts reads and commits it synchronously. Callers often
	 * already hold the monitor, which is fine because Java monitors are reentrant.
	 */
	private final void savePurchasedProducts()
	{
		synchronized (alreadyPurchasedNonConsumable)
		{
			try
			{
    			ByteArrayOutputStream baos = new ByteArrayOutputStream();
    			DataOutputStream os = new DataOutputStream(baos);
    			os.writeInt(alreadyPurchasedNonConsumable.size());
    			for (int i = 0 ; i < alreadyPurchasedNonConsumable.size(); i++)
    			{
    				os.writeUTF(alreadyPurchasedNonConsumable.elementAt(i));
    			}
    
    			String arrBase64 = new String(Base64.encode(baos.toByteArray()));
    
    			SharedPreferences settings = activity.getSharedPreferences(getRMSName(), Context.MODE_PRIVATE);
    			SharedPreferences.Editor editor = settings.edit();
    			editor.putString(getRMSName(), arrBase64);
    			editor.commit();
			} catch (Exception e)
			{
				if (debug) System.out.println(DEBUG_TAG + " ssp err");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Null or empty SKUs are logged and dropped; if any argument is null, nothing is sorted.
	 */
	private final void separatePurchases(List<String> data, Vector<String> vConsumable, Vector<String> vNonConsumable)
	{
		if ((data != null) && (vConsumable != null) && (vNonConsumable != null))
		{
			for (String sSku : data)
			{
		    	if (sSku != null && sSku.length() > 0)
		    	{
					if (isConsumable(sSku))
						vConsumable.add(sSku);
					else
						vNonConsumable.add(sSku);
				}
				else
				{
					System.out.println(DEBUG_TAG + " sP bogus sku:" + sSku);
				}
			}
		}

	}
	
	/**
	 * Returns defVal when parsing fails, for example "12a" gives -1 and prints the stack trace.
	 */
	private static final int str2int(final String str, final int defVal)
	{
		int rc = defVal;
		try
		{
			rc = Integer.parseInt(str);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return rc;
	}
	
	/** deinitialize in-app manager */
	public synchronized void deinit()
	{
		bInited = false;
    }
	
	/**
	 * Initializes in-app manager for current context.
	 * @param activity - activity
	 * @param options 
	 */
	public synchronized void init(final Activity activity, final Options options, final boolean debug)
	{
		// init can succeed only once per process, because activity is never reset.
		if (this.activity != null) 
			throw new IllegalStateException(DEBUG_TAG + " inited");

		if (options == null)
			throw new NullPointerException(DEBUG_TAG + " null options");
		
		if (activity == null)
			throw new NullPointerException(DEBUG_TAG + " null cntxt");

		// A blank key is rejected along with a null one.
		if (options.key == null || options.key.trim().length() == 0)
			throw new NullPointerException(DEBUG_TAG + " null key");
		
		if (options.stateListener == null)
			throw new NullPointerException(DEBUG_TAG + " null lst");
		

		this.activity = activity;

		this.debug = debug;		
		
		consumableFlags = options.consumableFlags;
		stateListener = options.stateListener;
		
		// bInited is set before the load; the load itself needs the activity assigned above.
		bInited = true;
		
		loadPurchasedProducts();
		
		// The library is created and the callback registered on the UI thread, so bReady becomes
		// true only later, not when init returns.
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (debug) System.out.println(DEBUG_TAG + " init.runOnUiThread... k='"+options.key+"', t="+options.test);
				
				PXInapp.create(activity, options.key, options.test);
		        int res = PXInapp.setPaymentCallback(SFRJeuxIAP.this);
		
		        // 1 means the payment callback was registered
		        if ( res == 1 )
		        {
		        	bReady = true;
					if (stateListener != null)
						stateListener.onInited(true);

					// Details are queried before status, on a separate thread, so the UI thread is
					// not blocked by library calls.
					new Thread()
					{
						public void run()
					    {
							if (isReadyToWork())
							{
								queryProductsDetails();
								queryProductsStatus();
							}
					    }
					}.start();
			        
		        }
		        else
		        {
		        	System.out.println(DEBUG_TAG + "  init.runOnUiThread ERROR: " + res);
					if (stateListener != null)
						stateListener.onInited(false);
		        }
			}
		});

		// Gives the UI thread a chance to run the posted Runnable.
		Thread.yield();
		
	}
	
	/**
	 * Lifecycle calls go to the library only after it was created and the callback registered.
	 */
	public void onDestroy()
	{
		if ( bReady )
			PXInapp.destroy();
	}
	
	public void onPause()
	{
		if ( bReady )
			PXInapp.pause();
	}
	
	/**
	 * activeSku is taken and cleared at once so that a new purchase can start while this result is
	 * handled on a new thread. Success needs a non-null product and a result of 0 or more.
	 * Otherwise the SKU is the product id when it is non-negative, else the captured activeSku;
	 * for example a null product with result -4 reports "PAYMENT_TIMEOUT" for the pending SKU.
	 */
	public void onPayment(PXInappProduct product, int result)
	{
		final String sku = activeSku;
		activeSku = null;
		
		new Thread()
		{
			public void run()
		    {
				if (isReadyToWork())
				{
					try
					{
						if (debug) System.out.println(DEBUG_TAG + " onPayment(" + product + ", " + result + ")");
						else
							System.out.println(DEBUG_TAG + " oP-" + (product == null ? 0 : 1) + "/" + result);
						
						if (product != null && result >= 0)
						{
							processPurchase(product);
							return;
						}
					} catch (Exception e)
					{
						e.printStackTrace();
					}

					String sSku = sku;

					if (product != null && product.id >= 0)
						sSku = "" + product.id;

					handleError(product, result, sSku);
				}
		    }
		}.start();
		
	}

	public void onResume()
	{
		if ( bReady )
			PXInapp.resume();
	}
	
	/**
	 * A SKU that is not numeric, or that is "-1", leaves intSku at -1, so GENERAL_ERROR is
	 * returned without starting a payment. When initiatePayment fails, -116 starts
	 * restorePurchases and still returns GENERAL_ERROR, -1 returns IN_PROGRESS, and any other
	 * negative code returns GENERAL_ERROR.
	 */
	public synchronized PurchaseResponseCode purchase(String sSKU, String additional)
	{
		if (debug) System.out.println(DEBUG_TAG + " p(" + sSKU + ", " + additional + ")...");
		
		PurchaseResponseCode res = PurchaseResponseCode.GENERAL_ERROR;

		if (!isReadyToWork())
		{
			res = PurchaseResponseCode.NOT_INITED;
		}
		else
		if ((sSKU == null) || (sSKU.length() == 0))
		{
			res = PurchaseResponseCode.PRODUCT_NOT_SUPPORTED;
		}
		else
		{
			if (activeSku != null) 
			{
				res = PurchaseResponseCode.IN_PROGRESS;
			}
			else
			{
				int intSku = -1;
				
				try
				{
					intSku = Integer.parseInt(sSKU);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
	
				if (intSku != -1)
				{
					try
					{
						// in case PaymentResult arrives asynchronically
						activeSku = "" + intSku;
						
						int purchaseRes = PXInapp.initiatePayment(intSku);
						
						if (purchaseRes >= 0)
						{
							res = PurchaseResponseCode.OK;
						}
						else
						{
							// reset as there was no result and there is no reason to wait for it
							activeSku = null;
							
							System.out.println(DEBUG_TAG + "  p(" + sSKU + ", " + additional + ") ERROR: " + purchaseRes);
							
							switch (purchaseRes)
							{
								case -116: 
									restorePurchases();
									break;
								case -1:
									res = PurchaseResponseCode.IN_PROGRESS;
								break;
							}
						}
					} catch (Exception e)
					{
						activeSku = null;
						
						System.out.println(DEBUG_TAG + " p(" + sSKU + ", " + additional + ") exc=" + e);
						e.printStackTrace();
					}
				}
			}
		}
		
		if (debug) System.out.println(DEBUG_TAG + "  p() result:" + res);

		return res;
	}
	
    /** 
     * This method performs full purchase state check and restore purchase if necessary
     */
	
	public void restorePurchases() 
	{
		new Thread()
		{
			public void run()
		    {
				if (isReadyToWork())
				{
					clearPurchasedProducts();
					queryProductsStatus();
				}
		    }
		}.start();
    }
}
