/*
 * Stand-in for OpenIAB (org.onepf.oms), the open in-app billing library, which no registry serves.
 */
package org.onepf.oms.appstore.googleUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/** What a query found: the details of the products asked for and the owned purchases. */
public class Inventory {
    private final Hashtable<String, SkuDetails> details = new Hashtable<String, SkuDetails>();
    private final List<Purchase> purchases = new ArrayList<Purchase>();

    public Inventory(List<SkuDetails> details, List<Purchase> purchases) {
        for (SkuDetails d : details) {
            this.details.put(d.getSku(), d);
        }
        this.purchases.addAll(purchases);
    }

    /** The product's details, or null when the query has none. */
    public SkuDetails getSkuDetails(String sku) {
        return details.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(purchases);
    }
}
