/*
 * Runs an SMS purchase: addPurchase parses the product string and asks the user in a dialog, and
 * on consent hands the text to SmsHandler, whose result comes back through onMessageSendResult. A
 * successful send is either reported as purchased at once or, when the product asks for online
 * confirmation, checked on a background thread by polling a URL until the reply matches the
 * expected CRC value. Outcomes reach the listener given to start as purchased or failed events.
 * isStarted gates new purchases and incoming results, and progressDialog is read and written only
 * inside runnables posted to the UI thread.
 */
package com.jalrorel.abilling;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import com.jalrorel.sdk.android.HCApplication;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.GregorianCalendar;

class SmsPurchaseManager implements SmsHandler.OnMessageSendResultListener, IPurchaseManager {
    
    private IPurchaseEventListener purchaseEventListener;
	/**
	 * Starts true; stop clears it, after which addPurchase returns false and send results are
	 * dropped.
	 */
	private boolean isStarted = true;
	

    /************************************** 
     * Implementation of IPurchaseManager
     **************************************/
	
	public boolean start(IPurchaseEventListener listener, String key, String additionalParams) {
		// The listener stored here receives every later purchase event; start always reports
		// success.
		purchaseEventListener = listener;
		isStarted = true;
		return isStarted;
	}

	public void stop() {
		isStarted = false;
	}

	public boolean isStarted() {
		return isStarted;
	}

