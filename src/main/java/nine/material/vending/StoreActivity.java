/*
 * Runs an in-app store screen that sells a one-time premium item and, once premium is owned, a
 * repeatable donation, and it keeps a premium flag in shared preferences for the rest of the app.
 * onCreate builds the views and starts a BillingManager with this activity as its listener.
 * onPurchasesUpdated records the flag, consumes donations and calls updateView. updateView asks
 * for SKU details, so that onSkuDetailsResponse can put the price on the button. The static
 * helpers let other code read the stored flag, or refresh it at most once a day, without opening
 * this screen.
 */
package nine.material.vending;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nine.controller.R;
import nine.material.Device;
import nine.material.Utils;

public class StoreActivity extends AppCompatActivity implements BillingManager.BillingUpdatesListener, SkuDetailsResponseListener {

    /**
     * activePremium is only ever set to true, by a premium purchase seen in onPurchasesUpdated.
     * error is set by showError and makes the price button call Device.PlayServiceError instead of
     * starting a purchase.
     */
    private BillingManager mBillManager;
    private boolean activePremium, error;

    /**
     * Product ids sent to the billing manager. SKU_PREMIUM is package-visible and is also matched
     * by substring in QueryPremiumPurchases.
     */
    static final String SKU_PREMIUM = "premium";
    private static final String SKU_DONATE = "donate";

    private Button btnPrice;
    private TextView txtItem;
    private SharedPreferences mPref;
    private String purchasesLog;

    /**
     * KEY_LVL_TIME holds the wall-clock millis of the last purchase check. KEY_LVL_STORE holds the
     * stored level: 46 means premium, and any other value means not, including 1 and an absent
     * key, which reads as 0.
     */
    private static final String KEY_LVL_TIME = "lvl_time";
    private static final String KEY_LVL_STORE = "lvl_store";

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Device.SetLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so that the inflated
        // layout picks it up.
        Utils.Resource.SetTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        findViewById(R.id.divider).setVisibility(Device.IsAbove(21) ? View.GONE : View.VISIBLE);
        txtItem = findViewById(R.id.txtItem);
        btnPrice = findViewById(R.id.btnPrice);
        btnPrice.setOnClickListener(clickListener);

        if (Device.Below(21))
            btnPrice.setBackgroundColor(ContextCompat.getColor(this, R.color.ColorPrimary));

        // All three help texts share clickListener, which dispatches on the view id.
        int[] ids = new int[]{R.id.txtRestore, R.id.txtProblem, R.id.txtPayment};
        for (int id : ids)
            findViewById(id).setOnClickListener(clickListener);

        // mPref is the default shared preferences, the same store that PremiumUserLvl(Context)
        // reads. create() hands this activity to the manager as the receiver of billing callbacks.
        mPref = PreferenceManager.getDefaultSharedPreferences(this);
        mBillManager = new BillingManager(this);
        mBillManager.create(this);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // When Device.FirebaseTestLab returns true, every click is ignored, so neither a
            // purchase flow nor a link is opened.
            if (Device.FirebaseTestLab(StoreActivity.this)) return;

            if (v.getId() == R.id.btnPrice) {
                if (error) {
                    Device.PlayServiceError(StoreActivity.this, true);
                    return;
                }

                // Premium is a one-time item, so once it is owned the button sells the donation
                // instead. Both are requested as in-app products rather than subscriptions.
                String sku = activePremium ? SKU_DONATE : SKU_PREMIUM;
                String skuType = BillingClient.SkuType.INAPP;
                mBillManager.initiatePurchaseFlow(sku, skuType);

            } else if (v.getId() == R.id.txtRestore) {
                String helpLink = "http://blog.example/p/how-to-restore-purchases-android.html";
                Utils.Action.OpenLink(StoreActivity.this, helpLink);

            } else if (v.getId() == R.id.txtProblem) {
                // The help pages get the default locale's language appended as hl; for example, a
                // de_DE locale yields hl=de.
                String helpLink = "https://support.google.com/googleplay/answer/1267137?co=GENIE.Platform%3DAndroid&hl=" + Locale.getDefault().getLanguage();
                Utils.Action.OpenLink(StoreActivity.this, helpLink);

            } else if (v.getId() == R.id.txtPayment) {
                String helpLink = "https://support.google.com/googleplay/answer/2651410?hl=" + Locale.getDefault().getLanguage();
                Utils.Action.OpenLink(StoreActivity.this, helpLink);
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Releases the billing manager only if onCreate got as far as creating it.
        super.onDestroy();
        if (mBillManager != null)
            mBillManager.destroy();
    }

