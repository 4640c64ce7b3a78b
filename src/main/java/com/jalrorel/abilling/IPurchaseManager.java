package com.jalrorel.abilling;

/**
 * A store's purchase manager, as s4eAndroidBilling drives it: one per purchaser id.
 */
interface IPurchaseManager {

    boolean start(IPurchaseEventListener listener, String key, String additionalParams);

    void stop();

    boolean isStarted();

    boolean addPurchase(String productId, int quantity, String additionalParams);

    void finishTransaction(Object tag);
}
