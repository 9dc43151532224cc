package nine.material.vending;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nine.controller.R;

/**
 * Handles all the interactions with Play Store (via Billing library), maintains connection to
 * it through BillingClient and caches temporary states/data if needed
 */
public class BillingManager implements PurchasesUpdatedListener {

    public interface BillingUpdatesListener {
        void onPurchasesUpdated(boolean isPurchaseFlow, List<Purchase> purchases);
        void onPurchaseCanceled();
        void onBillingClientSetupFinished(boolean primaryConfig);
        void onConsumeFinished(String token, int result);
    }

    private static final String TAG = "BillingManager";

    /** The Context required to get access to the Android Play Billing library */
    private final Context mContext;

    /** A reference to BillingClient **/
    private BillingClient mBillingClient;

    /**
     * A list to Store BillingClient data in memory.
     * Contains both INAPP and subscription purchase history.
     */
    private final List<Purchase> mPurchases = new ArrayList<>();

    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;

   /**
    * Listener to the updates that happen when purchases list was updated or consumption of the
    * item was finished
    */
    private BillingUpdatesListener mBillingUpdatesListener;

    /**
     * True from launchBillingFlow until the next onPurchasesUpdated, which tells the listener
     * whether the update followed a user purchase.
     */
    private boolean mIsPurchaseFlow;

    private boolean mIsServiceConnected;

    /**
     * Purchase tokens we're requested to consume. Contains both INAPP and subscription purchase
     * history.
     */
    private Set<String> mTokensToBeConsumed;

    /* BASE_64_ENCODED_PUBLIC_KEY should be YOUR APPLICATION'S PUBLIC KEY
     * (that you got from the Google Play developer console). This is not your
     * developer public key, it's the *app-specific* public key.
     *
     * Instead of just storing the entire literal string here embedded in the
     * program,  construct the key at runtime from pieces or
     * use bit manipulation (for example, XOR with some other string) to hide
     * the actual key.  The key itself is not secret information, but we don't
     * want to make it easy for an attacker to replace the public key with one
     * of their own and then fake messages from the server.
     */
    private static final String BASE_64_ENCODED_PUBLIC_KEY = "CONSTRUCT_YOUR_KEY_AND_PLACE_IT_HERE";

    // Default value of mBillingClientResponseCode until BillingManager was not yeat initialized
    private static final int BILLING_MANAGER_NOT_INITIALIZED  = -1;


    public interface ServiceConnectedListener {
        void onServiceConnected(int resultCode);
    }

    BillingManager(Context context) {
        mContext = context;
    }

