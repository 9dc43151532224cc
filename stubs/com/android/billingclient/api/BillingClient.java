// Stand-in for Google Play Billing (com.android.billingclient), which no registry here serves.
// It has no store behind it: it connects, owns nothing and answers unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class BillingClient {

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface BillingResponse {
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
        String SUBSCRIPTIONS_UPDATE = "subscriptionsUpdate";
    }

    public @interface ProrationMode {
        int IMMEDIATE_WITHOUT_PRORATION = 3;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * This stub reports setup at once, on the caller's thread, and never calls
     * onBillingServiceDisconnected. The library instead binds the Play service and reports later.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(BillingResponse.OK);
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public int isFeatureSupported(String feature) {
        return BillingResponse.FEATURE_NOT_SUPPORTED;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<Purchase>());
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener historyListener) {
        historyListener.onPurchaseHistoryResponse(BillingResponse.OK, new ArrayList<Purchase>());
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        detailsListener.onSkuDetailsResponse(BillingResponse.OK, new ArrayList<SkuDetails>());
    }

    /** No item is for sale, so the flow ends at once, later on the main thread, without a purchase. */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(BillingResponse.ITEM_UNAVAILABLE, null);
            }
        });
        return BillingResponse.ITEM_UNAVAILABLE;
    }

    public void consumeAsync(String purchaseToken, ConsumeResponseListener consumeListener) {
        // Answers ITEM_NOT_OWNED for any token, where the library would consume an owned purchase.
        consumeListener.onConsumeResponse(BillingResponse.ITEM_NOT_OWNED, purchaseToken);
    }
}
