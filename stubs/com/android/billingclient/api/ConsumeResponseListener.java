// Stand-in for Google Play Billing (com.android.billingclient), which no registry here serves.
// It has no store behind it: it connects, owns nothing and answers unpaid.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(int resultCode, String purchaseToken);
}
