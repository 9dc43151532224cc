/*
 * Shows an ad wall: a list of native AdMob ads followed by one AppBrain offer-wall row, turned on
 * or off by a switch. onCreate builds the adapter, which fills mListAd with ADLIMIT + 1 empty
 * slots. The first time the wall is shown, a background thread initializes AppBrain and requests
 * ADLIMIT native ads. Each delivered ad fills the first empty slot and refreshes that row, while a
 * failed load writes its message into every slot still empty. Showing the wall first goes through
 * consent dialogs when ConsentActivity.NeedConsent says so, and loaded ads are destroyed in
 * onDestroy.
 */
package nine.material.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.appbrain.AdService;
import com.appbrain.AppBrain;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.ArrayList;
import java.util.List;

import nine.controller.R;
import nine.material.Device;
import nine.material.Utils;
import nine.material.farm.FarmManager;
import nine.material.settings.RemoteCfg;
import nine.material.vending.StoreActivity;

public class MoreActivity extends AppCompatActivity {

	/**
	 * Used both as the ad count for one loadAds call and as the index of the offer-wall row, which
	 * is the last of the 6 rows (0 to 5).
	 */
	private static final int ADLIMIT = 5;

	/**
	 * State of one row: the delivered ad, the error text from a failed load, and its index, which
	 * always equals its place in mListAd because the adapter assigns them in order.
	 */
	private static class Item {
		private UnifiedNativeAd unifiedAd;
		private String error;
		private int position;
	}

	private RecyclerView recycleView;
	private TextView txtEmpty;
	private Switch swShow;

	private Activity mActivity;
	private SharedPreferences mPref;
	private boolean mPremium;
	/**
	 * Set when the first load starts, so turning the switch off and on again does not reinitialize
	 * AppBrain or request ads again.
	 */
	private boolean mInitLoad;

	private List<Item> mListAd = new ArrayList<>();

