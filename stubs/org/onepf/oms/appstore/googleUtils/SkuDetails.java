/*
 * Stand-in for OpenIAB (org.onepf.oms), the open in-app billing library, which no registry serves.
 */
package org.onepf.oms.appstore.googleUtils;

/** A product as the store describes it. */
public class SkuDetails {
    private final String sku;
    private final String price;
    private final String title;
    private final String description;

    public SkuDetails(String sku, String price, String title, String description) {
        this.sku = sku;
        this.price = price;
        this.title = title;
        this.description = description;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
