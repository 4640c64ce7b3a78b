/*
 * Tests the Amazon Appstore billing path through the shared billing entry points, standing in for
 * the store. Each test starts billing for the Amazon type with two SKUs. It then calls one of the
 * purchasing listener methods on the started instance with a response built through Amazon's
 * builders. Finally it checks the event or SKU-detail record reported back through the base class
 * helpers.
 */
package com.jalrorel.abilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.device.iap.internal.model.ProductBuilder;
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.RequestId;

import org.junit.Test;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

/**
 * Amazon's SDK finds no Appstore here: it answers each request FAILED after its retries. A test
 * plays the store by handing the listener the answers that the Appstore would give.
 */
public class AmazonPurchaseTest extends BillingTestBase {

    private static final int AMAZON = Const.ABILLING_TYPE_AMAZON;

    /**
     * Every test calls this first: it sets the two SKUs as additional params, requires the start
     * call to return true and returns the instance that start produced.
     */
    private AmazonAppstoreBilling start() {
        billing.s4eABillingSetAdditionalParams(AMAZON, "jewel,shield");
        assertTrue(billing.s4eABillingStart(AMAZON, ""));
        return AmazonAppstoreBilling.instance;
    }

    @Test
    public void purchaseSoldByTheStoreIsReportedPurchased() throws Exception {
        AmazonAppstoreBilling store = start();
        // The payment request must be accepted before the simulated store answer arrives.
        assertTrue(billing.s4eABillingAddPayment(AMAZON, "jewel", 1, null));

        store.onPurchaseResponse(new PurchaseResponseBuilder()
                .setRequestId(new RequestId())
                .setRequestStatus(PurchaseResponse.RequestStatus.SUCCESSFUL)
                .setUserData(new UserDataBuilder().setUserId("user").setMarketplace("US").build())
                .setReceipt(new ReceiptBuilder().setReceiptId("receipt-1").setSku("jewel")
                        .setProductType(ProductType.CONSUMABLE).setPurchaseDate(new Date()).build())
                .build());
        // A SUCCESSFUL response with a receipt for jewel must lead to a purchased event for jewel.
        expectEvent(AMAZON, "jewel", Const.ABILLING_PURCHASE_STATE_PURCHASED);
    }

    @Test
    public void entitlementInThePurchaseUpdatesIsReportedPurchased() throws Exception {
        AmazonAppstoreBilling store = start();
        // No payment is requested here. A receipt for an entitled SKU, crown, which is not among
        // the start params, arriving in the purchase updates must still be reported purchased.
        store.onPurchaseUpdatesResponse(new PurchaseUpdatesResponseBuilder()
                .setRequestId(new RequestId())
                .setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL)
                .setUserData(new UserDataBuilder().setUserId("user").setMarketplace("US").build())
                .setReceipts(Collections.singletonList(new ReceiptBuilder().setReceiptId("receipt-2").setSku("crown")
                        .setProductType(ProductType.ENTITLED).setPurchaseDate(new Date()).build()))
                .setHasMore(false)
                .build());
        expectEvent(AMAZON, "crown", Const.ABILLING_PURCHASE_STATE_PURCHASED);
    }

    @Test
    public void productDetailsAreReportedInTheRecordFormat() throws Exception {
        AmazonAppstoreBilling store = start();
        // Only jewel is returned as product data, while shield is listed as unavailable.
        Product jewel = new ProductBuilder().setSku("jewel").setProductType(ProductType.CONSUMABLE)
                .setPrice("$0.99").setTitle("Jewel").setDescription("A shiny jewel").setSmallIconUrl("")
                .build();
        store.onProductDataResponse(new ProductDataResponseBuilder()
                .setRequestId(new RequestId())
                .setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL)
                .setProductData(Collections.singletonMap("jewel", jewel))
                .setUnavailableSkus(new HashSet<String>(Collections.singleton("shield")))
                .build());
        // The expected record begins with the billing type and a colon. It joins sku, price, title
        // and description with the field delimiter and ends with the record delimiter; the
        // unavailable shield adds nothing.
        assertEquals(AMAZON + ":jewel__FDLM2014__$0.99__FDLM2014__Jewel__FDLM2014__A shiny jewel__RECDLM2014__",
                awaitSkuDetails());
    }

    @Test
    public void purchaseTheStoreFailsIsReportedFailed() throws Exception {
        AmazonAppstoreBilling store = start();
        // Only this one payment is pending, so the first request id taken below is its own.
        assertTrue(billing.s4eABillingAddPayment(AMAZON, "shield", 1, null));

        // a failed answer has no receipt: only its request id tells the purchase
        RequestId request = store.purchaseRequests.keys().nextElement();
        store.onPurchaseResponse(new PurchaseResponseBuilder()
                .setRequestId(request)
                .setRequestStatus(PurchaseResponse.RequestStatus.FAILED)
                .build());
        // The FAILED answer carries only the request id, yet it must be traced back to shield and
        // reported failed.
        expectEvent(AMAZON, "shield", Const.ABILLING_PURCHASE_STATE_FAILED);
    }
}
