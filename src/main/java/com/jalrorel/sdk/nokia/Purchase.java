package com.jalrorel.sdk.nokia;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The purchase data that the store gives in JSON: the product and the token that consumes it.
 */
public class Purchase {

    private final String productId;
    private final String token;

    public Purchase(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        productId = o.optString("productId", null);
        token = o.optString("purchaseToken", null);
    }

    public String getProductId() {
        return productId;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "Purchase(" + productId + ", " + token + ")";
    }
}