	/**
	 * Also fires when the dialogs call swShow.setChecked(false) while the switch is on, which
	 * hides the wall and, for premium users, saves that choice.
	 */
	private CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean value) {
			showAdWall(value);
		}
	};

	/**
	 * Called once per delivered ad. The break stores each ad in exactly one slot: if slots 0 and 1
	 * already hold ads, the next one goes to slot 2.
	 */
	private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeAdListener = new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
		@Override
		public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
			// Ads that arrive while the activity is finishing are neither stored nor shown.
			if (isFinishing()) return;

			Utils.Log("onUnifiedNativeAdLoaded " + unifiedNativeAd.getHeadline());
			for (Item item : mListAd) {
				if (item.unifiedAd != null) continue;

				item.error = null;
				item.unifiedAd = unifiedNativeAd;
				if (recycleView.getAdapter() != null) {
					recycleView.getAdapter().notifyItemChanged(item.position);
				}
				break;
			}
		}
	};

	/**
	 * The failure message goes to every slot without an ad, including the offer-wall slot, whose
	 * error bindItem never shows.
	 */
	private AdListener unifiedAdListener = new AdListener() {
		@Override
		public void onAdFailedToLoad(int code) {
			String error = FarmManager.ErrorMsg(code);
			Utils.Log("adUnified onAdFailedToLoad " + error);
			for (Item item : mListAd) {
				if (item.unifiedAd != null) continue;

				item.error = error;
				if (recycleView.getAdapter() != null) {
					recycleView.getAdapter().notifyItemChanged(item.position);
				}
			}
		}
	};

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context so every resource lookup in this screen uses the locale from
		// Device.SetLocale.
		super.attachBaseContext(Device.SetLocale(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so the inflated layout
		// uses it.
		Utils.Resource.SetTheme(this);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_more);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		View divider = findViewById(R.id.divider);
		divider.setVisibility(Device.IsAbove(Build.VERSION_CODES.LOLLIPOP) ? View.GONE : View.VISIBLE);

		mActivity = this;
		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		// Premium level decides whether the switch can be used and whether its state is saved.
		mPremium = StoreActivity.PremiumUserLvl(mPref);

		boolean darkTheme = Utils.Resource.IsDarkTheme(this);
		int icAdTag = darkTheme ? R.drawable.icw_ad_tag : R.drawable.ic_ad_tag;
		TextView txtTitle = findViewById(R.id.txtTitle);
		txtTitle.setText(R.string.sixtnine_store);
		// Relative (start/end) compound drawables need API 17, so older versions use the
		// left/right variant with the same placement.
		if (Device.IsAbove(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
			txtTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, icAdTag, 0);
		} else {
			txtTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, icAdTag, 0);
		}
		TextView txtSummary = findViewById(R.id.txtSummary);
		txtSummary.setText(R.string.store_msg);

		View llHeader = findViewById(R.id.llHeader);
		llHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String url = RemoteCfg.StoreURL();
				Utils.Action.OpenLink(mActivity, url);
			}
		});

		// Creating the adapter fills the six empty slots before showAdWall at the end of onCreate
		// can start any load.
		AdAdapter adapter = new AdAdapter(this);
		recycleView = findViewById(R.id.recycleView);
		recycleView.setLayoutManager(new LinearLayoutManager(this));
		recycleView.setAdapter(adapter);

		int imgEmpty = darkTheme ? R.drawable.imgw_empty : R.drawable.img_empty;
		txtEmpty = findViewById(R.id.txtEmpty);
		if (Device.IsAbove(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
			txtEmpty.setCompoundDrawablesRelativeWithIntrinsicBounds(0, imgEmpty, 0, 0);
		} else {
			txtEmpty.setCompoundDrawablesWithIntrinsicBounds(0, imgEmpty, 0, 0);
		}

		// Premium users may hide the ad wall; everyone else always sees it
		boolean show_ad_wall = (!mPremium || mPref.getBoolean("show_ad_wall", false));
		// The switch is set before its listener is attached, so this does not trigger showAdWall.
		// The explicit call at the end of onCreate does that once.
		swShow = findViewById(R.id.swShow);
		swShow.setChecked(show_ad_wall);
		// For non-premium users the switch stays on and disabled.
		swShow.setEnabled(mPremium);
		swShow.setOnCheckedChangeListener(checkListener);

		showAdWall(show_ad_wall);
	}

	private void showAdWall(final boolean show) {
		// Only showing needs consent, and hiding always goes ahead. The dialog's choices then
		// either call showAdWall(true) again or turn the switch off.
		if (show && ConsentActivity.NeedConsent(mPref)) {
			showConsentDialog();
			return;
		}

		txtEmpty.setVisibility(show ? View.GONE : View.VISIBLE);
		recycleView.setVisibility(show ? View.VISIBLE : View.GONE);

		// Only premium users persist the choice, because the starting state forces the wall on for
		// everyone else.
		if (mPremium) {
			mPref.edit().putBoolean("show_ad_wall", show).apply();
		}

		if (show && !mInitLoad) {
			mInitLoad = true;
			// AppBrain is initialized before the native ad request, and both run off the main
			// thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					FarmManager.InitAppBrain(getApplicationContext());
					loadUnifiedAd();
				}
			}).start();
		}
	}

	/**
	 * The dialog cannot be cancelled, so the user must pick: item 0 stores personalized consent
	 * and shows the wall, 1 opens the non-personalized notice, and 2 (preselected) turns the
	 * switch off. Cancel also turns the switch off, and Consent does the same before opening
	 * ConsentActivity.
	 */
	private void showConsentDialog() {
		CharSequence[] item = new CharSequence[]{
				getString(R.string.consent_pa), getString(R.string.consent_npa),
				getString(R.string.hide_ad_wall)};
		new AlertDialog.Builder(this)
				.setTitle(R.string.show_ad_wall_ask).setCancelable(false)
				.setSingleChoiceItems(item, 2, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0:
								ConsentActivity.SetNPA(mActivity, mPref, false);
								showAdWall(true);
								break;
							case 1:
								showNPADialog();
								break;
							case 2:
								swShow.setChecked(false);
								break;
						}
						// Runs after every choice, so for choice 1 this dialog closes while the
						// notice dialog stays up.
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						swShow.setChecked(false);
					}
				})
				.setNeutralButton(R.string.consent, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						swShow.setChecked(false);
						startActivity(new Intent(mActivity, ConsentActivity.class));
					}
				})
				.show();
	}

	/**
	 * Agree stores non-personalized consent and retries showing the wall. Back returns to the
	 * consent dialog, so the user cannot leave except through one of its choices.
	 */
	private void showNPADialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.notice).setMessage(R.string.consent_npa_msg)
				.setCancelable(false)
				.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						ConsentActivity.SetNPA(mActivity, mPref, true);
						showAdWall(true);
					}
				})
				.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						showConsentDialog();
					}
				})
				.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_ad, menu);
		MenuItem testItem = menu.findItem(R.id.menuTest);
		// The test entry in the menu resource is always hidden here.
		testItem.setVisible(false);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			case R.id.menuReport:
				showReportDialog();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void showReportDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.help).setMessage(R.string.report_ad_msg)
				.setPositiveButton(R.string.ok, null)
				.setNeutralButton(R.string.report_ad, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Reporting an ad opens an email to the developer through HelpActivity.
						HelpActivity.EmailDev(mActivity);
					}
				})
				.show();
	}

	/**
	 * Requests up to ADLIMIT ads in one call, with AdChoices in the top right. Each success goes
	 * to nativeAdListener and each failure to unifiedAdListener. The request itself comes from
	 * FarmManager.AdRequest using the stored preferences.
	 */
	private void loadUnifiedAd() {
		NativeAdOptions adOptions = new NativeAdOptions.Builder()
				.setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
				.build();

		new AdLoader.Builder(this, getString(R.string.admob_wall))
				.forUnifiedNativeAd(nativeAdListener)
				.withAdListener(unifiedAdListener)
				.withNativeAdOptions(adOptions)
				.build()
				.loadAds(FarmManager.AdRequest(mPref, false), ADLIMIT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees every delivered ad. Empty slots hold nothing to free.
		for (Item item : mListAd) {
			if (item.unifiedAd != null) {
				item.unifiedAd.destroy();
			}
		}
	}

	/**
	 * Both row kinds use one layout, and bindItem shows or hides its parts per row.
	 */
	private class AdAdapter extends RecyclerView.Adapter<AdViewHolder> {

		private Context mContext;

		private AdAdapter(Context context) {
			mContext = context;
			// One slot per AdMob ad plus a final slot for the AppBrain offer wall
			int len = ADLIMIT + 1;
			for (int i = 0; i < len; i++) {
				Item item = new Item();
				item.position = i;
				mListAd.add(item);
			}
		}

		@Override
		public AdViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(mContext).inflate(R.layout.list_ad_unified, parent, false);
			return new AdViewHolder(view);
		}

		@Override
		public void onBindViewHolder(AdViewHolder vh, int position) {
			vh.bindItem(position);
		}

		@Override
		public int getItemCount() {
			// Always 6 rows (ADLIMIT + 1), whether or not any ads have loaded.
			return mListAd.size();
		}
	}

	private class AdViewHolder extends RecyclerView.ViewHolder {
		private UnifiedNativeAdView adUnifiedView;
		private TextView txtGroup;

		private AdViewHolder(View view) {
			super(view);

			adUnifiedView = view.findViewById(R.id.adUnified);
			txtGroup = view.findViewById(R.id.txtGroup);
			txtGroup.setText(R.string.sponsor);
		}

		private void bindItem(int pos) {
			// The sponsor heading appears only above the first row.
			txtGroup.setVisibility((pos == 0) ? View.VISIBLE : View.GONE);

			Item item = mListAd.get(pos);
			// The last row is always the offer wall, whatever its Item holds.
			if (pos == ADLIMIT) {
				bindAppBrain();
				adUnifiedView.setVisibility(View.VISIBLE);
			} else if (item.unifiedAd != null) {
				bindUnifiedAd(item);
				adUnifiedView.setVisibility(View.VISIBLE);
			} else {
				// A recycled holder may have been the offer-wall row: its headline shows again
				// and its button no longer opens the wall.
				adUnifiedView.findViewById(R.id.adTitle).setVisibility(View.VISIBLE);
				adUnifiedView.findViewById(R.id.adCTA).setOnClickListener(null);
				// With an error, the headline becomes the generic error label and the button shows
				// the failure message.
				if (item.error != null && !item.error.isEmpty()) {
					TextView headlineView = adUnifiedView.findViewById(R.id.adTitle);
					Button callToAction = adUnifiedView.findViewById(R.id.adCTA);
					// Before Lollipop the button gets the primary colour background, and every
					// binding path repeats this.
					if (Device.Below(Build.VERSION_CODES.LOLLIPOP)) {
						callToAction.setBackgroundResource(R.color.ColorPrimary);
					}
					headlineView.setText(R.string.error);
					callToAction.setText(item.error);
				}
				adUnifiedView.setVisibility(View.VISIBLE);
			}
		}

		private void bindUnifiedAd(Item item) {
			UnifiedNativeAd unifiedAd = item.unifiedAd;
			ImageView adIcon = adUnifiedView.findViewById(R.id.adIcon);
			TextView headlineView = adUnifiedView.findViewById(R.id.adTitle);
			TextView bodyView = adUnifiedView.findViewById(R.id.adBody);
			Button callToAction = adUnifiedView.findViewById(R.id.adCTA);
			ImageView adImage = adUnifiedView.findViewById(R.id.adImage);
			MediaView adMedia = adUnifiedView.findViewById(R.id.adMedia);

			if (Device.Below(Build.VERSION_CODES.LOLLIPOP)) {
				callToAction.setBackgroundResource(R.color.ColorPrimary);
			}

			// A recycled holder may have been the offer-wall row, so every part is made visible
			// again before the ad is bound.
			adIcon.setVisibility(View.VISIBLE);
			headlineView.setVisibility(View.VISIBLE);
			adUnifiedView.findViewById(R.id.adTag).setVisibility(View.VISIBLE);
			bodyView.setVisibility(View.VISIBLE);
			adImage.setVisibility(View.VISIBLE);
			adMedia.setVisibility(View.VISIBLE);

			// The icon is replaced only when the ad has one.
			if (unifiedAd.getIcon() != null) {
				adIcon.setImageDrawable(unifiedAd.getIcon()
						.getDrawable());
			}

			headlineView.setText(unifiedAd.getHeadline());
			bodyView.setText(unifiedAd.getBody());
			callToAction.setText(unifiedAd.getCallToAction());

			// Video ads and ads without an image are rendered through the MediaView
			VideoController vc = unifiedAd.getVideoController();
			// A null controller counts as no video.
			boolean hasVideoContent = (vc != null && vc.hasVideoContent());
			if (hasVideoContent) {
				adUnifiedView.setMediaView(adMedia);
			} else {
				List<NativeAd.Image> images = unifiedAd.getImages();
				// Only the first image is used. A null or empty list, or a null drawable, falls
				// back to the MediaView.
				Drawable drawable = (images != null && images.size() > 0) ? images.get(0).getDrawable() : null;
				if (drawable != null) {
					adImage.setImageDrawable(drawable);
				} else {
					adUnifiedView.setMediaView(adMedia);
				}
			}

			// setNativeAd is called last, after the asset views are registered, so the SDK tracks
			// them.
			adUnifiedView.setCallToActionView(callToAction);
			adUnifiedView.setNativeAd(unifiedAd);
		}

		/**
		 * Hides every part but the button, whose label and click handling come from AppBrain's
		 * AdService. bindItem undoes this when the holder is reused for another row.
		 */
		private void bindAppBrain() {
			adUnifiedView.findViewById(R.id.adIcon).setVisibility(View.GONE);
			adUnifiedView.findViewById(R.id.adTitle).setVisibility(View.GONE);
			adUnifiedView.findViewById(R.id.adTag).setVisibility(View.GONE);
			adUnifiedView.findViewById(R.id.adBody).setVisibility(View.GONE);
			adUnifiedView.findViewById(R.id.adImage).setVisibility(View.GONE);
			adUnifiedView.findViewById(R.id.adMedia).setVisibility(View.GONE);

			AdService adService = AppBrain.getAds();
			Button callToAction = adUnifiedView.findViewById(R.id.adCTA);
			callToAction.setText(adService.getOfferWallButtonLabel(mActivity));
			adService.setOfferWallClickListener(mActivity, callToAction);
			if (Device.Below(Build.VERSION_CODES.LOLLIPOP)) {
				callToAction.setBackgroundResource(R.color.ColorPrimary);
			}
		}
	}
}
