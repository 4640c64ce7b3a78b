/*
 * Connects native code to a fixed set of purchase managers chosen by an integer index: the native
 * side sets per-index parameters, starts and stops managers and drives purchases, and managers
 * started here report back through this object, which forwards to the two native callbacks. Three
 * parallel arrays share that index, so entries must stay aligned when one is added.
 * s4eABillingSetAdditionalParams must come before s4eABillingStart for its value to reach that
 * manager.
 */
package com.jalrorel.abilling;

import android.util.Log;

class s4eAndroidBilling implements IPurchaseEventListener {

    /**
     * Index 0 is empty, so calls for it return false or do nothing; index 1 is the SMS manager.
     * start, stop, addPayment and finishTransaction index this array directly, so an index outside
     * 0 to 9 throws to the caller.
     */
    private IPurchaseManager purchasers[] = {
        null,
        new SmsPurchaseManager(),
        new SamsungPurchaseManager(),
        new AmazonPurchaseManager(),
        new GooglePlayPurchaseManager(),
        new NokiaPurchaseManager(),
        new OpeniabPurchaseManager(),
        new BazaarPurchaseManager(),
        new FortumoPurchaseManager(),
        new SFRJeuxPurchaseManager(),
        // ...add new purchasers here
    };
    /**
     * All null until set; each entry is read only when its manager is started.
     */
    private String additionalParams[] = {
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        // ...add new purchasers here
    };
    /**
     * Answers s4eABillingSkuDetailsAvailable per index; for example index 1, the SMS manager,
     * reports false.
     */
    private boolean skuDetailsAvailable[] = {
        false,
        false,
        false,
        true,
        true,
        false,
        true,
        true,
        true,
        true,
        // ...add new purchasers here
   };
    

	/**********************************
     * Interface for native methods
     **********************************/
    
    public native void s4eABillingHandleSkuDetails(int res, String json);
    
    public native void s4eABillingHandlePurchaseEvent(int eventType, String productId, int qty,
    		int purchaseRes, Object tag, String error);

    public void s4eABillingSetAdditionalParams(int purchaser, String additionalParams) {
    	System.out.println("[s4eAndroidBilling] -> s4eABillingSetAdditionalParams("+purchaser+", "+additionalParams+")");
    	try {
    		// An out-of-range index is caught and printed, so the value is dropped.
    		this.additionalParams[purchaser] = additionalParams;
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    public boolean s4eABillingSkuDetailsAvailable(int purchaser) {
        Log.e("yyt", " _____________________ GooglePlayPurchaseManager　hhhhhhhhhhhhhhhhhh");
    	boolean res = false;
    	try {
    		res = skuDetailsAvailable[purchaser];
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return res;
    }
    
    public boolean s4eABillingStart(int purchaser, String purchasersParams) {
    	Log.v(this.getClass().getName(), "s4eABillingStart (" + purchaser + ", " + purchasersParams + ")");

    	boolean res = false;
    	if (purchasers[purchaser] == null) { return false; }
    	String ap = null;
        try {
        	ap = additionalParams[purchaser];
        } catch (Exception e) {}
    	// Passing this as listener routes every event of the started manager through
    	// handlePurchaseEvent to native code.
    	res = purchasers[purchaser].start(this, purchasersParams, ap);
		return res;
    }
    
    public void s4eABillingStop(int purchaser) {
    	if (purchasers[purchaser] == null) { return; }
    	purchasers[purchaser].stop();
    }
    
    public boolean s4eABillingAddPayment(int purchaser, String productId, int quantity, String orderId) {
        Log.e("yyt", " _____________________ GooglePlayPurchaseManager　eeeeeeeeeeee");
		if (purchasers[purchaser] == null) { return false; }
		return purchasers[purchaser].addPurchase(productId, quantity, orderId);
    }

    public void s4eABillingFinishTransaction(int purchaser, Object tag) {
        Log.e("yyt", " _____________________ GooglePlayPurchaseManager　gggggggggggg");
		if (purchasers[purchaser] == null) { return; }
		purchasers[purchaser].finishTransaction(tag);
    }
    

    /***********************************************
     * Implementation of IPurchaseEventListener
     ***********************************************/
    
	@Override
	public void handlePurchaseEvent(int eventType, String productId, int qty,
			int purchaseRes, Object tag, String error) {
        	
		System.out.println("s4eAB hPE("+eventType+", <productId>, "+qty+", "+purchaseRes+", "+tag+", "+error+")");
		// A null id becomes an empty string before crossing to native code, so the native side
		// never gets null here.
		if (productId == null) { productId = ""; }

		Log.e("yyt", " _____________________ GooglePlayPurchaseManager　jjjjjjjjjjjjjj");

		s4eABillingHandlePurchaseEvent(eventType, productId, qty, purchaseRes, tag, error);
	}

	@Override
	public void handleSkuDetails(int res, String json) {
        Log.e("yyt", " _____________________ GooglePlayPurchaseManager　kkkkkkkkkkkkkkk");
		System.out.println("s4eAB hSD("+res+", "+json+")");
		// Same rule for the JSON text: null is sent as an empty string.
		if (json == null) { json = ""; }
		s4eABillingHandleSkuDetails(res, json);
	}
	
}
