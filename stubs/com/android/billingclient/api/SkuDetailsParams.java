// Stand-in for Google Play Billing Library v4 (com.android.billingclient.api.SkuDetailsParams).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class SkuDetailsParams {
    private final String skuType;
    private final List<String> skus;

    private SkuDetailsParams(String skuType, List<String> skus) {
        this.skuType = skuType;
        this.skus = skus;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String skuType;
        private List<String> skus = new ArrayList<>();

        private Builder() {
        }

        public Builder setType(String skuType) {
            this.skuType = skuType;
            return this;
        }

        public Builder setSkusList(List<String> skus) {
            this.skus = new ArrayList<>(skus);
            return this;
        }

        /**
         * Builds with no SKU type here, where the real builder throws.
         */
        public SkuDetailsParams build() {
            return new SkuDetailsParams(skuType, skus);
        }
    }
}
