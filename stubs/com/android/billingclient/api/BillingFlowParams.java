// Stand-in for Google Play Billing (com.android.billingclient), which no registry here serves.
// It has no store behind it: it connects, owns nothing and answers unpaid.
package com.android.billingclient.api;

public class BillingFlowParams {
    String sku, type, oldSku;
    int prorationMode;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSku(String sku) { params.sku = sku; return this; }

        public Builder setType(String type) { params.type = type; return this; }

        public Builder setOldSku(String oldSku) { params.oldSku = oldSku; return this; }

        public Builder setReplaceSkusProrationMode(int mode) { params.prorationMode = mode; return this; }

        public BillingFlowParams build() { return params; }
    }
}
