/*
 * Wraps a BillingClient for one in-app product and keeps one process-wide flag saying whether that
 * product is owned. Every billing call goes through whenConnected, which connects on demand. Both
 * the purchase query in checkPurchases and the updates in onPurchasesUpdated pass each Purchase
 * through handlePurchase, which also acknowledges it, and then update the flag through
 * setAdsRemoved. The instance's own listener hears only changes to the flag, while the last
 * purchase callback hears both purchase outcomes and later status checks.
 */
package com.pelromex.ftpclient.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Collections;
import java.util.List;

/**
 * The one-time "remove ads" purchase through Play Billing. Whether ads are removed comes only from
 * the billing service's answers and is kept in memory for the whole process, so a purchase made
 * through one instance (settings) is seen by the others (MainActivity) on their next read.
 */
public class PurchaseManager implements PurchasesUpdatedListener {

    private static final String TAG = "PurchaseManager";
    private static final String REMOVE_ADS_PRODUCT_ID = "remove_ads";

    public interface PurchaseStatusListener {
        void onPurchaseStatusChanged(boolean adsRemoved);
    }

    public interface PurchaseCallback {
        void onPurchaseComplete(boolean success);

        void onPurchaseStatusChecked(boolean adsRemoved);
    }

    /**
     * Static and volatile, so every instance and thread reads the latest value; it stays false
     * until a query answers.
     */
    private static volatile boolean adsRemoved = false;

    private final BillingClient billingClient;
    private PurchaseStatusListener statusListener;
    /**
     * The callback of the last purchase flow. It also hears the result of every later check.
     */
    private PurchaseCallback purchaseCallback;

    public PurchaseManager(Context context) {
        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // The status is queried at once, so areAdsRemoved can still return false until that answer
        // arrives.
        checkPurchases();
    }

    /**
     * One listener per instance; null removes it.
     */
    public void setPurchaseStatusListener(PurchaseStatusListener listener) {
        statusListener = listener;
    }

    public boolean areAdsRemoved() {
        return adsRemoved;
    }

    /**
     * Asks the billing service which products are owned. A failed query keeps the known status.
     */
    public void checkPurchases() {
        whenConnected(() -> billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (result, purchases) -> {
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        boolean owned = false;
                        // ORs over all purchases, so one owned remove-ads purchase is enough; |=
                        // does not short-circuit, so every purchase still reaches handlePurchase
                        // and gets acknowledged.
                        for (Purchase purchase : purchases) {
                            owned |= handlePurchase(purchase);
                        }
                        // A successful query decides the flag, so a missing purchase also turns it
                        // back to false.
                        setAdsRemoved(owned);
                    } else {
                        Log.w(TAG, "Purchase query failed: " + result.getResponseCode());
                    }
                    if (purchaseCallback != null) {
                        // Called after every check, failed ones included, with the status as
                        // currently known.
                        purchaseCallback.onPurchaseStatusChecked(adsRemoved);
                    }
                }), () -> {
                    // Without a connection the known status stays.
                });
    }

    /**
     * Looks up the product and opens the store's purchase screen. The outcome reaches the
     * callback's onPurchaseComplete, through onPurchasesUpdated when the screen was shown.
     */
    public void launchPurchaseFlow(Activity activity, PurchaseCallback callback) {
        // Stored before anything can fail, so even after a failed lookup later checks report to
        // this callback.
        purchaseCallback = callback;
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(REMOVE_ADS_PRODUCT_ID)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()))
                .build();
        whenConnected(() -> billingClient.queryProductDetailsAsync(params, (result, productDetailsList) -> {
            // An empty list means the store returned no product for the id.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || productDetailsList.isEmpty()) {
                Log.w(TAG, "Product not available: " + result.getResponseCode());
                callback.onPurchaseComplete(false);
                return;
            }
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetailsList.get(0))
                                    .build()))
                    .build();
            BillingResult launchResult = billingClient.launchBillingFlow(activity, flowParams);
            // When the launch succeeds nothing is reported here; the outcome arrives in
            // onPurchasesUpdated.
            if (launchResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.w(TAG, "Purchase flow not started: " + launchResult.getResponseCode());
                callback.onPurchaseComplete(false);
            }
        }), () -> callback.onPurchaseComplete(false));
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        boolean owned = false;
        // A cancelled or failed purchase, or a null list, leaves owned false.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                owned |= handlePurchase(purchase);
            }
        }
        // Only ever sets the flag to true; a purchase update never clears it.
        if (owned) {
            setAdsRemoved(true);
        }
        // Reports false for a cancellation and for an error alike.
        if (purchaseCallback != null) {
            purchaseCallback.onPurchaseComplete(owned);
        }
    }

    /**
     * True for a completed purchase of the remove-ads product. Play refunds a purchase that is not
     * acknowledged within three days, so an unacknowledged one is acknowledged here.
     */
    private boolean handlePurchase(Purchase purchase) {
        if (!purchase.getProducts().contains(REMOVE_ADS_PRODUCT_ID)
                || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return false;
        }
        if (!purchase.isAcknowledged()) {
            billingClient.acknowledgePurchase(
                    AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                    result -> Log.d(TAG, "Purchase acknowledged: " + result.getResponseCode()));
        }
        return true;
    }

    private void setAdsRemoved(boolean removed) {
        // The listener hears only real changes: setting true twice in a row notifies once.
        boolean changed = adsRemoved != removed;
        adsRemoved = removed;
        if (changed && statusListener != null) {
            statusListener.onPurchaseStatusChanged(removed);
        }
    }

    /**
     * Runs the action once the billing service is connected, connecting first when needed.
     */
    private void whenConnected(Runnable action, Runnable onUnavailable) {
        // When the client is ready, the action runs at once on the calling thread.
        if (billingClient.isReady()) {
            action.run();
            return;
        }
        // If setup fails, onUnavailable runs instead, which does nothing for a check and reports
        // failure for a purchase.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    action.run();
                } else {
                    Log.w(TAG, "Billing setup failed: " + billingResult.getResponseCode());
                    onUnavailable.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The next call connects again.
            }
        });
    }
}
