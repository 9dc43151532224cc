// Stand-in for Google Play Billing (com.android.billingclient), which no registry here serves.
// It has no store behind it: it connects, owns nothing and answers unpaid.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** A product as the store describes it in JSON. */
public class SkuDetails {
    private final JSONObject json;

    public SkuDetails(String originalJson) throws JSONException {
        json = new JSONObject(originalJson);
    }

    public String getSku() { return json.optString("productId"); }

    public String getPrice() { return json.optString("price"); }
}
