/*
 * Runs the launch screen that leads into MainActivity; concrete subclasses extend it. On create,
 * it asks StoreActivity whether the user is premium. Then, on a worker thread, it initialises
 * RemoteCfg and settles the ad consent state, and finally posts runStart to the UI thread.
 * runStart either wires the buttons or auto-starts after a remote delay. While needConsent is set,
 * starting goes through ConsentActivity first. The started flags choose between Start and Continue
 * and block a second auto-start. Results from the screens started here are handled in
 * onActivityResult by request code.
 */
package nine.material.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import nine.controller.BuildConfig;
import nine.controller.R;
import nine.controller.activity.MainActivity;
import nine.material.Device;
import nine.material.Utils;
import nine.material.settings.RemoteCfg;
import nine.material.vending.StoreActivity;

public abstract class LaunchActivity extends AppCompatActivity {
    private Button btnStart;

    /**
     * Default preferences, read in onCreate and passed to the store, consent and help helpers.
     */
    private SharedPreferences mPref;
    /**
     * Premium state from the purchase query. Premium users are not asked for consent, and they
     * leave this screen when the main screen closes without RESULT_OK.
     */
    private boolean mPremium;
    /**
     * Set by updateConsentStatus; while true, Start and More go through ConsentActivity first.
     */
    private boolean needConsent;

    /**
     * started belongs to this instance and is kept across recreation. sStarted is static, so it lasts
     * for the whole process and seeds fresh instances.
     */
    private boolean started;
    private static boolean sStarted;

    /**
     * Runs on the UI thread once the consent state is known. Auto-start is skipped, and the
     * buttons wired instead, for a first use (use count below 1), a negative remote delay, pending
     * consent or a screen already started. Otherwise start runs after delay × 150 ms, so a delay
     * of 4 waits 600 ms. The auto-start branch leaves setButton until the main screen returns.
     */
    private Runnable runStart = new Runnable() {
        @Override
        public void run() {
            int uses = Utils.Action.GetUseCount(mPref);
            int delay = RemoteCfg.StartDelay();

            if (uses < 1 || delay < 0 || needConsent || started) {
                setButton();
                return;
            }

            autoStart = new Runnable() {
                @Override
                public void run() {
                    start();
                }
            };
            btnStart.postDelayed(autoStart, delay * 150);
        }
    };

    /** The delayed start that runStart posts; onDestroy removes it. */
    private Runnable autoStart;

