/*
 * Connects an app to the MpUtils payment library and keeps all of its state in static fields. init
 * stores the product list and listener and enables the payment broadcast. A worker thread then
 * delivers queued events, fills in prices and restores non-consumable purchases. purchase starts
 * FortumoA with a parceled Product. Results arrive through onReceiveEvent, are appended as Event
 * records to a queue that EventVector persists in SharedPreferences, and are delivered by draining
 * that queue. Bought non-consumables are recorded in LocalProductStatuses. SYNC guards init,
 * purchase, destroy and the restore step, and DISPATCH_SYNC serializes delivery.
 */
package com.jalrorel.sdk.fortumo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import mp.MpUtils;

public class FortumoBase
{
	/**
	 * Values stored in Event.status: a billed result maps to STATUS_PURCHASED and every other
	 * queued result maps to STATUS_FAILED.
	 */
	public static final int			STATUS_FAILED			= 1;
	public static final int			STATUS_PURCHASED		= 0;
	private static final String		TAG		= "_fortumo_"; //$NON-NLS-1$
	/// permission for the payment broadcast receiver
	private static final String PAYMENT_BROADCAST_PERMISSION = "com.jalrorel.sdk.fortumo.PAYMENT_BROADCAST_PERMISSION"; //$NON-NLS-1$
	/**
	 * Filled by init; purchase indexes into it by position, so purchase reports
	 * PRODUCT_NOT_SUPPORTED while this is null (before init or after destroy).
	 */
	private static Vector<Product>	vProducts			= null;
	private static EventListener	eventListener		= null;
	/**
	 * Set by FortumoA through setActivePurchaseActivity; onEvent forwards every raw billing state
	 * for a non-null product id to it.
	 */
	private static FortumoA			activePurchaseActivity = null;

	/**
	 * Guards the product list and listener in init, purchase and destroy, and the re-check in
	 * restoreNonConsumablePurchases.
	 */
	private static final Object SYNC = new Object();
	/**
	 * Ensures only one thread drains and delivers the persisted queue at a time, so an event is
	 * not handed to the listener twice.
	 */
	private static final Object DISPATCH_SYNC = new Object();
	
	/**
	 * Set by init; enables verbose logging, detailed Product.toString output, and is passed on to
	 * FortumoA as an extra.
	 */
	private static boolean debug = false;
	
	/**
	 * Class.forName throws rather than returning null when the class is missing, so a missing
	 * library ends in the catch and yields false.
	 */
	private static final boolean areFortumoClassesExist() 
	{
		boolean ret = false;
		try {
			if (Class.forName("mp.MpUtils") != null) //$NON-NLS-1$
			{
				ret = true;
			}
		} catch (Throwable thr) {
			 thr.printStackTrace();
		} 
		return ret;
	}
	
	/**
	 * Only the products and listener are cleared; the persisted event queue and local purchase
	 * records stay in storage and are delivered after the next init.
	 */
	public static final void destroy()
	{
		synchronized (SYNC) 
		{
			vProducts = null;
			eventListener = null;
		}
	}

	
	/**
	 * Uses getEvents with bClear true, so the stored queue is read and removed in one locked step
	 * and then delivered in insertion order. With no listener the queue is left in storage for a
	 * later call.
	 */
	private static final void dispatchQueue(Context context)
	{
		synchronized (DISPATCH_SYNC) 
		{
			EventListener listener = eventListener;
			if (debug)
				Log.v(TAG, "FortumoBase.dispatchQueue listener=" + listener); //$NON-NLS-1$
			if (listener != null)
			{
				EventVector events = EventVector.getEvents(context, true);
				if (debug)
					Log.v(TAG, " FortumoBase.dispatchQueue events size=" + events.size()); //$NON-NLS-1$
				if (events != null && events.size() > 0)
				{
					for (int i = 0; i < events.size(); ++i)
						listener.onEvent(events.elementAt(i));
				}
			}
		}
	}
	
