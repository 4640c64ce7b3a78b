package com.jalrorel.abilling;

import org.onepf.oms.OpenIabHelper;

/**
 * Google Play purchases: the OpenIAB manager held to Google Play's store.
 */
public class GooglePlayPurchaseManager extends OpeniabPurchaseManager {

    public GooglePlayPurchaseManager() {
        super(Const.ABILLING_TYPE_GOOGLEPLAY, OpenIabHelper.NAME_GOOGLE);
    }
}
