/*
 * Shows a screen where the user picks personalized ads, non-personalized ads or a paid premium
 * route, and stores that choice both in default shared preferences and in the consent SDK.
 * onCreate wires the buttons and asks the SDK for consent info. The listener's result flows
 * through updateConsentStatus, which records the EEA flag, stores the non-personalized flag when a
 * decision is known, and restyles the buttons through setButton. Static helpers let other classes
 * read the stored flags, decide whether this screen is needed, and open either this screen or a
 * plain privacy dialog. When the screen is opened for a first decision rather than as a privacy
 * page, making a choice or becoming premium closes it with RESULT_OK.
 */
package nine.material.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nine.controller.R;
import nine.material.Device;
import nine.material.Utils;
import nine.material.vending.StoreActivity;

import static com.google.ads.consent.ConsentStatus.NON_PERSONALIZED;
import static com.google.ads.consent.ConsentStatus.PERSONALIZED;
import static com.google.ads.consent.ConsentStatus.UNKNOWN;

public class ConsentActivity extends AppCompatActivity
{
	/**
	 * The presence of this key, not its value, marks that the user has decided; HasNPA,
	 * NeedConsent and setConsentStatus all rely on that.
	 */
	private static final String KEY_NPA = "consent_npa";
	private static final String KEY_EEA = "eea_user";
	private static final String PUB_ID = "pub-0000000000000000";

	private ConsentInformation mConsent;
	private ConsentStatus mStatus;

	private boolean consentUpdated;
	private boolean consentFail;
	/**
	 * mPrivacyPage is true when the screen is opened with the "pp" extra, which keeps it open
	 * after a choice is made.
	 */
	private boolean mPremium, mPrivacyPage;
	private SharedPreferences mPref;
	private Dialog partnerDialog;
	private Button btnPA, btnNPA, btnPAY;

	@Override
	protected void attachBaseContext(Context newBase)
	{
		super.attachBaseContext(Device.SetLocale(newBase));
	}

	static boolean HasNPA(SharedPreferences pref)
	{
		return pref.contains(KEY_NPA);
	}

	public static boolean NPA(SharedPreferences pref)
	{
		// Defaults to true, so callers treat ads as non-personalized while no choice is stored.
		return pref.getBoolean(KEY_NPA, true);
	}

	static void SetNPA(Context context, SharedPreferences pref, boolean npa)
	{
		// Sets the SDK status and the preference flag together so they stay in step; every call
		// creates KEY_NPA, so HasNPA is true afterwards.
		ConsentStatus status = npa ? NON_PERSONALIZED : PERSONALIZED;
		GetConsentInfo(context).setConsentStatus(status);
		pref.edit().putBoolean(KEY_NPA, npa).apply();
	}

	static boolean HasEEA(SharedPreferences pref)
	{
		return pref.contains(KEY_EEA);
	}

	static boolean EEA(SharedPreferences pref)
	{
		// Defaults to true, so a user whose location was never stored is handled like an EEA user.
		return pref.getBoolean(KEY_EEA, true);
	}

	static void SetEEA(SharedPreferences pref, boolean status)
	{
		pref.edit().putBoolean(KEY_EEA, status).apply();
	}

	public static boolean NeedConsent(SharedPreferences pref)
	{
		// A fresh install gives true && !false = true, so consent is needed; a stored non-EEA flag
		// or any stored decision gives false.
		return EEA(pref) && !HasNPA(pref);
	}

	/* EEA/UNKNOWN --> Consent Dialog
	 * NON_EEA --> Privacy Dialog
	 */
	static void PrivacyPolicy(Activity context, SharedPreferences pref)
	{
		// EEA users get this activity with the "pp" extra so it stays open after a choice, while
		// other users only see the static privacy dialog.
		if(EEA(pref))
		{
			Intent consent = new Intent(context, ConsentActivity.class);
			consent.putExtra("pp", true);
			context.startActivity(consent);
		}
		else ShowPrivacyDialog(context);
	}