	/**
	 * Lets onEvent, which runs on the broadcast path, return without waiting for the listener.
	 */
	private static final void dispatchQueueInSeparateThead(final Context context)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				dispatchQueue(context);
			}
		}.start();
	}
	

	/**
	 * Returns false without throwing when the payment library classes are absent; otherwise each
	 * null argument throws NullPointerException before any state changes, and on success returns
	 * true before the worker thread has done its work.
	 */
	public static final boolean init(Vector<Product> products, EventListener listener, final Context context, boolean vrbs)
	{
		synchronized (SYNC) 
		{
			boolean bOk = false;
			if (!areFortumoClassesExist()) {
				bOk = false;
			} else {
				if (products == null)
				{
					throw new NullPointerException("FRT null prdcts"); //$NON-NLS-1$
				}
				if (listener == null)
				{
					throw new NullPointerException("FRT null lst"); //$NON-NLS-1$
				}
				if (context == null)
				{
					throw new NullPointerException("FRT null cntxt"); //$NON-NLS-1$
				}
	
				vProducts = products;
				eventListener = listener;
				debug = vrbs;
				MpUtils.enablePaymentBroadcast(context,	PAYMENT_BROADCAST_PERMISSION);
				new Thread()
				{
					@Override
					public void run()
					{
						// The worker first drains events stored by earlier runs, then fetches
						// prices and restores purchases, so old results reach the listener before
						// onGotSkuDetails.
						SystemClock.sleep(222); // one small nap
						dispatchQueue(context);
						processInventory(vProducts, context);
					}
				}.start();
				Thread.yield();
				
				bOk = true;
			}
			return bOk;
		}
	}
	
	/**
	 * Returns false for a product with no id, for any thrown exception, and for every status other
	 * than MESSAGE_STATUS_BILLED; the product id is passed as both the first and the third string
	 * argument.
	 */
	private static final boolean isNonConsumableProductPurchasedOnServer(Context context, Product product)
	{
		boolean bPurchased = false;
		if (product != null && product.id != null && product.id.length() > 0)
		{
			try
			{
				int status = MpUtils.getNonConsumablePaymentStatus(context, product.id, product.secret, product.id);
				if (debug)
					Log.v(TAG, " FortumoBase - product purchase status: '" + product.id + "'=" + status); //$NON-NLS-1$ //$NON-NLS-2$
				bPurchased = status == MpUtils.MESSAGE_STATUS_BILLED;
			}
			catch (Exception e)
			{
				if (debug)
					Log.e(TAG, "FortumoBase.isNonConsumableProductPurchased error", e); //$NON-NLS-1$
				else
					e.printStackTrace();
			}
		}
		return bPurchased;
	}
	
	/**
	 * Does nothing for a null product id. Only billed, failed or 0 states are queued. Billed
	 * becomes STATUS_PURCHASED, and failed or a 0 that is not the billed value becomes
	 * STATUS_FAILED. Other states skip the queue but still reach the local record step and the
	 * active activity.
	 */
	private static final void onEvent(Context context, String prodId, int state, boolean dispathQueue)
	{
		if (debug)
			Log.v(TAG, " FortumoBase.onEvent(context, " + prodId + ", " + state + ", " + dispathQueue +")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (prodId != null)
		{
			if (state == MpUtils.MESSAGE_STATUS_BILLED || state == MpUtils.MESSAGE_STATUS_FAILED || state == 0)
			{
				EventVector.addEvent(new Event(prodId, state == MpUtils.MESSAGE_STATUS_BILLED ? STATUS_PURCHASED : STATUS_FAILED), context);
				// restoreNonConsumablePurchases passes false here and drains the queue itself once
				// after its loop, instead of starting a thread per restored product.
				if (dispathQueue && eventListener != null)
				{
					dispatchQueueInSeparateThead(context);
				}
			}
			
			LocalProductStatuses statuses = LocalProductStatuses.getProductStatuses(context);
			// Only a billed state that is not yet recorded is written, so repeated billed
			// broadcasts for one product save preferences once; the lock keeps set and save
			// together against other users of the shared map.
			if (state == MpUtils.MESSAGE_STATUS_BILLED && !statuses.isPurchased(prodId))
			{ // need save status
				synchronized (statuses)
				{
					statuses.setPurchased(context, prodId, true);
					statuses.save(context);
				}
			}
			// Copied into a local so a concurrent setActivePurchaseActivity(null) between the
			// check and the call cannot cause a NullPointerException.
			FortumoA act = activePurchaseActivity;
			if (act != null)
			{
				try
				{
					act.onReceiverEvent(prodId, state);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	
	/**
	 * Reads the product id from service_id and the state from billing_status. Bundle.getInt gives
	 * 0 when billing_status is absent, so such a broadcast is queued as STATUS_FAILED unless 0 is
	 * the billed value. Any Throwable, such as from null extras, is only logged.
	 */
	static final void onReceiveEvent(Context context, Intent intent)
	{
		if (debug)
			Log.v(TAG, "FortumoBase.onReceiveEvent(" + context + ", "+intent+")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		try
		{
			Bundle extras = intent.getExtras();
			String prodId = null;
			if (debug)
			{
				Set<String> list = extras.keySet();
				Log.v(TAG, " FortumoBase.onReceiveEvent extras, size: " + list.size()); //$NON-NLS-1$
				for (String s : list)
				{
					Log.v(TAG, "  FortumoBase.onReceiveEvent extras, " + s + "=" + extras.get(s)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}				
			}
			prodId = extras.getString("service_id"); //$NON-NLS-1$
			int state = extras.getInt("billing_status"); //$NON-NLS-1$
			onEvent(context, prodId, state, true);
		}
		catch (Throwable thr)
		{
			if (debug)
				Log.e(TAG, "FortumoBase.onReceiveEvent error", thr); //$NON-NLS-1$
			else
				thr.printStackTrace();
		}		
	}

	/**
	 * Prices are fetched before restore so the listener's onGotSkuDetails call precedes any
	 * restored purchase events from this pass.
	 */
	private static final void processInventory(Vector<Product> products, Context context)
	{
		processSkusInfo(products, context);
		restoreNonConsumablePurchases(products, context);
	}

	/**
	 * Writes the first entry of the fetched price data into each supported Product, mutating the
	 * objects shared with the caller. Unsupported products keep their old price. The listener gets
	 * onGotSkuDetails even when fetching threw, but never for a null or empty list.
	 */
	private static final void processSkusInfo(Vector<Product> products, Context context)
	{
		if (products != null && products.size() > 0)
		{
			if (debug)
				Log.v(TAG, "FortumoBase.processSkusInfo, size=" + products.size()); //$NON-NLS-1$
			try
			{
				for (int i=0; i < products.size(); ++i)
				{
					Product prod = products.elementAt(i);
					if (prod.isSupported())
					{
						List<String> priceData = MpUtils.getFetchedPriceData(context, prod.id, prod.secret);
						if (debug)
							Log.v(TAG, "  FortumoBase - product priceData: '" + prod.id + "'=" + priceData); //$NON-NLS-1$ //$NON-NLS-2$
						if (priceData != null && priceData.size() > 0 && priceData.get(0) != null)
						{
							try
							{
								if (debug)
									Log.v(TAG, "   FortumoBase - product priceData[0]: '" + prod.id + "'=" + priceData.get(0)); //$NON-NLS-1$ //$NON-NLS-2$
								String price = priceData.get(0);
								if (price != null)
								{
									prod.price = price;
								}
							}
							catch (Exception ie)
							{
								if (debug)
									Log.e(TAG, "FortumoBase.restoreNonConsumablePurchases error 1", ie); //$NON-NLS-1$
								else
									ie.printStackTrace();
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				if (debug)
					Log.e(TAG, "FortumoBase.restoreNonConsumablePurchases error 2", e); //$NON-NLS-1$
				else
					e.printStackTrace();
			}
			EventListener listener = eventListener;
			if (listener != null)
			{
				listener.onGotSkuDetails(products);
			}

		}
	}


	/**
	 * prodNo is a zero-based index into the list given to init. A non-null title overwrites the
	 * shared Product's title for later calls as well. OK only means the activity was started; the
	 * outcome arrives later as an Event. Any Throwable leaves GENERAL_ERROR.
	 */
	public static final PurchaseResponseCode purchase(int prodNo, String title, Context context)
	{
		synchronized (SYNC) 
		{
			PurchaseResponseCode ret = PurchaseResponseCode.GENERAL_ERROR;
			try
			{
				if (vProducts != null && prodNo >= 0 && prodNo < vProducts.size())
				{
					if (vProducts.elementAt(prodNo).isSupported())
					{
						Product prod = vProducts.elementAt(prodNo);
						if (title != null)
						{
							prod.title = title;
						}
						// The activity receives the product as a Parcelable under prdct and the
						// debug flag under vrbs.
						Intent intent = new Intent(context, FortumoA.class);
						intent.putExtra("prdct", prod); //$NON-NLS-1$
						intent.putExtra("vrbs", debug); //$NON-NLS-1$
						context.startActivity(intent);
						Thread.yield();
						ret = PurchaseResponseCode.OK;
					}
					else
					{
						ret = PurchaseResponseCode.PRODUCT_NOT_SUPPORTED;
					}
				}
				else
				{
					ret = PurchaseResponseCode.PRODUCT_NOT_SUPPORTED;
				}
			}
			catch (Throwable thr)
			{
				if (debug)
					Log.e(TAG, "FortumoBase.purchase error", thr); //$NON-NLS-1$
				else
					thr.printStackTrace();
			}
			return ret;
		}
	}
	
	/**
	 * Asks the server only about non-consumable, supported products not already recorded locally;
	 * each one found billed is recorded and queued, and the queue is drained once at the end if
	 * anything was added.
	 */
	private static final void restoreNonConsumablePurchases(Vector<Product> products, Context context)
	{
		if (products != null && products.size() > 0)
		{
			if (debug)
				Log.v(TAG, "FortumoBase.restoreNonConsumablePurchases, size=" + products.size()); //$NON-NLS-1$
			try
			{
				boolean bEvents = false;
				for (int i = 0; i < products.size(); ++i)
				{
					Product product = products.elementAt(i);
					if (!product.consumable && product.isSupported() 
							&& !product.isPurchased(context))
					{ // not consumable (in app store)
						boolean bPurchased = isNonConsumableProductPurchasedOnServer(context, product);
						if (debug)
							Log.v(TAG, "  FortumoBase - product purchased: "+product.id+"=" + bPurchased); //$NON-NLS-1$ //$NON-NLS-2$
						if (bPurchased)
						{
							synchronized (SYNC) 
							{
								// Re-checked under SYNC so a purchase recorded since the first
								// check, for example by a concurrent broadcast, is not queued a
								// second time.
								if (!product.isPurchased(context)) // not event onEvent
								{
									onEvent(context, product.id, MpUtils.MESSAGE_STATUS_BILLED, false);
									bEvents = true;
								}
							}
						}
					}
				}
				if (bEvents)
					dispatchQueue(context);
			}
			catch (Exception e)
			{
				if (debug)
					Log.e(TAG, "FortumoBase.restoreNonConsumablePurchases error", e); //$NON-NLS-1$
				else
					e.printStackTrace();
			}
		}
	}
	
	/**
	 * Plain static write with no lock; onEvent reads it into a local before use.
	 */
	static final void setActivePurchaseActivity(FortumoA activity)
	{
		activePurchaseActivity = activity;
	}


	/**
	 * Both callbacks run on worker threads started by this class, never on the caller of init or
	 * purchase.
	 */
	public interface EventListener
	{
		void onEvent(Event event);
		void onGotSkuDetails(Vector<Product> productsList);
	}
	
	/**
	 * Queued payment result; writeTo and readFrom use the same layout: a presence flag, the UTF
	 * product id when present, then the int status.
	 */
	public static class Event
	{
		public String productId = null;
		public int status = STATUS_PURCHASED;
	
		public Event()
		{
		}
		
		public Event(String productId, int status)
		{
			this.productId = productId;
			this.status = status;
		}
		
		/**
		 * Must read fields in exactly the order writeTo writes them, or every later record in the
		 * stored queue is misread.
		 */
		public void readFrom(DataInputStream in) throws IOException
		{
			productId = in.readBoolean() ? in.readUTF() : null;
			status = in.readInt();
		}

		public void writeTo(DataOutputStream out) throws IOException
		{
			if (productId != null)
			{
				out.writeBoolean(true);
				out.writeUTF(productId);
			}
			else
			{
				out.writeBoolean(false);
			}
			out.writeInt(status);
		}
	}
	
	/** 
	 * definition of product
	 */
	public static class Product implements Parcelable
	{
		public String id = null;
		public String secret = null;
		public String title = null;
		/** cached price from the fetched Fortumo price data for {@linkplain Product}, {@linkplain #id} */
		public String price = null;
		public boolean consumable = false;
		public Product()
		{
		}
		public Product(String id, String secret, String title, boolean consumable)
		{
			this.id = id;
			this.secret = secret;
			this.title = title;
			this.consumable = consumable;
		}
		
		/**
		 * A consumable always reports false; for others the answer comes from the local record,
		 * which is loaded from preferences on first use.
		 */
		public boolean isPurchased(Context context)
		{
			return !consumable && LocalProductStatuses.getProductStatuses(context).isPurchased(id);
		}
		
		@Override
		public String toString()
		{
			if (debug)
			{
				return "{Product [id="+id+"; secret="+secret+"; title="+title+"; consumable="+consumable+"; price="+price + " ]}"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
			}
			else
				return super.toString();
		}
		
		/**
		 * Each string is written as a presence flag followed by its UTF value only when non-null,
		 * then the consumable flag; readFrom mirrors this order, so a new field must be added to
		 * both in the same position.
		 */
		public void writeTo(DataOutputStream out) throws IOException
		{
			if (id != null)
			{
				out.writeBoolean(true);
				out.writeUTF(id);
			}
			else
			{
				out.writeBoolean(false);
			}
			if (secret != null)
			{
				out.writeBoolean(true);
				out.writeUTF(secret);
			}
			else
			{
				out.writeBoolean(false);
			}
			if (title != null)
			{
				out.writeBoolean(true);
				out.writeUTF(title);
			}
			else
			{
				out.writeBoolean(false);
			}
			if (price != null)
			{
				out.writeBoolean(true);
				out.writeUTF(price);
			}
			else
			{
				out.writeBoolean(false);
			}
			out.writeBoolean(consumable);
		}

		public void readFrom(DataInputStream in) throws IOException
		{
			id = in.readBoolean() ? in.readUTF() : null;
			secret = in.readBoolean() ? in.readUTF() : null;
			title = in.readBoolean() ? in.readUTF() : null;
			price = in.readBoolean() ? in.readUTF() : null;
			consumable = in.readBoolean();
			
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		/**
		 * A leading int 1 marks that a byte payload follows; if serializing throws, only 0 is
		 * written and createFromParcel then returns null instead of a Product.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			try
			{
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(os);
				writeTo(out);
				dest.writeInt(1);
				dest.writeByteArray(os.toByteArray());
			}
			catch (Exception e)
			{
				e.printStackTrace();
				dest.writeInt(0);
			}
		}

		public static final Parcelable.Creator<Product> CREATOR  = new Parcelable.Creator<Product>( )
	    {
	        // Returns null when the marker is not 1 or when reading the payload throws.
	        public Product createFromParcel(Parcel in)
	        {
	        	Product ret = null;
		   		try
		   		{
		   			if (in.readInt() == 1)
		   			{
				   		DataInputStream dIn = new DataInputStream(new ByteArrayInputStream(in.createByteArray()));
				   		ret = new Product();
				   		ret.readFrom(dIn);
		   			}
		   		}
		   		catch (Exception e)
		   		{
					if (debug)
						Log.e(TAG, "FortumoBase.createFromParcel error", e); //$NON-NLS-1$
					else
						e.printStackTrace();
		   		}
		   		return ret;
	        }
	        
	        public Product[] newArray(int size)
	        {
	        	return new Product[size];
	        }
	    };
	    /**
	     * Needs both a non-empty id and a non-empty secret; for example id x with an empty secret
	     * is unsupported, and purchase then returns PRODUCT_NOT_SUPPORTED.
	     */
	    public boolean isSupported()
		{
	    	return id != null && id.length() > 0 && secret != null && secret.length() > 0;
		}
	}
	
	public enum PurchaseResponseCode
	{
		/**
		 * payment response ok, listen event for purchase result
		 */
		OK,
		/**
		 * prodId invalid or product not exists or product is not supported (is has no valid secret key)
		 */
		PRODUCT_NOT_SUPPORTED,
		
		/**
		 * general error, see logcat
		 */
		GENERAL_ERROR
	}
	
	
	/**
	 * One shared map from product id to purchased flag, persisted as Base64 of an int count
	 * followed by UTF key and boolean pairs, stored under RMS_NAME in the preferences file of the
	 * same name.
	 */
	private static final class LocalProductStatuses extends Hashtable<String, Boolean>
	{
		/** preferences name and key for storing purchased non consumable in app products,
		 * built from bytes so the name is not kept as readable text
		 */
		private static final String RMS_NAME =
			new String(
					new byte[]{70,82,84,95,57,56,55,57,52,51,52,95,83,84,79,82,69,95,82,83,84}
			);
		private static final long serialVersionUID = 1L;
		private static final LocalProductStatuses PRODUCT_STATUSES = new LocalProductStatuses();
		/**
		 * Ensures preferences are read at most once per process; later changes live in memory
		 * until save rewrites the stored copy.
		 */
		private static boolean bLoaded = false;
		
		private static final void checkInit(Context context)
		{
			synchronized (PRODUCT_STATUSES)
			{
				if (!bLoaded)
				{
					PRODUCT_STATUSES.load(context);
					bLoaded = true;
				}
			}
		}
		
		public static final LocalProductStatuses getProductStatuses(Context context)
		{
			synchronized (PRODUCT_STATUSES) 
			{
				checkInit(context);
				return PRODUCT_STATUSES;
			}
		}
		
		/**
		 * Merges stored entries into the map; with no stored string the map stays empty, and if
		 * decoding fails midway the entries read so far are kept.
		 */
		private synchronized final void load(Context context)
		{
			synchronized (RMS_NAME)
			{
				try
				{
					if (debug)
						Log.v(TAG, "FortumoBase.ProductStatuses.load()"); //$NON-NLS-1$
					SharedPreferences pref = context.getSharedPreferences(RMS_NAME, Context.MODE_PRIVATE);
					String dataStr = pref.getString(RMS_NAME, null);
					if (dataStr != null)
					{
						byte[] data = Base64.decode(dataStr, Base64.DEFAULT);
						if (data != null && data.length > 0)
						{
							DataInputStream dIn = new DataInputStream(new ByteArrayInputStream(data));
							int size = dIn.readInt();
							for (int i=0; i < size; ++i)
							{
								String key = dIn.readUTF();
								Boolean value = dIn.readBoolean();
								if (debug)
									Log.v(TAG, "   FortumoBase.ProductStatuses.load() rec: "+key+"="+value); //$NON-NLS-1$ //$NON-NLS-2$
								PRODUCT_STATUSES.put(key, value);
							}
						}
					}
				}
				catch (Exception e)
				{
					if (debug)
						Log.e(TAG, "FortumoBase.ProductStatuses.load error", e); //$NON-NLS-1$
					else
						e.printStackTrace();
				}
			}
		}
		
		/**
		 * An absent id gives false; a null id makes Hashtable.get throw, which is caught and also
		 * gives false.
		 */
		public synchronized final boolean isPurchased(String productId)
		{
			boolean bPurchased = false;
			try
			{
				Boolean purchased = get(productId);
				bPurchased = purchased != null ? purchased.booleanValue() : false;
			}
			catch (Exception ignored)
			{}
			return bPurchased;
		}

		/**
		 * Rewrites the whole map, with the count written first to match load; commit writes
		 * synchronously before returning.
		 */
		public synchronized final void save(Context context)
		{
			synchronized (RMS_NAME)
			{
				try
				{
					ByteArrayOutputStream byteStrmMap = new ByteArrayOutputStream();
					DataOutputStream dOutMap = new DataOutputStream(byteStrmMap);
					dOutMap.writeInt(size());
					for (Enumeration<String> e = LocalProductStatuses.PRODUCT_STATUSES.keys(); e.hasMoreElements();) 
					{
						String key = e.nextElement();
						Boolean value = LocalProductStatuses.PRODUCT_STATUSES.get(key);
						dOutMap.writeUTF(key);
						dOutMap.writeBoolean(value);
					}
					
					String mapStr = Base64.encodeToString(byteStrmMap.toByteArray(), Base64.DEFAULT);
					SharedPreferences.Editor editor = context.getSharedPreferences(RMS_NAME,Context.MODE_PRIVATE).edit();
					editor.putString(RMS_NAME, mapStr);
					editor.commit();
				}
				catch (Exception e)
				{
					if (debug)
						Log.e(TAG, "FortumoBase.ProductStatuses.save error", e); //$NON-NLS-1$
					else
						e.printStackTrace();
				}
			}
		}
		/**
		 * Null or empty ids are ignored; the change is only in memory until save is called.
		 */
		public synchronized final void setPurchased(Context context, String productId, boolean isPurchased)
		{
			if (productId != null && productId.length() > 0)
			{
				put(productId, new Boolean(isPurchased));
			}
		}
	}
	
	/**
	 * The pending event queue persisted as Base64 of an int count followed by Event records under
	 * EVENTS_RMS_NAME. Every change reads and rewrites the whole stored queue.
	 */
	private static final class EventVector extends Vector<Event>
	{
		private static final long serialVersionUID = 1L;

		/** preferences name and key for storing the queue of not yet dispatched events,
		 * built from bytes so the name is not kept as readable text
		 */
		private static final String EVENTS_RMS_NAME =
			new String(
					new byte[]{70,82,84,95,57,56,55,57,52,51,52,95,83,84,79,82,69}
			);
		

		/**
		 * Reading, appending and writing happen under one lock so two concurrent results cannot
		 * overwrite each other's additions.
		 */
		public static final void addEvent(Event event, Context context)
		{
			synchronized (EVENTS_RMS_NAME)
			{
				EventVector events = FortumoBase.EventVector.getEvents(context, false);
				events.addElement(event);
				FortumoBase.EventVector.setEvents(events, context);
			}
		}

		/**
		 * Removes the stored queue without reading it, so any undelivered events are dropped.
		 */
		public static final void clearEvents(Context context)
		{
			synchronized (EVENTS_RMS_NAME)
			{
				try
				{
					SharedPreferences pref = context.getSharedPreferences(EVENTS_RMS_NAME, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = pref.edit();
					editor.remove(EVENTS_RMS_NAME);
					editor.commit();
				}
				catch (Exception e)
				{
					if (debug)
						Log.e(TAG, "FortumoBase.clearEvents error", e); //$NON-NLS-1$
					else
						e.printStackTrace();
				}
			}
		}
		
		/**
		 * Always returns a vector, empty when nothing is stored or parsing throws. With bClear the
		 * stored entry is removed after a successful read, but not when parsing threw, because the
		 * removal sits inside the same try.
		 */
		public static final EventVector getEvents(Context context, boolean bClear)
		{
			synchronized (EVENTS_RMS_NAME)
			{
				EventVector ret = new EventVector();
				try
				{
					SharedPreferences pref = context.getSharedPreferences(EVENTS_RMS_NAME, Context.MODE_PRIVATE);
					String dataStr = pref.getString(EVENTS_RMS_NAME, null);
					if (dataStr != null)
					{
						byte[] data = Base64.decode(dataStr, Base64.DEFAULT);
						if (data != null && data.length > 0)
						{
							DataInputStream dIn = new DataInputStream(new ByteArrayInputStream(data));
							int size = dIn.readInt();
							for (int i = 0; i < size; ++i)
							{
								Event event = new Event();
								event.readFrom(dIn);
								ret.addElement(event);
							}
						}
						if (bClear)
						{
							SharedPreferences.Editor editor = pref.edit();
							editor.remove(EVENTS_RMS_NAME);
							editor.commit();
						}
					}
				}
				catch (Exception e)
				{
					if (debug)
						Log.e(TAG, "FortumoBase.getEvents error", e); //$NON-NLS-1$
					else
						e.printStackTrace();
				}
				return ret;
			}
		}
		/**
		 * Writes the count first and then each Event in order, matching the layout getEvents reads
		 * back.
		 */
		public static final void setEvents(FortumoBase.EventVector events, Context context)
		{
			synchronized (EVENTS_RMS_NAME)
			{
				try
				{
					ByteArrayOutputStream byteStrm = new ByteArrayOutputStream();
					DataOutputStream dOut = new DataOutputStream(byteStrm);
					int size = events.size();
					dOut.writeInt(size);
					for (int i = 0; i < size; ++i)
					{
						Event event = events.elementAt(i);
						event.writeTo(dOut);
					}
					String mapStr = Base64.encodeToString(byteStrm.toByteArray(), Base64.DEFAULT);
					SharedPreferences pref = context.getSharedPreferences(EVENTS_RMS_NAME, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = pref.edit();
					editor.putString(EVENTS_RMS_NAME, mapStr);
					editor.commit();
				}
				catch (Exception e)
				{
					if (debug)
						Log.e(TAG, "FortumoBase.setEvents error", e); //$NON-NLS-1$
					else
						e.printStackTrace();
				}
			}
		}

	 
	}

}
