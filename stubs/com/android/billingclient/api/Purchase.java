// Stand-in for Google Play Billing (com.android.billingclient), which no registry here serves.
// It has no store behind it: it connects, owns nothing and answers unpaid.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/** A purchase as the store signs it: the JSON data and its signature. */
public class Purchase {
    private final String originalJson, signature;
    private final JSONObject json;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        json = new JSONObject(originalJson);
    }

    public String getOriginalJson() { return originalJson; }

    public String getSignature() { return signature; }

    public String getSku() { return json.optString("productId"); }

    public String getOrderId() { return json.optString("orderId"); }

    public long getPurchaseTime() { return json.optLong("purchaseTime"); }

    public boolean isAutoRenewing() { return json.optBoolean("autoRenewing"); }

    public String getPurchaseToken() { return json.optString("purchaseToken"); }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchases;

        PurchasesResult(int responseCode, List<Purchase> purchases) {
            this.responseCode = responseCode;
            this.purchases = purchases;
        }

        public int getResponseCode() { return responseCode; }

        public List<Purchase> getPurchasesList() { return purchases; }
    }
}
