/*
 * Keeps the settings screen's widgets in step with the default shared preferences and copies the
 * stored values into public static fields that other code reads. The constructor adjusts widgets
 * once: it disables fullscreen below KitKat, seeds the scroll options when none are stored, and
 * fills in the first summaries. Between resume and pause, each preference change goes through
 * setSummary, which refreshes dependent widgets, and a fullscreen or dark-theme change also sets
 * the activity result. SetAPPSettings reloads every static field from storage. SetScrollSetting
 * decodes the multi-select scroll option into four flags, and the right-click edge widget depends
 * on two of them.
 */
package nine.viewer.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v14.preference.MultiSelectListPreference;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.PreferenceManager;

import java.util.Arrays;
import java.util.HashSet;

import nine.controller.R;
import nine.material.Device;
import nine.material.Utils;
import nine.material.settings.SettingsActivity;

public class AppPref implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static final String KEY_LAUNCHER_DELAY = "launcher_delay";
	private static final String KEY_SWIPE_TOP = "side_top_swipe";
	private static final String KEY_SIDE_RIGHT_CLICK = "side_right_click";
	private static final String KEY_FULLSCREEN = "fullscreen_mode";
	private static final String KEY_SCROLL_OPT = "scroll_option";
	private static final String MIDDLE_CLICK = "middle_click";
	private static final String ROTATE_SWITCH = "auto_switch";
	private static final String EDIT_MEDIA = "edit_media";

	/**
	 * These flags are copies of stored values and are refreshed only by SetAPPSettings. The four
	 * scroll flags are also refreshed whenever the scroll option changes while the listener is
	 * registered.
	 */
	public static boolean Fullscreen;
	public static boolean MiddleClick;
	public static boolean RotateSwitch;
	public static boolean EditMediaKey;
	public static boolean RightClickEdge;
	public static boolean ScrollLeftEdge;
	public static boolean ScrollRightEdge;
	public static boolean SwipeTopEdge;
	public static boolean ScrollVolKey;
	public static boolean ScrollTwoFinger;
	public static int LauncherDelay;
	private CheckBoxPreference prefEdgeTap;
	private EditTextPreference prefLauncherDelay;
	private SharedPreferences sharedPref;
	private Activity mActivity;

	
	public AppPref(Activity activity, PreferenceManager prefMan) {

		mActivity = activity;
		sharedPref = PreferenceManager.getDefaultSharedPreferences(mActivity);

		prefEdgeTap = (CheckBoxPreference)prefMan.findPreference(KEY_SIDE_RIGHT_CLICK);
		prefLauncherDelay = (EditTextPreference)prefMan.findPreference(KEY_LAUNCHER_DELAY);
		// On older devices the fullscreen checkbox is unchecked and locked, so the user cannot
		// turn the mode on there.
		if (Device.Below(Build.VERSION_CODES.KITKAT)) {
			CheckBoxPreference check = (CheckBoxPreference) prefMan.findPreference(KEY_FULLSCREEN);
			check.setEnabled(false);
			check.setChecked(false);
			check.setSummaryOff("Require Android K+");
		}

		// Seeds the default scroll entries only when the key has never been stored, so a user's
		// saved selection, even an empty one, is kept.
		if (!sharedPref.contains(KEY_SCROLL_OPT)) {
			String[] strDef = mActivity.getResources().getStringArray(R.array.entries_scroll_default);
			MultiSelectListPreference mslPref = (MultiSelectListPreference) prefMan.findPreference(KEY_SCROLL_OPT);
			mslPref.setValues(new HashSet<>(Arrays.asList(strDef)));
		}

		// Summaries are filled in here because the change listener is registered only in resume.
		// The edge-tap case reads the static scroll flags, so it reflects whatever the last
		// SetScrollSetting call produced.
		setSummary(sharedPref, KEY_SIDE_RIGHT_CLICK);
		setSummary(sharedPref, KEY_LAUNCHER_DELAY);
		
	}

	/**
	 * resume and pause must be paired, and changes made while paused refresh no summaries.
	 */
	public void resume() {
		sharedPref.registerOnSharedPreferenceChangeListener(this);
	}

	public void pause() {
		sharedPref.unregisterOnSharedPreferenceChangeListener(this);
	}
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		setSummary(sharedPreferences,key);

		switch(key) {
			case KEY_FULLSCREEN:
				// A fullscreen change only marks the result as OK; the caller decides how to apply
				// it.
				mActivity.setResult(Activity.RESULT_OK);
				break;
			case Utils.Resource.KEY_DARK_THEME:
				// Restart the settings screen so the new theme is applied
				Intent intent = new Intent(mActivity, SettingsActivity.class);
				// The same intent starts the new settings instance and is also returned as this
				// activity's result before it finishes.
				intent.putExtra("restart", true);
				mActivity.setResult(Activity.RESULT_OK, intent);
				mActivity.startActivity(intent);
				mActivity.finish();
				break;
		}
	}

	/**
	 * Keys other than the three handled here do nothing. A scroll-option change first recomputes
	 * the scroll flags and then re-runs the edge-tap case, because that widget depends on them.
	 */
	protected void setSummary(SharedPreferences pref, String key) {
		switch(key) {
			case KEY_SCROLL_OPT:
				SetScrollSetting(mActivity);
				setSummary(pref,KEY_SIDE_RIGHT_CLICK);
				break;

			case KEY_SIDE_RIGHT_CLICK:
				// An edge tap only applies when at least one edge scrolls, so otherwise the box is
				// unchecked and disabled. For example, right edge only gives "Tap right edge",
				// left only gives "Tap left edge", and both give the combined title.
				boolean edge = ScrollRightEdge || ScrollLeftEdge;
				if (!edge) {
                    prefEdgeTap.setChecked(false);
                }
				prefEdgeTap.setTitle((ScrollRightEdge && !ScrollLeftEdge) ? "Tap right edge (right click)" : (!ScrollRightEdge && ScrollLeftEdge) ? "Tap left edge (right click)" : "Tap left/right edge (right click)");
				prefEdgeTap.setEnabled(edge);
			break;

			case KEY_LAUNCHER_DELAY:
				// Uses 100 when nothing is stored, so a stored "250" shows "250 ms".
				int delay = Utils.Pref.StringToIntValue(pref, key, 100);
				prefLauncherDelay.setSummary(delay+" ms");
			break;
		}

	}

	/**
	 * Call this to reload the snapshots from storage; the main settings fragment calls it on
	 * pause.
	 */
	public static void SetAPPSettings(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		Fullscreen = pref.getBoolean(KEY_FULLSCREEN, false);
		RotateSwitch = pref.getBoolean(ROTATE_SWITCH, false);
		SetScrollSetting(context);
		RightClickEdge = pref.getBoolean(KEY_SIDE_RIGHT_CLICK, true);
		SwipeTopEdge = pref.getBoolean(KEY_SWIPE_TOP, true);
		MiddleClick = pref.getBoolean(MIDDLE_CLICK, false);
		EditMediaKey = pref.getBoolean(EDIT_MEDIA, true);
		LauncherDelay = Utils.Pref.StringToIntValue(pref, KEY_LAUNCHER_DELAY, 100);
	}

	/**
	 * Index 0 is the volume key, 1 is two-finger, 2 is the left edge and 3 is the right edge.
	 * Out-of-range indices are skipped, duplicates are harmless, and missing indices become false
	 * because the array starts fresh. For example, the stored set {0,3} sets only ScrollVolKey and
	 * ScrollRightEdge.
	 */
	private static void SetScrollSetting(Context context) {
		int[] scrollOpt = Utils.Pref.StringSetToIntArrayValue(context, PreferenceManager.getDefaultSharedPreferences(context), KEY_SCROLL_OPT, R.array.entries_scroll_default);
		boolean[] scrollArray = new boolean[4];
		for (int i : scrollOpt) {
			if (i > -1 && i < scrollArray.length) {
				scrollArray[i] = true;
			}
		}

		ScrollVolKey = scrollArray[0];
		ScrollTwoFinger = scrollArray[1];
		ScrollLeftEdge = scrollArray[2];
		ScrollRightEdge = scrollArray[3];
	}
}
