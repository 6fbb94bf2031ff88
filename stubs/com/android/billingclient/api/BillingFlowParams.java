/*
 * Stand-in for Google Play Billing (com.android.billingclient), which Maven Central does not
 * serve. Only the members the app calls. It answers unpaid: no purchase through it succeeds, and
 * only a test's own call to BillingClient.setPaidForTest makes it report the product as owned.
 */
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * The list is dropped, so built params name no product, while the library's carry the
         * products that launchBillingFlow buys.
         */
        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }

    public static class ProductDetailsParams {

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            public Builder setProductDetails(ProductDetails productDetails) {
                return this;
            }

            public ProductDetailsParams build() {
                return new ProductDetailsParams();
            }
        }
    }
}
