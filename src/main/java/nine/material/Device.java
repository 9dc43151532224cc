/*
 * Gathers static device helpers that Android screens, widgets and services call to read screen
 * size, OS version, locale, connectivity, lock and power state, and to request permissions.
 * InitScreenSize should run once at startup: it fills the shared screen fields and the density
 * that DpToPx and PxToDp read. SetLocale reads the stored language preference and applies it to
 * the default locale and resources, which IsRTL() then reads back. The version checks Below and
 * IsAbove pick the platform calls in most methods, so each works on both old and new API levels.
 */
package nine.material;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Locale;

import nine.controller.R;

/**
 * Every member is static, so the screen fields act as process-wide state that all callers share.
 */
public class Device {
	public static final String  KEY_LANG       = "app_language";
	public static final String  KEY_TIME_24H   = "app_time_24h";

	/**
	 * Stays 0 until InitScreenSize runs; the height field below works the same way.
	 */
	public static		int 	SCREEN_WIDTH;
	public static 		int 	SCREEN_HEIGHT;
	/**
	 * Starts at 1.0 so that DpToPx and PxToDp return their input unchanged if InitScreenSize has
	 * not run yet.
	 */
	private static 		float 	SCREEN_DENSITY = 1.0f;


	// Internet Check: opens a socket to a public DNS server
	public static class InternetCheck extends AsyncTask<Void,Void,Boolean> {
		/**
		 * Called on the UI thread from onPostExecute with the probe's outcome.
		 */
		public interface Result { void onCompleted(boolean connected); }
		private Result mResult;
		/**
		 * The task starts from the constructor, so creating the object is the whole call;
		 * AsyncTask requires execute to run on the main thread, so it must be constructed there.
		 */
		public InternetCheck(Result result) {
			mResult = result;
			this.execute();
		}
		@Override protected Boolean doInBackground(Void... voids) {
			// A connect that fails or takes longer than 1500 ms throws IOException, which reports
			// false.
			try {
				Socket sock = new Socket();
				sock.connect(new InetSocketAddress("8.8.8.8", 53), 1500);
				sock.close();
				return true;
			} catch (IOException e) { return false; }
		}
		@Override protected void onPostExecute(Boolean bool) { mResult.onCompleted(bool); }
	}

	/**
	 * Must run before the dp and px converters and before any reader of SCREEN_WIDTH or
	 * SCREEN_HEIGHT; a later call overwrites the shared values.
	 */
	public static void InitScreenSize(Context context) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		SCREEN_DENSITY = metrics.density;