	private static void ShowPrivacyDialog(final Activity context)
	{
		new AlertDialog.Builder(context)
				.setTitle(R.string.privacy_policy)
				.setMessage(R.string.privacy_msg)
				.setNeutralButton(R.string.learn, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								Utils.Action.OpenLink(context, "http://developer.example/p/privacy-policy.html");
							}
						})
				.setNegativeButton(R.string.ok, null)
				.show();
	}

	private ConsentInfoUpdateListener consentListener = new ConsentInfoUpdateListener()
	{
		@Override
		public void onConsentInfoUpdated(ConsentStatus consentStatus)
		{
			// consentUpdated lets showPartnerList know whether the provider list came from a
			// successful update.
			consentUpdated = true;
			updateConsentStatus(consentStatus, true);
		}

		@Override
		public void onFailedToUpdateConsentInfo(String errorDescription)
		{
			Utils.Log("onFailedToUpdateConsentInfo " + errorDescription);
			// Passing UNKNOWN with success=false leaves the stored EEA flag untouched, and unless
			// the location is non-EEA no decision is stored.
			updateConsentStatus(UNKNOWN, false);
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			final ConsentActivity activity = ConsentActivity.this;
			// The same listener serves the partner text and all three buttons, so it dispatches on
			// the view id.
			if(v.getId() == R.id.txtPartner)
			{
				showPartnerList();
			}
			else if(v.getId() == R.id.btnPA)
			{
				// Clicking the option that is already selected does nothing; PA applies at once,
				// while NPA may first show a one-time notice.
				if(mStatus != PERSONALIZED) setConsentStatus(false);
			}
			else if(v.getId() == R.id.btnNPA)
			{
				if(mStatus != NON_PERSONALIZED) showNPADialog();
			}
			else if(v.getId() == R.id.btnPAY)
				startActivityForResult(new Intent(activity, StoreActivity.class), 100);
		}
	};

	static ConsentInformation GetConsentInfo(Context context)
	{
		return ConsentInformation.getInstance(context);
	}

	static void RequestConsentInfo(ConsentInformation info, ConsentInfoUpdateListener listener)
	{
		String[] publisherIds = {PUB_ID};
		info.requestConsentInfoUpdate(publisherIds, listener);
	}

	private void updateConsentStatus(ConsentStatus status, boolean success)
	{
		consentFail = !success;
		// The location is read even after a failure, but it is saved to preferences only when the
		// update succeeded.
		boolean eea = mConsent.isRequestLocationInEeaOrUnknown();
		if(success) SetEEA(mPref, eea);
		Utils.Log("updateConsentStatus eea:" + eea + " status:" + status + " premium:" + mPremium);
		mStatus = status;
		// A decision is stored when the SDK already has one or when the user is outside the EEA;
		// for example, a non-EEA user with UNKNOWN stores npa=false, which is personalized. An EEA
		// user with UNKNOWN gets no key, so NeedConsent stays true.
		if(!eea || status != UNKNOWN) SetNPA(this, mPref, status == NON_PERSONALIZED);
		setButton();
	}

	private void setButton()
	{
		// The buttons are restyled only once an option is selected or the user is premium; until
		// then the layout's default look stays.
		boolean pa = mStatus == PERSONALIZED, npa = mStatus == NON_PERSONALIZED;
		if(mPremium || pa || npa)
		{
			int deepOrange = ContextCompat.getColor(this, R.color.DeepOrange100);
			int lightText = ContextCompat.getColor(this, R.color.LightText);
			int darkText = ContextCompat.getColor(this, R.color.DarkText);
			int primary = ContextCompat.getColor(this, R.color.ColorPrimary);
			boolean dark = Utils.Resource.IsDarkTheme(this);

			// From Lollipop on, the selected option gets a tinted default button and the others
			// get the theme's highlight background; older versions set a flat colour instead,
			// where 0 is transparent.
			if(Device.IsAbove(Build.VERSION_CODES.LOLLIPOP))
			{
				int bg = dark ? R.drawable.sh_hlgbg_dark : R.drawable.sh_hlgbg_light;
				btnPA.setBackgroundResource(pa ? android.R.drawable.btn_default : bg);
				btnPA.setBackgroundTintList(pa ? ColorStateList.valueOf(deepOrange) : null);
				btnNPA.setBackgroundResource(npa ? android.R.drawable.btn_default : bg);
				btnNPA.setBackgroundTintList(npa ? ColorStateList.valueOf(deepOrange) : null);
				btnPAY.setBackgroundResource(mPremium ? android.R.drawable.btn_default : bg);
				btnPAY.setBackgroundTintList(mPremium ? ColorStateList.valueOf(primary) : null);
			}
			else
			{
				btnPA.setBackgroundColor(pa ? deepOrange : 0);
				btnNPA.setBackgroundColor(npa ? deepOrange : 0);
				btnPAY.setBackgroundColor(mPremium ? primary : 0);
			}
			// Selected options use primary-coloured text, and the others follow the theme's light
			// or dark text colour.
			btnPA.setTextColor(pa ? primary : dark ? lightText : darkText);
			btnNPA.setTextColor(npa ? primary : dark ? lightText : darkText);
			// PAY text is light when the user is premium because its background is then the
			// primary colour.
			btnPAY.setTextColor(mPremium || dark ? lightText : darkText);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_privacy, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case android.R.id.home:
				onBackPressed();
				return true;
			case R.id.menuPolicy:
				ShowPrivacyDialog(this);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Premium is re-checked only if the user was not premium before. Becoming premium during a
		// first decision, with no KEY_NPA and not opened as a privacy page, closes the screen as
		// if consent had been given.
		if(requestCode == 100 && !mPremium)
		{
			mPremium = StoreActivity.PremiumUserLvl(mPref);
			if(mPremium && !mPref.contains(KEY_NPA) && !mPrivacyPage)
			{
				setResult(RESULT_OK);
				onBackPressed();
			}
			else setButton();
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		// The theme is set before super.onCreate so that it applies to the layout inflated next.
		Utils.Resource.SetTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_consent);
		setSupportActionBar(findViewById(R.id.toolbar));
		ActionBar actionBar = getSupportActionBar();

		if(actionBar != null)
		{
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		findViewById(R.id.divider).setVisibility(Device.IsAbove(Build.VERSION_CODES.LOLLIPOP) ? View.GONE : View.VISIBLE);

		String str = getString(R.string.consent_partner);
		String str2 = getString(R.string.consent_partner_2, getString(R.string.app_name));
		ForegroundColorSpan span = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.ColorPrimary));
		SpannableString ss = new SpannableString(str + " " + str2);
		// Only the text from the end of str onward, including the separating space, gets the
		// primary colour.
		ss.setSpan(span, str.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		TextView partner = findViewById(R.id.txtPartner);
		partner.setText(ss);
		partner.setOnClickListener(clickListener);

		btnPA = findViewById(R.id.btnPA);
		btnNPA = findViewById(R.id.btnNPA);
		btnPAY = findViewById(R.id.btnPAY);
		btnPA.setOnClickListener(clickListener);
		btnNPA.setOnClickListener(clickListener);
		btnPAY.setOnClickListener(clickListener);

		// The preferences and premium state are loaded before the consent request is made, because
		// the listener's callbacks read mPref and mPremium.
		mPrivacyPage = getIntent().getBooleanExtra("pp", false);
		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		mPremium = StoreActivity.PremiumUserLvl(mPref);
		mConsent = GetConsentInfo(this);
		RequestConsentInfo(mConsent, consentListener);
	}

	private void showNPADialog()
	{
		// The notice shows only once; after the user agrees, "npa_noticed" skips it on later
		// clicks, and choosing back leaves the status unchanged.
		if(mPref.getBoolean("npa_noticed", false)) setConsentStatus(true);
		else new AlertDialog.Builder(this)
				.setTitle(R.string.notice)
				.setMessage(R.string.consent_npa_msg)
				.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						mPref.edit().putBoolean("npa_noticed", true).apply();
						setConsentStatus(true);
					}
				})
				.setNegativeButton(R.string.back, null)
				.show();
	}

	private void setConsentStatus(boolean isNPA)
	{
		mStatus = isNPA ? NON_PERSONALIZED : PERSONALIZED;
		// This is read before SetNPA, which always creates the key, because reading it afterwards
		// could never detect a first decision.
		boolean noConsent = !mPref.contains(KEY_NPA);
		SetNPA(ConsentActivity.this, mPref, isNPA);
		setButton();
		if(noConsent && !mPrivacyPage)
		{
			setResult(RESULT_OK);
			onBackPressed();
		}
	}

	private void showPartnerList()
	{
		// The toast warns that the list may be incomplete, but the dialog still opens.
		if(consentFail || !consentUpdated)
			Utils.Toast(ConsentActivity.this, getString(R.string.error_try_again));

		// The dialog is built once and reused, so later calls show the cached list even if the
		// consent info updates afterwards.
		if(partnerDialog != null) partnerDialog.show();
		else
		{
			final List<AdProvider> availableAdProviders = mConsent.getAdProviders();
			Collections.sort(availableAdProviders, new Comparator<AdProvider>()
			{
				@Override
				public int compare(AdProvider obj1, AdProvider obj2)
				{
					return obj1.getName().compareTo(obj2.getName());
				}
			});

			final List<String> partnerNameList = new ArrayList<>();
			final List<String> partnerUrlList = new ArrayList<>();

			// The name and URL lists grow in step, so a dialog index maps to the same URL index.
			// Index 0 is the app's own policy, followed by one fallback entry when the SDK returns
			// no providers or else the providers sorted by name, and then one fixed entry last;
			// for example, two providers give four items.
			partnerNameList.add(getString(R.string.privacy_policy));
			partnerUrlList.add("http://developer.example/p/privacy-policy.html");
			if(availableAdProviders.isEmpty())
			{
				partnerNameList.add("Admob");
				partnerUrlList.add("https://support.google.com/admob/answer/9012903");
			}
			else for(AdProvider provider : availableAdProviders)
			{
				partnerNameList.add(provider.getName());
				partnerUrlList.add(provider.getPrivacyPolicyUrlString());
			}
			partnerNameList.add("AppBrain");
			partnerUrlList.add("https://www.appbrain.com/info/help/privacy/sdk-privacy.html");

			// Convert the List<String> to CharSequence[] as a parameter of setSingleChoiceItems()
			CharSequence[] nameArray = partnerNameList.toArray(new CharSequence[partnerNameList.size()]);

			partnerDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.ad_provider)
					.setSingleChoiceItems(nameArray, -1, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int index)
						{
							Utils.Action.OpenLink(ConsentActivity.this, partnerUrlList.get(index));
						}
					})
					.setNegativeButton(R.string.back, null)
					.show();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The cached dialog is dismissed so that its window does not outlive the activity.
		if(partnerDialog != null)
			partnerDialog.dismiss();
	}
}
