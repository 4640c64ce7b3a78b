package com.jalrorel.abilling;

/**
 * Where a purchase manager reports its events; s4eAndroidBilling hands them to the engine.
 */
interface IPurchaseEventListener {

    void handlePurchaseEvent(int eventType, String productId, int qty, int purchaseRes, Object tag, String error);

    void handleSkuDetails(int res, String json);
}
