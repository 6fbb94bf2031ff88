/*
 * Stand-in for Google Play Billing (com.android.billingclient), which Maven Central does not
 * serve. Only the members the app calls. It answers unpaid: no purchase through it succeeds, and
 * only a test's own call to BillingClient.setPaidForTest makes it report the product as owned.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