	/**
	 * Returns true once the dialog is queued on the UI thread; the purchase outcome arrives later
	 * through the listener, not through this return value.
	 */
	public boolean addPurchase(String prodId, final int quantity, String orderId) {
		Log.v(this.getClass().getName(), "sms aP");
		if (!isStarted) {
			Log.e(this.getClass().getName(), "...sms Call aP while Sms purchase manager is not started");
			return false;
		}
		
		final SmsProductId sprodId = new SmsProductId(prodId);

        // Rejecting invalid input here ensures the dialog below can read guiYesNo[0], guiYesNo[1]
        // and the SMS fields.
        if (!sprodId.isValid()) {
        	Log.e(this.getClass().getName(), "...sms aP prodId is not valid\n");
			return false;
		}
        
        final Activity context = HCApplication.getInstance();

        // Dialogs must be built and shown on the UI thread, so the work is posted and this method
        // does not wait for the user.
        context.runOnUiThread(new Runnable() {
        	public void run() {
    			AlertDialog.Builder builder = new AlertDialog.Builder(context);
    			AlertDialog alert;
    			builder.setTitle(sprodId.guiTitle);
    			builder.setMessage(sprodId.guiMessage)
    			.setCancelable(false)
    			.setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// Consumes only the first press of the search key; repeats and other keys
						// return false so normal handling goes on, while setCancelable(false)
						// keeps back from cancelling.
						if( (keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0 )) 		{
							return true;
						}
						//continue the event propagate chain
						return false;
					}
				})
    			.setPositiveButton(sprodId.guiYesNo[0], new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {						
						// The purchase id is the current time in milliseconds as a decimal string;
						// it follows this purchase through the send callback and any online
						// confirmation.
						PurchaseInfo pi = new PurchaseInfo(sprodId, quantity,
								Long.toString(GregorianCalendar.getInstance().getTime().getTime()));
						// Passing this manager as listener and pi as tag lets onMessageSendResult
						// recover the product and quantity when the send finishes.
						SmsHandler.sendMessage(context, sprodId.smsNumber, sprodId.smsText,
							SmsPurchaseManager.this, pi);
    					dialog.dismiss();
    				}
    			})
    			.setNegativeButton(sprodId.guiYesNo[1], new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
    					// Declining reports failure with a fresh timestamp as id, since no
    					// PurchaseInfo exists at this point.
    					SmsPurchaseManager.this.purchaseEventListener.handlePurchaseEvent(
    							Const.ABILLING_TYPE_SMS, sprodId.productId,
    							quantity, Const.ABILLING_PURCHASE_STATE_FAILED,
    							Long.toString(GregorianCalendar.getInstance().getTime().getTime()), null);
    					dialog.dismiss();
    				}
    			});
    			alert = builder.create();
    			alert.show();
        	}
        });
		
		return true;
	}
	
	public void finishTransaction(Object transaction) {
	}
	
	
	/************************************** 
	 * Implementation of OnMessageSendResultListener
	 **************************************/

	public void onMessageSendResult(boolean success, Object tag) {
		Log.e(this.getClass().getName(), "sms oMSR 0 s="+success);
		
		if (!isStarted) {
			Log.w(this.getClass().getName(), "...sms Get a purchase event notification on stopped purchase manager");
			return;
		}
		
		// The tag must be the PurchaseInfo handed to SmsHandler.sendMessage in addPurchase; any
		// other object fails the cast.
		PurchaseInfo pi = (PurchaseInfo) tag;
		if (success) {
            if (pi.prodId.useOnlineConfirmation()) {
            	onlineConfirm(pi);
            } else {
            	Log.e(this.getClass().getName(), "...sms oMSR 1");
            	purchaseEventListener.handlePurchaseEvent(
						Const.ABILLING_TYPE_SMS, pi.prodId.productId,
						pi.quantity, Const.ABILLING_PURCHASE_STATE_PURCHASED,
						pi.purchaseId, null);            	
            }
        } else {
        	Log.e(this.getClass().getName(), "...sms oMSR 2");
        	showErrorDialog(pi.prodId.guiError);
        	purchaseEventListener.handlePurchaseEvent(
					Const.ABILLING_TYPE_SMS, pi.prodId.productId,
					pi.quantity, Const.ABILLING_PURCHASE_STATE_FAILED,
					pi.purchaseId, null);
        }
	}
	

    /************************************** 
     * Online procedure
     **************************************/	

	void onlineConfirm(final PurchaseInfo pi) {
		(new Thread() {
    		public void run() {
    			// Confirmation sleeps and does network I/O, so it runs on its own thread; the
    			// retry button calls onlineConfirm from the UI thread.
    			onlineConfirmProc(pi);
    		}
    	}).start();
		Thread.yield();
	}

    /**
     * Only touched inside UI-thread runnables, so show and hide cannot race; null means no
     * progress dialog is showing.
     */
    private ProgressDialog progressDialog = null;
	
    private final void showProgressDialog() {
    	final Activity activity = HCApplication.getInstance();
    	activity.runOnUiThread(new Runnable() {
			public void run() {
				if (progressDialog == null)
					progressDialog = ProgressDialog.show(activity, null, "Processing...", true, false);
			}
		});
		Thread.yield();
    }

    private final void hideProgressDialog() {
    	HCApplication.getInstance().runOnUiThread(new Runnable() {
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss(); 
					progressDialog = null;
				}
			}
		});
		Thread.yield();
    }

	
    /**
     * Makes up to three attempts, waiting 1000 ms before the first and 3000 ms before each other,
     * so three failures take about seven seconds plus request time. An attempt succeeds only when
     * the reply parses as a long equal to smsConfirmOnlineCRC; success reports purchased once and
     * leaves the loop. If every attempt fails, a dialog offers to rerun the whole cycle or to
     * report failure.
     */
    void onlineConfirmProc(final PurchaseInfo pi) {
    	final SmsProductId prodId = pi.prodId;
    	Log.v(this.getClass().getName(), "sms oCP");
    	boolean success = false;
	    try {
	    	showProgressDialog();
    		String err = null;
    		for (int i=0;i<3;i++) {
    			long millis = (i == 0) ? 1000 : 3000; 
    			byte[] resp = null;
        		try {
        			SystemClock.sleep(millis);
        			Log.v(this.getClass().getName(), "...sms oCP r");
        			// A null reply makes new String throw, and a reply such as "123\n" makes
        			// parseLong throw; both are caught and count as a failed attempt. With CRC
        			// "123" only the exact body "123" succeeds.
        			resp = onlineRequest(prodId.smsConfirmOnlineURL);
        			String respTxt = new String(resp);
        			long lres = Long.parseLong(respTxt);
        			long crcv = Long.parseLong(prodId.smsConfirmOnlineCRC);
        			Log.v(this.getClass().getName(), "...sms oCP rr:"+((lres == crcv) ? "1" : "0"));
        			if (lres == crcv) {
        				success = true;
        				purchaseEventListener.handlePurchaseEvent(
								Const.ABILLING_TYPE_SMS,
								pi.prodId.productId, pi.quantity,
								Const.ABILLING_PURCHASE_STATE_PURCHASED,
								pi.purchaseId, null);
        				break;
        			}
            	} catch (Exception onl) {
            		Log.v(this.getClass().getName(), "...sms oCP exc!");
	    		} finally {
	    			// Runs after every attempt, so err reflects the last one: a null reply gives
	    			// the connection-failure text, a reply that did not match gives the plain
	    			// failure text, each followed by the try-again text.
	    			err = (resp == null) ?
	    					prodId.smsConfirmOnlineConnFailText + " " + prodId.smsConfirmOnlineTryAgainText :
	    					prodId.smsConfirmOnlineFailText + " " + prodId.smsConfirmOnlineTryAgainText;
	    		}
    		}
    		// Posts run on the UI thread in order, so the progress dialog is gone before the error
    		// dialog below appears.
    		hideProgressDialog();
    		if (!success) {
        		final String finalError = err;
    			Activity activity = HCApplication.getInstance();
    			activity.runOnUiThread(new Runnable() {
    				public void run() {
						HCApplication context = HCApplication.getInstance();
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						AlertDialog alert;
						builder.setTitle(prodId.guiTitle);
						builder.setMessage(finalError)
						.setCancelable(false)
						.setOnKeyListener(new DialogInterface.OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
							{	
								if( (keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0 ))
								{
									return true;
								}
								//continue the event propagate chain
								return false;
							}
						})
						.setPositiveButton(prodId.guiYesNo[0], new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								// Retrying starts a new thread with three fresh attempts and the
								// same PurchaseInfo, so the purchase id does not change.
								onlineConfirm(pi);
							}
						})
						.setNegativeButton(prodId.guiYesNo[1], new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								SmsPurchaseManager.this.purchaseEventListener.handlePurchaseEvent(
										Const.ABILLING_TYPE_SMS,
										pi.prodId.productId, pi.quantity,
										Const.ABILLING_PURCHASE_STATE_FAILED,
										pi.purchaseId, null);
							}
						});
						alert = builder.create();
						alert.show();
    				}
    			});
	    		Thread.yield();
	    	}
	    } catch (Exception e) {
	    	e.printStackTrace();
    	}
	}

   
    byte[] onlineRequest(String req) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(req).openConnection();
			int resp = connection.getResponseCode();
			// Any status other than 200, and any IOException, yields null, which onlineConfirmProc
			// treats as a connection failure.
			if (resp == HttpURLConnection.HTTP_OK) {
				Log.v(this.getClass().getName(), ".... sms rC ok");
				connection.connect();					
				InputStream in = connection.getInputStream();
	        	int len;
	            if ((len = in.available()) >= 0) {
	            	byte[] r = new byte[len];
	            	in.read(r, 0, len);
	            	return r;
	            }
	            
	            // connection does not know the size of the content
	            ByteArrayOutputStream bis = new ByteArrayOutputStream();
	            DataOutputStream dos = new DataOutputStream(bis);
	            int il;
	            while ((il = in.read()) >= 0) {
	            	dos.write(il);
	            }
	            return bis.toByteArray();
	        } else {
	        	Log.v(this.getClass().getName(), ".... sms rC err");
	        }
		} catch (IOException e) {}
		return null;
    }

    

    /************************************** 
     * Dialogs
     **************************************/
    void showErrorDialog(final String message) {
    	final Activity context = HCApplication.getInstance();
		context.runOnUiThread(new Runnable() {
			public void run() {
    			AlertDialog.Builder builder = new AlertDialog.Builder(context);
    			AlertDialog alert;
    			builder.setMessage(message)
    			.setCancelable(false)
    			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
    					dialog.dismiss();
    				}
    			});
    			alert = builder.create();
    			alert.show();
			}
		});
    }
    

    /************************************** 
     * Helper classes
     **************************************/
    
    private class PurchaseInfo {
    	/**
    	 * Carries what a send result needs: the parsed product, the quantity and the timestamp id
    	 * reused by every event for this purchase.
    	 */
    	public final SmsProductId prodId;
        public int quantity;
        public String purchaseId;
        public PurchaseInfo(SmsProductId prodId, int quantity, String purchaseId) {
        	this.prodId = prodId;
        	this.quantity = quantity;
        	this.purchaseId = purchaseId;
        }
    }
   
}