		// Point-based getSize only exists from HONEYCOMB_MR2, so older devices use the deprecated
		// width and height getters.
		if (Device.Below(Build.VERSION_CODES.HONEYCOMB_MR2)) {
			SCREEN_WIDTH = display.getWidth();
			SCREEN_HEIGHT = display.getHeight();
		} else {
			Point size = new Point();
			display.getSize(size);
			SCREEN_WIDTH = size.x;
			SCREEN_HEIGHT = size.y;
		}
	}

	/**
	 * Same measurement as InitScreenSize but returned fresh rather than cached; it gives (0,0) if
	 * no window service is available.
	 */
	public static Point GetScreenSizePx(Context context) {
		Point size = new Point();
		WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (manager==null) return size;
		Display display = manager.getDefaultDisplay();

		if (Device.Below(Build.VERSION_CODES.HONEYCOMB_MR2)) {
			size.x = display.getWidth();
			size.y = display.getHeight();
		} else {
			display.getSize(size);
		}
		return size;
	}

	/**
	 * Divides pixels by density and truncates, e.g. 1080 px at density 2.625 gives 411.
	 */
	public static Point GetScreenSizeDpi(Context context) {
		Point size = new Point();
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		size.x = (int)(metrics.widthPixels / metrics.density);
		size.y = (int)(metrics.heightPixels / metrics.density);
		return size;
	}

	/**
	 * Multiplies by the cached density, e.g. 8 dp at density 2.0 gives 16 px.
	 */
	public static float DpToPx(float dp) { return (dp * SCREEN_DENSITY); }
	public static float PxToDp(float  px) { return (px / SCREEN_DENSITY); }

	// SDK Version ----------------------------------------------
	public static boolean Below(int sdkInt) { return (Build.VERSION.SDK_INT < sdkInt);  }
	public static boolean IsAbove(int sdkInt) { return (Build.VERSION.SDK_INT >= sdkInt); }

	/**
	 * On Lollipop and later, true makes both bars transparent and false paints them DarkHint; the
	 * translucent flags are cleared so that these colors show.
	 */
	public static void TranslucentStatusBar(Activity activity, boolean state) {
		if (IsAbove(Build.VERSION_CODES.LOLLIPOP)) {
			int color = state ? Color.TRANSPARENT : Utils.Resource.GetColor(activity, R.color.DarkHint);
			activity.getWindow().setStatusBarColor(color);
			activity.getWindow().setNavigationBarColor(color);
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		} else if (IsAbove(Build.VERSION_CODES.KITKAT)) {
			if (state) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
	}

	/**
	 * Each API range uses the strongest hiding it supports, ending in sticky immersive mode on
	 * KitKat and later.
	 */
	public static void Fullscreen(Activity activity, boolean enable) {
		if (enable == false) {
			activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		} else {
			if (Below(Build.VERSION_CODES.JELLY_BEAN)) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			else if (Below(Build.VERSION_CODES.KITKAT)) activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
			else activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	public static int GetStatusBarHeight(Context context) {
		int height = 0;
		// Looks up the platform's own dimension by name; a missing resource gives 0.
		int resourceID = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceID > 0) height = context.getResources().getDimensionPixelSize(resourceID);
		return height;
	}

	// Detects whether notification title text is light, caching the result in preferences
	public static boolean IsColorNotificationTextLight(Context context, SharedPreferences sp) {
		// The computed answer is cached under this key, so the style lookup runs at most once per
		// preferences store.
		if (sp.contains("device_notify_text_color_light")) {
			return sp.getBoolean("device_notify_text_color_light", Device.Below(Build.VERSION_CODES.LOLLIPOP));
		} else {
			// Fallback color if the notification title style cannot be read: DarkText on Lollipop
			// and later, LightText before.
			int color = ContextCompat.getColor(context, Device.IsAbove(Build.VERSION_CODES.LOLLIPOP) ? R.color.DarkText : R.color.LightText);
			TypedArray a = null;
			try {
				a = context.obtainStyledAttributes(R.style.TextAppearance_Compat_Notification_Title, new int[] {android.R.attr.textColor});
				color = a.getColor(0, color);
			} catch (Exception ignored) { }
			finally { if (a != null) a.recycle(); }
			// Light text has enough contrast against black
			boolean result = ColorUtils.calculateContrast(color, 0xff000000) >= 3.0;
			sp.edit().putBoolean("device_notify_text_color_light", result).apply();
			return result;
		}
	}

	// Widget Size
	public static Point GetWidgetSize(Context context, Class clsProvider) {
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, clsProvider));
		if (appWidgetIds.length==0) return new Point();
		return GetWidgetSize(context, appWidgetIds[appWidgetIds.length-1]);
	}

	public static Point GetWidgetSize(Context context, int widgetId) {
		Point size = new Point();
		// Widget option sizes only exist from Jelly Bean, so older devices get (0,0).
		if (Below(Build.VERSION_CODES.JELLY_BEAN)) return size;
		Bundle options = AppWidgetManager.getInstance(context).getAppWidgetOptions(widgetId);
		// Landscape pairs max width with min height and portrait pairs min width with max height;
		// the options hold dp values, and a missing key gives 0.
		if (IsLandscape(context)) {
			size.x = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0);
			size.y = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);
		} else {
			size.x = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
			size.y = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
		}
		return size;
	}

	/**
	 * A stored KEY_TIME_24H value overrides the system setting; with no preferences or no stored
	 * value the system setting decides.
	 */
	public static boolean TimeFormat24H(@NonNull Context context, @Nullable SharedPreferences sp) {
		if (sp==null) return TimeFormat24(context);
		else return sp.getBoolean(KEY_TIME_24H, TimeFormat24(context));
	}

	/**
	 * Any exception from the system query is treated as 12-hour format.
	 */
	public static boolean TimeFormat24(Context context) {
		try {
			return DateFormat.is24HourFormat(context);
		} catch (Exception ignored) { }
		return false;
	}

	// Dynamic String Locale
	public static Context SetLocale(Context context) {
		Locale locale;
		// "0" is the default when nothing is stored and means the system locale.
		String lang = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_LANG, "0");

		switch (lang) {
			case "ar": locale = new Locale("ar"); break;
			case "in": locale = new Locale("in", "ID"); break;
			case "ms": locale = new Locale("ms", "MY"); break;
			case "tr": locale = new Locale("tr"); break;
			case "en": locale = Locale.ENGLISH; break;
			// Any unrecognised code falls through to the system locale, just like "0".
			default:
			case "0": locale = Locale(); break;
		}

		// Also changes the JVM default locale, which IsRTL() reads.
		Locale.setDefault(locale);
		Resources resources = context.getResources();
		Configuration configuration = resources.getConfiguration();
		// From Nougat the new configuration goes into a new context that the caller must use;
		// older versions change the existing resources in place and return the same context.
		if (IsAbove(Build.VERSION_CODES.N)) {
			configuration.setLocale(locale);
			configuration.setLayoutDirection(locale);
			context = context.createConfigurationContext(configuration);
		} else if (IsAbove(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
			configuration.setLocale(locale);
			configuration.setLayoutDirection(locale);
			resources.updateConfiguration(configuration, resources.getDisplayMetrics());
		} else {
			configuration.locale = locale;
			resources.updateConfiguration(configuration, resources.getDisplayMetrics());
		}
		return context;
	}

	/**
	 * Reads the system resources rather than the app's, so it returns the device language even
	 * after SetLocale has overridden the app.
	 */
	public static Locale Locale() {
		if (IsAbove(Build.VERSION_CODES.N)) return Resources.getSystem().getConfiguration().getLocales().get(0);
		else return Resources.getSystem().getConfiguration().locale;
	}

	// RTL
	public static boolean IsRTL() {
		// Decides direction from the first character of the default locale's display name in its
		// own language, e.g. an Arabic name starts with an Arabic letter.
		String displayName = Locale.getDefault().getDisplayName();
		if (displayName.isEmpty()) return false;

		byte direction = Character.getDirectionality(displayName.charAt(0));
		return (direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT || direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC);
	}

	/**
	 * Looks only at the first character of the given string; null or empty gives false.
	 */
	public static boolean IsRTL(String defaultLocale) {
		if (defaultLocale == null || defaultLocale.isEmpty()) return false;
		byte direction = Character.getDirectionality(defaultLocale.charAt(0));
		return (direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT || direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC);
	}

	public static boolean IsRTL(Context context) {
		// Layout direction only exists from JELLY_BEAN_MR1, so earlier versions always report left
		// to right.
		if (Below(Build.VERSION_CODES.JELLY_BEAN_MR1)) return false;
		return (context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
	}

	public static boolean IsLandscape(Context context) {
		return (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
	}

	// Service
	public static boolean IsConnectInternet(Context context, boolean wifiOnly) {
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connMgr==null) return false;
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo==null) return false;
		boolean isWiFi = (networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
		return (networkInfo.isConnected() && (!wifiOnly || isWiFi));
	}

	public static boolean IsConnectInternet(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connMgr!=null) {
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			if (networkInfo!=null)
				return networkInfo.isConnected();
		}
		return false;
	}

	/**
	 * A network location provider is enough; GPS counts only when allowGPS is true.
	 */
	public static boolean IsConnectLocation(Context context, boolean allowGPS) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager==null) return false;
		boolean netFix = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		boolean gpsFix = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		return (netFix || (allowGPS && gpsFix));
	}

	/**
	 * With requireSecure, only a lock that needs credentials counts, and below Jelly Bean this
	 * path is false; without it, any keyguard that restricts input counts.
	 */
	public static boolean IsScreenLock(Context context, boolean requireSecure) {
		KeyguardManager keyMgr = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		if (keyMgr==null) return false;
		if (requireSecure) {
			if (Device.IsAbove(Build.VERSION_CODES.LOLLIPOP_MR1)) return keyMgr.isDeviceLocked();
			else return (Device.IsAbove(Build.VERSION_CODES.JELLY_BEAN) && keyMgr.isKeyguardSecure() && keyMgr.isKeyguardLocked());
		} else {
			return keyMgr.inKeyguardRestrictedInputMode();
		}
	}

	public static boolean IsScreenOn(Context context) {
		PowerManager powerMgr = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		if (powerMgr==null) return false;
		if (Device.IsAbove(Build.VERSION_CODES.KITKAT_WATCH)) return powerMgr.isInteractive();
		else return powerMgr.isScreenOn(); // Deprecated in API 20
	}

	/**
	 * Power saver mode only exists from Lollipop, so older devices report false.
	 */
	public static boolean InPowerSaving(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return false;
		PowerManager powerMgr = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		return (powerMgr!=null && powerMgr.isPowerSaveMode());
	}

	/**
	 * Only MODE_IN_CALL counts, so ringing or VoIP communication modes return false.
	 */
	public static boolean InCall(Context context) {
		AudioManager audioMgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return (audioMgr!=null && audioMgr.getMode()==AudioManager.MODE_IN_CALL);
	}

	// App Permission-----------------
	public static boolean HasDndAccess(Context context) {
		// Do-not-disturb policy access only exists from Marshmallow, so earlier versions count as
		// granted.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
		NotificationManager notificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		return (notificationMgr!=null && notificationMgr.isNotificationPolicyAccessGranted());
	}

	/**
	 * Returns false when access is already granted, and true when the user was sent to settings or
	 * shown the warning dialog.
	 */
	public static boolean ShowDndAccessDialog(final Activity activity) {
		if (Device.HasDndAccess(activity)) return false;
		if (Device.IsAbove(Build.VERSION_CODES.M)) {
			try {
				activity.startActivity(new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
			} catch (Exception e) {
				// If the settings screen cannot be opened on Marshmallow itself, false is returned
				// without a dialog; later versions show a warning that DND access is needed.
				if (Build.VERSION.SDK_INT==Build.VERSION_CODES.M) return false;
				else Utils.ShowDialog(activity, R.string.warning, activity.getString(R.string.require_dnd));
			}
		}
		return true;
	}

	// Grant Permissions-----------------
	public static void RequestPermission(final Activity activity, String reason, final String[] permissions, final int request) {
		// The explanation dialog appears only when a reason is given and the system asks for a
		// rationale for the first permission; reason must not be null and permissions must not be
		// empty.
		if (reason.isEmpty() || !ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0]))
			ActivityCompat.requestPermissions(activity, permissions, request);
		else
			new AlertDialog.Builder(activity).setTitle(R.string.require_permission).setMessage(reason).setCancelable(false)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					ActivityCompat.requestPermissions(activity, permissions, request);
				}
			})
			.create().show();
	}

	public static boolean FirebaseTestLab(@Nullable Context context) {
		if (context==null) return false;
		// Detection relies on the "firebase.test.lab" system setting holding the text "true"; a
		// missing value gives false.
		return "true".equals(Settings.System.getString(context.getContentResolver(), "firebase.test.lab"));
	}

	/**
	 * Returns false only when the availability check reports SUCCESS; any other result or thrown
	 * exception returns true.
	 */
	public static boolean PlayServiceError(Context context, boolean isDialog) {
		GoogleApiAvailabilityLight availability = GoogleApiAvailabilityLight.getInstance();
		// Preset so that a throwing availability check is reported as SERVICE_MISSING.
		int result = ConnectionResult.SERVICE_MISSING;

		try {
			result = availability.isGooglePlayServicesAvailable(context);
			if (result==ConnectionResult.SUCCESS) return false;
		} catch (Exception ignored) { }

		// A dialog is shown only for a live Activity, since a plain Context or finishing Activity
		// cannot host one.
		if (isDialog && context instanceof Activity) {
			final Activity activity = (Activity) context;
			if (activity.isFinishing()) return true;

			String error = activity.getString(R.string.update) + " GooglePlayServices\n\n";
			if (availability!=null) error += availability.getErrorString(result);

			// result is reassigned above, so this effectively final copy lets the click listener
			// capture it.
			final int finalResult = result;
			new AlertDialog.Builder(activity).setTitle(R.string.error)
			.setMessage(error).setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					if (availability!=null) Utils.Action.StartActivity(activity, availability.getErrorResolutionIntent(activity, finalResult, null));
					else Utils.Action.OpenPlayStorePkg(activity, "com.google.android.gms");
				}
			}).show();
		}
		return true;
	}
}
