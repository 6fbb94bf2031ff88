/*
 * Stand-in for Google Play Billing (com.android.billingclient), which Maven Central does not
 * serve. Only the members the app calls. It answers unpaid: no purchase through it succeeds, and
 * only a test's own call to BillingClient.setPaidForTest makes it report the product as owned.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public interface BillingResponseCode {
        int OK = 0;
        int BILLING_UNAVAILABLE = 3;
    }

    public interface ProductType {
        String INAPP = "inapp";
    }

    /** The product the stand-in store reports as owned once a test has set it paid. */
    private static final String OWNED_PRODUCT_ID = "remove_ads";

    private static boolean paid = false;

    private boolean ready = false;

    private BillingClient() {
    }

    /** For tests only: makes every client report the product as bought (true) or not (false). */
    public static void setPaidForTest(boolean isPaid) {
        paid = isPaid;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        public Builder setListener(PurchasesUpdatedListener listener) {
            // No purchase succeeds through the stand-in, so there are no updates to deliver.
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Reports OK at once on the caller's thread, while the library connects to the Play service
     * and calls back later.
     */
    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> purchases = new ArrayList<>();
        if (paid) {
            purchases.add(new Purchase(OWNED_PRODUCT_ID));
        }
        listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases);
    }

    /** There is no store here, so no product can be bought. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE),
                new ArrayList<>());
    }

    /**
     * Always BILLING_UNAVAILABLE with no screen shown, while the library opens Play's purchase
     * flow.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE);
    }

    /**
     * Answers OK without reading the params, while the library sends the acknowledgement to Play.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
    }
}
