/*
 * Stand-in for Samsung's IAP helper library (com.sec.android.iap.lib), which no registry serves.
 */
package com.sec.android.iap.lib.vo;

/** An item the user bought. */
public class PurchaseVo {
    private final String itemId;
    private final boolean consumable;

    public PurchaseVo(String itemId, boolean consumable) {
        this.itemId = itemId;
        this.consumable = consumable;
    }

    public String getItemId() {
        return itemId;
    }

    public boolean isConsumable() {
        return consumable;
    }

    public String dump() {
        return "ItemId: " + itemId + "\nConsumable: " + consumable;
    }
}
