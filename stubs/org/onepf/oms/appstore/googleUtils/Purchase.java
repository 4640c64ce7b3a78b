/*
 * Stand-in for OpenIAB (org.onepf.oms), the open in-app billing library, which no registry serves.
 */
package org.onepf.oms.appstore.googleUtils;

/** An item the user bought and has not consumed. */
public class Purchase {
    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    @Override
    public String toString() {
        return "Purchase(" + sku + ")";
    }
}