    /**
     * Start a connection to Google Play Billing
     */
    public void create(BillingUpdatesListener billingUpdatesListener) {
        Log.d(TAG, "Creating Billing client.");
        mBillingUpdatesListener = billingUpdatesListener;
        // Registering this object as listener routes purchase results to onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(mContext).setListener(this).build();

        Log.d(TAG, "Starting setup.");
        // On success the listener hears setup finished before the inventory query begins.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                // Notifying the listener that billing client is ready
                mBillingUpdatesListener.onBillingClientSetupFinished(true);
                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");
                queryPurchases();
            }
        });
    }

    /**
     * Handle a callback that purchases were updated from the Billing library
     */
    @Override
    public void onPurchasesUpdated(int resultCode, List<Purchase> purchases) {
        if (resultCode == BillingClient.BillingResponse.OK) {
            // mPurchases holds only the verified purchases from the latest OK callback. The
            // listener gets this same list object, which the next update clears.
            mPurchases.clear();
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
            mBillingUpdatesListener.onPurchasesUpdated(mIsPurchaseFlow, mPurchases);
        } else if (resultCode == BillingClient.BillingResponse.USER_CANCELED) {
            mBillingUpdatesListener.onPurchaseCanceled();
            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        } else {
            // Codes other than OK and USER_CANCELED are also reported to the listener as a cancel.
            mBillingUpdatesListener.onPurchaseCanceled();
            Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + resultCode);
        }
        // Cleared after every result so that later inventory updates are not reported as coming
        // from a purchase flow.
        mIsPurchaseFlow = false;
    }

    public void initiatePurchaseFlow(final String skuId, final @BillingClient.SkuType String billingType) {
        initiatePurchaseFlow(skuId, null, billingType);
    }

    /**
     * Start a purchase flow
     */
    public void initiatePurchaseFlow(final String skuId, final String oldSku, final @BillingClient.SkuType String billingType) {
        Runnable purchaseFlowRequest = new Runnable() {
            @Override
            public void run() {
                // With a non-Activity context the flow is never launched and mIsPurchaseFlow stays
                // false.
                if (!(mContext instanceof Activity)) {
                    // must be in activity for callback
                    return;
                }
                Log.d(TAG, "Launching in-app purchase flow. Replace old SKU? " + (oldSku != null));
                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setSku(skuId).setType(billingType);
                if (oldSku != null) {
                    // Replacing an old SKU switches at once, without proration.
                    builder.setOldSku(oldSku).setReplaceSkusProrationMode(BillingClient.ProrationMode.IMMEDIATE_WITHOUT_PRORATION);
                }
                mBillingClient.launchBillingFlow((Activity)mContext, builder.build());
                mIsPurchaseFlow = true;
            }
        };

        executeServiceRequest(purchaseFlowRequest);
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Clean resources
     */
    public void destroy() {
        boolean ready = false;
        if (mBillingClient != null) {
            ready = mBillingClient.isReady();
            if (ready) {
                mBillingClient.endConnection();
            }
            // After this, every request made through executeServiceRequest is reported as a cancel
            // instead of running.
            mBillingClient = null;
        }
        Log.d(TAG, "Destroying the manager. isReady:" + ready);
    }


    public void querySkuDetailsAsync(final @BillingClient.SkuType String itemType, final List<String> skuList, final SkuDetailsResponseListener listener) {
        // Creating a runnable from the request to use it inside our connection retry policy below
        Runnable querySkuDetailsRequest = new Runnable() {
            @Override
            public void run() {
                // Query the purchase async
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(itemType);
                mBillingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                                listener.onSkuDetailsResponse(responseCode, skuDetailsList);
                            }
                        });
            }
        };

        executeServiceRequest(querySkuDetailsRequest);
    }

    public void consumeAsync(final String token) {
        // If we've already scheduled to consume this token - no action is needed
        if (mTokensToBeConsumed == null) {
            mTokensToBeConsumed = new HashSet<>();
        } else if (mTokensToBeConsumed.contains(token)) {
            Log.i(TAG, "Token was already scheduled to be consumed - skipping...");
            return;
        }
        mTokensToBeConsumed.add(token);

        // Generating Consume Response listener
        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(int resultCode, String purchaseToken) {
                mBillingUpdatesListener.onConsumeFinished(purchaseToken, resultCode);
            }
        };

        // Creating a runnable from the request to use it inside our connection retry policy below
        Runnable consumeRequest = new Runnable() {
            @Override
            public void run() {
                // Consume the purchase async
                mBillingClient.consumeAsync(token, onConsumeListener);
            }
        };

        executeServiceRequest(consumeRequest);
    }

    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;

    }

    /**
     * Handles the purchase
     * @param purchase Purchase to be handled
     */
    private void handlePurchase(Purchase purchase) {
        // A purchase that fails the signature check, including one that throws IOException, never
        // reaches mPurchases or the listener.
        if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            Log.i(TAG, "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
            return;
        }
        Log.d(TAG, "Got a verified purchase: " + purchase);

        mPurchases.add(purchase);
    }

    private void onQueryPurchasesFinished(Purchase.PurchasesResult result) {
        // Have we been disposed of in the meantime? If so, or bad result code, then quit
        if (mBillingClient == null || result.getResponseCode() != BillingClient.BillingResponse.OK || result.getPurchasesList() == null) {
            Log.w(TAG, "Billing client was null or result code (" + result.getResponseCode() + ") was bad - quitting");
            mBillingUpdatesListener.onPurchaseCanceled();
            return;
        }

        Log.d(TAG, "Query inventory was successful.");

        onPurchasesUpdated(result.getResponseCode(), result.getPurchasesList());

    }

    /**
     * Checks if subscriptions are supported for current client
     * <p>Note: This method does not automatically retry for RESULT_SERVICE_DISCONNECTED.
     * </p>
     */
    public boolean areSubscriptionsSupported() {
        if (mBillingClient == null) {
            return false;
        }
        int responseCode = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (responseCode != BillingClient.BillingResponse.OK) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == BillingClient.BillingResponse.OK;
    }

    public boolean areSubscriptionsUpdateSupported() {
        if (mBillingClient == null) {
            return false;
        }
        int responseCode = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE);
        if (responseCode != BillingClient.BillingResponse.OK) {
            Log.w(TAG, "areSubscriptionsUpdateSupported() got an error response: " + responseCode);
        }
        return responseCode == BillingClient.BillingResponse.OK;
    }

    /**
     * Query purchases across various use cases and deliver the result in a formalized way through
     * a listener
     */
    void queryPurchases() {
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                // This queryPurchases call returns its result directly; the elapsed time is only
                // logged.
                Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                Log.i(TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - time)
                        + "ms");
                // If there are subscriptions supported, we add subscription rows as well
                if (areSubscriptionsSupported()) {
                    Purchase.PurchasesResult subscriptionResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    List<Purchase> result = subscriptionResult.getPurchasesList();
                    Log.i(TAG, "Querying purchases and subscriptions elapsed time: "
                            + (System.currentTimeMillis() - time) + "ms");
                    Log.i(TAG, "Querying subscriptions result code: "
                            + subscriptionResult.getResponseCode()
                            + " res: " + (result != null ? result.size() : "null"));

                    if (subscriptionResult.getResponseCode() == BillingClient.BillingResponse.OK) {
                        if (purchasesResult.getPurchasesList() != null && result != null) {
                            // Subscriptions are appended to the INAPP list so one callback carries
                            // both. If either list is null, only the INAPP result goes on.
                            purchasesResult.getPurchasesList().addAll(result);
                        } else {
                            Log.e(TAG, "Got an error response getPurchasesList return null");
                        }
                    } else {
                        Log.e(TAG, "Got an error response trying to query subscription purchases");
                    }
                } else if (purchasesResult.getResponseCode() == BillingClient.BillingResponse.OK) {
                    Log.i(TAG, "Skipped subscription purchases query since they are not supported");
                } else {
                    Log.w(TAG, "queryPurchases() got an error response code: "
                            + purchasesResult.getResponseCode());
                }
                onQueryPurchasesFinished(purchasesResult);
            }
        };

        executeServiceRequest(queryToExecute);
    }

    void queryPurchasesAsyc() {
        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList) {
                        // History results replace mPurchases through the same path as live
                        // updates.
                        onPurchasesUpdated(responseCode, purchasesList);
                    }
                });
            }
        };

        executeServiceRequest(queryToExecute);
    }


    private void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int resultCode) {
                Log.d(TAG, "Setup finished. Response code: " + resultCode);

                // The code is stored before branching, so getBillingClientResponseCode also
                // reports failed attempts. It stays at -1 until the first setup result arrives.
                mBillingClientResponseCode = resultCode;
                if (resultCode == BillingClient.BillingResponse.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                } else {
                    // A failed setup drops the pending request; it is not retried.
                    mBillingUpdatesListener.onBillingClientSetupFinished(false);
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect only clears the flag; reconnecting waits for the next request.
                mIsServiceConnected = false;
            }
        });
    }

    /**
     * Requests run at once on the caller's thread only while connected. Otherwise there is one
     * connection attempt, and the request runs only if that setup succeeds. With no client left
     * after destroy, the request is dropped and reported as a cancel.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mBillingClient == null) {
            mBillingUpdatesListener.onPurchaseCanceled();
        } else if (mIsServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time
            startServiceConnection(runnable);
        }
    }

    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     * <p>Note: It's strongly recommended to perform such check on your backend since hackers can
     * replace this method with "constant true" if they decompile/rebuild your app.
     * </p>
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        try {
            // The public key is read from the string resource base64_key.
            return Security.verifyPurchase(getContext().getString(R.string.base64_key), signedData, signature);
        } catch (IOException e) {
            Log.e(TAG, "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

}