    /**
     * One listener for every clickable view, dispatched on the view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LaunchActivity activity = LaunchActivity.this;

            switch (v.getId()) {
                case R.id.btnStart:
                    start();
                    break;
                case R.id.btnMore:
                    // Under Firebase Test Lab the More button does nothing; otherwise, when
                    // consent is needed, it asks for consent first with request 335.
                    if (!Device.FirebaseTestLab(activity)) {
                        if (needConsent) {
                            startActivityForResult(new Intent(
                                            LaunchActivity.this, ConsentActivity.class)
                                    , 335);
                        } else {
                            startActivity(new Intent(
                                    LaunchActivity.this, MoreActivity.class));
                        }
                    }
                    break;
                case R.id.btnStore:
                    startActivity(new Intent(
                            LaunchActivity.this, StoreActivity.class));
                    break;
                case R.id.txtUpdate:
                    HelpActivity.OpenAppPage(activity, mPref);
                    break;
                case R.id.txtShare:
                    HelpActivity.ShareApp(activity, mPref);
                    break;
                case R.id.txtPolicy:
                    ConsentActivity.PrivacyPolicy(activity, mPref);
                    break;
            }
        }
    };

    /**
     * A failed request counts as UNKNOWN and does not store the EEA flag.
     */
    private ConsentInfoUpdateListener consentListener = new ConsentInfoUpdateListener() {
        @Override
        public void onConsentInfoUpdated(ConsentStatus consentStatus) {
            updateConsentStatus(consentStatus, true);
        }

        @Override
        public void onFailedToUpdateConsentInfo(String errorDescription) {
            Utils.Log("onFailedToUpdateConsentInfo " + errorDescription);
            updateConsentStatus(ConsentStatus.UNKNOWN, false);
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Same locale wrapping as in HelpActivity, through Device.SetLocale.
        super.attachBaseContext(Device.SetLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.Resource.SetTheme(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_launch);

        // Opening with the nine.viewer.ACTION_CONTENT action resets both started flags and clears
        // the action from the intent. Otherwise the saved state restores started, and a fresh
        // instance copies sStarted.
        if ("nine.viewer.ACTION_CONTENT".equals(getIntent().getAction())) {
            started = false;
            sStarted = false;
            getIntent().setAction(null);
        } else if (savedInstanceState != null) {
            started = savedInstanceState.getBoolean("started", false);
        } else {
            started = sStarted;
        }

        TextView txtVer = findViewById(R.id.txtVer);
        txtVer.setText("v " + BuildConfig.VERSION_NAME);

        btnStart = findViewById(R.id.btnStart);
        // Below Lollipop, the start button gets a flat primary-colour background.
        if (Device.Below(Build.VERSION_CODES.LOLLIPOP))
            btnStart.setBackgroundColor(ContextCompat.getColor(this, R.color.ColorPrimary));

        TextView txtPolicy = findViewById(R.id.txtPolicy);
        txtPolicy.setOnClickListener(clickListener);
        TextView txtUpdate = findViewById(R.id.txtUpdate);
        txtUpdate.setOnClickListener(clickListener);
        TextView txtShare = findViewById(R.id.txtShare);
        txtShare.setOnClickListener(clickListener);

        mPref = PreferenceManager.getDefaultSharedPreferences(this);

        // Runs after the purchase query. RemoteCfg.Init and the consent check go to a worker
        // thread, and the consent path then posts runStart back to the UI thread.
        StoreActivity.Result result = new StoreActivity.Result() {
            @Override
            public void onCompleted(boolean premium) {
                mPremium = premium;

                // start background thread
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // init RemoteConfig
                        RemoteCfg.Init(getApplicationContext());
                        checkConsentStatus();
                    }
                });
                thread.start();
            }
        };
        // query if premium user
        StoreActivity.QueryPremiumPurchases(this, mPref, result);
    }

    /**
     * Wires all buttons and sets their labels from the current state. Once started, the button
     * reads Continue and the exit hint is shown. The store button reads Donate or Premium by
     * mPremium. The update label gets a new tag when RemoteCfg reports a newer version code.
     */
    private void setButton() {
        boolean isNewer = RemoteCfg.LatestVersion() > BuildConfig.VERSION_CODE;
        if (isNewer) {
            TextView txtUpdate = findViewById(R.id.txtUpdate);
            txtUpdate.setText(R.string.update_available);
            // Relative compound drawables need API 17, so older devices get the plain right-side
            // form.
            if (Device.IsAbove(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
                txtUpdate.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_new_tag, 0);
            } else {
                txtUpdate.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_new_tag, 0);
            }
        }
        btnStart.setOnClickListener(clickListener);
        Button btnStore = findViewById(R.id.btnStore);
        btnStore.setText(mPremium ? R.string.donate : R.string.premium);
        btnStore.setOnClickListener(clickListener);

        Button btnMore = findViewById(R.id.btnMore);
        btnMore.setOnClickListener(clickListener);

        btnStart.setText(started ? R.string.continue_ : R.string.start);
        findViewById(R.id.txtExit).setVisibility(started ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Consent comes first, with request 334; only when it is not needed are the started flags set
     * and MainActivity opened with request 200.
     */
    private void start() {
        if (needConsent) {
            startActivityForResult(new Intent(
                    LaunchActivity.this, ConsentActivity.class)
                    , 334);
        } else {
            started = true;
            sStarted = true;
            startActivityForResult(new Intent(
                    LaunchActivity.this, MainActivity.class)
                    , 200);
        }
    }

    /**
     * Request codes: 200 is the main screen, 334 consent before start, 335 consent before More,
     * and 100 an OK result handled like the main screen's.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case 200:
                setButton();

                if (resultCode == RESULT_OK) {
                    settingChanges(intent);
                } else {
                    // A premium user who returns from the main screen without RESULT_OK also
                    // leaves this screen.
                    if (mPremium) {
                        onBackPressed();
                    }
                }
                break;
            case 334:
                if (resultCode == RESULT_OK) {
                    // Consent was given, so the flag is cleared before start; start then opens
                    // MainActivity instead of asking again.
                    needConsent = false;
                    start();
                } else {
                    setButton();
                }
                break;
            case 335:
                if (resultCode == RESULT_OK) {
                    needConsent = false;
                    startActivity(new Intent(this, MoreActivity.class));
                }
                break;
            case 100:
                if (resultCode == RESULT_OK) {
                    settingChanges(intent);
                }
                break;
        }
    }

    /**
     * A restart extra relaunches this screen and finishes this instance. super.getClass() still
     * returns the runtime subclass, since getClass is final, so the new intent targets the
     * concrete launch activity.
     */
    private void settingChanges(Intent intent) {
        if (intent == null) return;

        if (intent.getBooleanExtra("restart", false)) {
            startActivity(new Intent(this, super.getClass()));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // A screen left before the delay ran out opens no main screen.
        if (autoStart != null) btnStart.removeCallbacks(autoStart);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps the instance flag across recreation; onCreate reads it back when no content action
        // arrives.
        outState.putBoolean("started", started);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Clearing sStarted makes the next new instance in this process show "Start" and lets it
        // auto-start again.
        sStarted = false;
    }

    /**
     * Runs on the worker thread. A stored non-personalised choice (ConsentActivity.HasNPA), or a
     * premium user with a stored EEA flag, skips the network request. Otherwise the consent SDK is
     * queried, and its listener continues in updateConsentStatus.
     */
    private void checkConsentStatus() {
        if (ConsentActivity.HasNPA(mPref)) {
            runOnUiThread(runStart);
            return;
        }
        if (mPremium && ConsentActivity.HasEEA(mPref)) {
            runOnUiThread(runStart);
            return;
        }
        ConsentInformation info = ConsentActivity.GetConsentInfo(this);
        ConsentActivity.RequestConsentInfo(info, consentListener);
    }

    /**
     * Records the consent outcome, then posts runStart. An EEA-or-unknown location with UNKNOWN
     * status sets needConsent unless the user is premium; every other case stores whether the
     * status is NON_PERSONALIZED. For a non-premium EEA user with UNKNOWN status, needConsent
     * becomes true, and Start then opens ConsentActivity.
     */
    private void updateConsentStatus(ConsentStatus consentStatus, boolean requested) {
        ConsentInformation consentInformation = ConsentActivity.GetConsentInfo(this);
        boolean eea = consentInformation.isRequestLocationInEeaOrUnknown();
        if (requested) ConsentActivity.SetEEA(mPref, eea);

        Utils.Log("updateConsentStatus eea:" + eea +
                " status:" + consentStatus + " premium:" + mPremium);
        if (eea && consentStatus == ConsentStatus.UNKNOWN) {
            needConsent = !mPremium;
        } else {
            boolean npa = consentStatus == ConsentStatus.NON_PERSONALIZED;
            ConsentActivity.SetNPA(this, mPref, npa);
        }
        runOnUiThread(runStart);
    }
}