    /**
     * Besides showing the error texts, this sets error, so the next price-button click goes to
     * Device.PlayServiceError instead of a purchase.
     */
    private void showError() {
        Snackbar.make(findViewById(R.id.container), R.string.error_try_again, Snackbar.LENGTH_INDEFINITE).show();
        txtItem.setText(R.string.error);
        btnPrice.setText(R.string.manage);
        error = true;
    }

    @Override
    public void onBillingClientSetupFinished(boolean purchaseInited) {
        // Only setup failures are handled here. On success nothing happens in this method, and the
        // screen is filled in by onPurchasesUpdated.
        if (!purchaseInited) {
            boolean subscribe = mBillManager.areSubscriptionsSupported();
            int resultCode = mBillManager.getBillingClientResponseCode();
            purchasesLog = "BillingClientSetupError c:" + resultCode + " s:" + subscribe;
            Utils.Log(purchasesLog);

            showError();

            // Only the pair of no subscription support and BILLING_UNAVAILABLE marks the user as
            // non-premium. Any other setup error code leaves the stored level as it was.
            if (!subscribe && resultCode == BillingClient.BillingResponse.BILLING_UNAVAILABLE)
                SavePurchase(mPref, false);
        }
    }

    @Override
    public void onPurchasesUpdated(boolean querySuccessed, List<Purchase> purchases) {
        // builder collects one log line per purchase, separated by newlines. purchaseDate stays
        // empty unless a premium purchase is seen.
        StringBuilder builder = new StringBuilder();
        String purchaseDate = "";
        String sku;

        for (Purchase purchase : purchases) {
            sku = purchase.getSku();
            String log = "s:" + sku + " o:" + purchase.getOrderId()
                    + " t:" + Utils.Time.Log(purchase.getPurchaseTime())
                    + (purchase.isAutoRenewing() ? " subscribed" : "");

            if (builder.length() != 0) builder.append("\n");
            builder.append(log);

            // A premium purchase records its date for the banner, and a donation is consumed so it
            // can be bought again. Any other SKU is only logged.
            switch (sku) {
                case SKU_PREMIUM:
                    purchaseDate = Utils.Date.FromMilis(this, purchase.getPurchaseTime(), true);
                    activePremium = true;
                    break;

                case SKU_DONATE:
                    mBillManager.consumeAsync(purchase.getPurchaseToken());
                    break;
            }
        }

        // This runs even when querySuccessed is false or the list is empty. If no premium purchase
        // was seen in this callback or an earlier one, SavePurchase stores the non-premium level
        // and refreshes the check time.
        SavePurchase(mPref, activePremium);
        purchasesLog = builder.toString();
        Utils.Log(purchasesLog);
        updateView(purchaseDate); // Update UI
    }

    @Override
    public void onConsumeFinished(String token, int result) {
    }

    @Override
    public void onPurchaseCanceled() {
    }

