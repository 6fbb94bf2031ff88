/*
 * Stand-in for Google Play Billing (com.android.billingclient), which Maven Central does not
 * serve. Only the members the app calls. It answers unpaid: no purchase through it succeeds, and
 * only a test's own call to BillingClient.setPaidForTest makes it report the product as owned.
 */
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsParams {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * The list is ignored and not kept; the real builder stores it for the product details
         * query.
         */
        public Builder setProductList(List<Product> productList) {
            return this;
        }

        public QueryProductDetailsParams build() {
            return new QueryProductDetailsParams();
        }
    }

    public static class Product {

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            public Builder setProductId(String productId) {
                return this;
            }

            public Builder setProductType(String productType) {
                return this;
            }

            public Product build() {
                return new Product();
            }
        }
    }
}
