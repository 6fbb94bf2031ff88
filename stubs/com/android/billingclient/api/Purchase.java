/*
 * Stand-in for Google Play Billing (com.android.billingclient), which Maven Central does not
 * serve. Only the members the app calls. It answers unpaid: no purchase through it succeeds, and
 * only a test's own call to BillingClient.setPaidForTest makes it report the product as owned.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/** A bought product as the stand-in store reports it: purchased and already acknowledged. */
public class Purchase {

    public interface PurchaseState {
        int PURCHASED = 1;
    }

    private final String productId;

    Purchase(String productId) {
        this.productId = productId;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return true;
    }

    public String getPurchaseToken() {
        // The token is the product id here; Google Play's Purchase returns a separate token it
        // issued.
        return productId;
    }
}