    private void updateView(String purchaseDate) {
        List<String> skuList = new ArrayList<>();

        // Premium owners see the dated premium banner and are offered the donation. Everyone else
        // is offered the premium item.
        if (activePremium) {
            TextView txtPremium = findViewById(R.id.txtPremium);
            String msg = getString(R.string.premium_on, purchaseDate);
            txtPremium.setText(msg);
            txtPremium.setVisibility(View.VISIBLE);

            String emoji = (Device.IsAbove(23)) ? "\uD83D\uDE42" : "\uD83D\uDE03";
            TextView txtDesc = findViewById(R.id.txtDesc);
            txtDesc.setText(getString(R.string.donate_msg, emoji));

            txtItem.setText(R.string.donate);
            skuList.add(SKU_DONATE);

        } else {
            txtItem.setText(R.string.premium);
            skuList.add(SKU_PREMIUM);
        }

        // The list always holds exactly one SKU here. Its details come back in
        // onSkuDetailsResponse, which sets the button's price.
        if (!skuList.isEmpty())
            mBillManager.querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList, this);
    }

    @Override
    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
        // Any returned detail matching either id puts its formatted price on the button. If
        // several entries match, the last one wins.
        if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {
            switch (responseCode) {
                case BillingClient.BillingResponse.OK:
                    for (SkuDetails skuDetails : skuDetailsList) {
                        String sku = skuDetails.getSku();

                        switch (sku) {
                            case SKU_PREMIUM:
                            case SKU_DONATE:
                                btnPrice.setText(skuDetails.getPrice());
                                break;
                        }
                    }

                    break;
            }
        }
    }

    /**
     * Callback for QueryPremiumPurchases; it receives the premium state that the query settled on.
     */
    public interface Result {
        void onCompleted(boolean premiumOn);
    }

    // Queries purchases at most once a day; otherwise answers from the stored level
    public static void QueryPremiumPurchases(final Context context, final SharedPreferences pref, final Result result) {
        long timeElapse = Utils.Pref.SystemTimeElapse(pref, KEY_LVL_TIME);
        // An elapsed value of 0 counts as never checked. For example, 3600000 (one hour) answers
        // from the stored level, while 86400000 or more starts a billing query.
        boolean requestQuery = timeElapse == 0 || timeElapse >= 86400000L;
        Utils.Log("ShouldQueryPremium " + timeElapse + " < 86400000");
        if (!requestQuery) {
            result.onCompleted(PremiumUserLvl(pref));
            return;
        }

        // A fresh manager is created for each query. It is destroyed in the setup-failure and
        // purchases callbacks before result is called.
        final BillingManager bill = new BillingManager(context);
        bill.create(new BillingManager.BillingUpdatesListener() {
            @Override
            public void onBillingClientSetupFinished(boolean querySuccessed) {
                if (!querySuccessed) {
                    boolean subscribe = bill.areSubscriptionsSupported();
                    int resultCode = bill.getBillingClientResponseCode();
                    Utils.Log("BillingClientSetupError c:" + resultCode + " s:" + subscribe);

                    if (!subscribe && resultCode == BillingClient.BillingResponse.BILLING_UNAVAILABLE)
                        SavePurchase(pref, false);

                    bill.destroy();
                    // A setup failure always reports false here, even when the stored level is
                    // still premium.
                    result.onCompleted(false);
                }
            }

            @Override
            public void onPurchasesUpdated(boolean querySuccessed, List<Purchase> purchases) {
                boolean premiumOn = false;
                String sku;

                for (Purchase purchase : purchases) {
                    sku = purchase.getSku();
                    // Matching is by substring, so any SKU containing "premium" counts. The loop
                    // stops at the first such purchase.
                    if (sku.contains(SKU_PREMIUM)) {
                        premiumOn = true;
                        String log = "s:" + sku + " o:" + purchase.getOrderId()
                                + " t:" + Utils.Time.Log(purchase.getPurchaseTime())
                                + " autoRenew:" + purchase.isAutoRenewing();
                        Utils.Log(log);
                        break;
                    }
                }

                // Saving also stamps KEY_LVL_TIME, so a call within the next day skips the query.
                // The answer is read back from preferences rather than taken from premiumOn, so a
                // null pref yields false.
                SavePurchase(pref, premiumOn);
                bill.destroy();
                result.onCompleted(PremiumUserLvl(pref));
            }

            @Override
            public void onConsumeFinished(String token, int result) {
            }

            @Override
            public void onPurchaseCanceled() {
                // A cancel answers from the stored level without saving anything.
                result.onCompleted(PremiumUserLvl(pref));
            }
        });
    }

    /**
     * Writes the level only when it disagrees with premiumOn. For example, stored 46 with
     * premiumOn false writes 1, stored 1 with false writes nothing, and stored 0 with true writes
     * 46. The check time is written on every call with non-null prefs.
     */
    static void SavePurchase(SharedPreferences pref, boolean premiumOn) {

        if (pref == null) return;

        int qLevel = pref.getInt(KEY_LVL_STORE, 0);
        boolean saveQLevel = (qLevel == 46) != premiumOn;

        SharedPreferences.Editor editor = pref.edit();
        if (saveQLevel)
            editor.putInt(KEY_LVL_STORE, (premiumOn) ? 46 : 1);

        editor.putLong(KEY_LVL_TIME, System.currentTimeMillis());//Save the latest time checking purchases
        editor.apply();
    }

    /**
     * Reads from the default shared preferences; a null context yields false.
     */
    public static boolean PremiumUserLvl(Context context) {
        if (context == null) return false;
        return PremiumUserLvl(PreferenceManager.getDefaultSharedPreferences(context));
    }

    public static boolean PremiumUserLvl(SharedPreferences pref) {

        if (pref == null) return false;

        int lvl = pref.getInt(KEY_LVL_STORE, 0);
        return lvl == 46;
    }
}
