/*
 * Edits the modifier-key mapping for one OS. The "os" argument chooses a private preference file
 * and an OS code, and the shared modifier names switch to that OS while the screen is open.
 * ModPref is bound to that file and opens an edit dialog for the shift, ctrl, meta or alt entry.
 * After each save the names and values are re-applied, the activity result is set to OK, and the
 * file is rebound.
 */
package nine.viewer.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import nine.controller.R;
import nine.viewer.hotkey.ModPref;
import nine.viewer.manager.VncFragment;
import nine.viewer.pc.Profile;

public class ModPrefFragment extends PreferenceFragmentCompat {

	public static final String PREF_LINUX = "preflinux";
	public static final String PREF_MAC = "prefmac";
	public static final String PREF_WIN = "prefwin";

	private ModPref modpref;

	private String prefname;
	private int os;

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.pref_mod);

		// Windows applies when the argument is missing or unknown.
		prefname = PREF_WIN;
		os = Profile.OS_WIN;

		// The arguments bundle must be set before creation, as MainPrefFragment does; a missing
		// bundle would throw here.
		String key = getArguments().getString("os");
		if (key != null) {
			if (key.equals(MainPrefFragment.KEY_MAC)) {
				prefname = PREF_MAC;
				os = Profile.OS_MAC;
			}
			else if (key.equals(MainPrefFragment.KEY_LINUX)) {
				prefname = PREF_LINUX;
				os = Profile.OS_LINUX;
			}
		}
		// Switches the shared modifier names to the OS being edited; onDestroy switches them back.
		ModPref.SetModifierName(getActivity(),os);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Each OS has its own private file (PREF_WIN, PREF_MAC or PREF_LINUX), so the three
		// mappings never overwrite one another.
		SharedPreferences file = getActivity().getSharedPreferences(prefname, Context.MODE_PRIVATE);

		modpref = new ModPref(getPreferenceManager(),modChangeListener);
		modpref.setSharedPref(file,os);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The shared names and values belong to the session again: the connected PC's OS.
		ModPref.SetModifierName(getActivity(), VncFragment.GetOS());
		ModPref.SetModifierValue(getActivity(), VncFragment.GetOS());
	}

	@Override
	public boolean onPreferenceTreeClick(Preference preference) {
		final String prefid = preference.getKey();
		switch (prefid) {
			case ModPref.KEY_SHIFT:
			case ModPref.KEY_CTRL:
			case ModPref.KEY_META:
			case ModPref.KEY_ALT:
				modpref.showEditDialog(getActivity(),prefid);
				break;
		}
		// Returns true for every click, so no preference on this screen gets default handling.
		return true;
	}

	private ModPref.ModChangeListener modChangeListener = new ModPref.ModChangeListener() {
		@Override
		public void onPrefSave(Preference pref) {
			// After a save, both names and values are re-applied for the edited OS. RESULT_OK
			// tells the caller that something changed, and rebinding the file makes ModPref show
			// the saved data.
			ModPref.SetModifierName(getActivity(),os);
			ModPref.SetModifierValue(getActivity(),os);
			getActivity().setResult(Activity.RESULT_OK);
			SharedPreferences file = getActivity().getSharedPreferences(prefname,Context.MODE_PRIVATE);
			modpref.setSharedPref(file,os);
		}
	};

}
