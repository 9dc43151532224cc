/*
 * Hosts the main settings list. Once the activity exists it builds the PcPref and AppPref helpers,
 * it opens a modifier editor for the OS item tapped, and while paused it stops both helpers
 * listening and reloads their settings into static fields.
 */
package nine.viewer.settings;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import nine.controller.R;
import nine.material.vending.StoreActivity;
import nine.viewer.pc.PcPref;

public class MainPrefFragment extends PreferenceFragmentCompat {

	private PcPref pcPref;
	private AppPref appPref;

	static final String KEY_MAC = "os_mac";
	static final String KEY_LINUX = "os_linux";
	static final String KEY_WINDOWS = "os_windows";

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.pref_main);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The helpers are built here rather than in onCreatePreferences because they need the
		// activity; the preference tree is already inflated by this point.
		pcPref = new PcPref(getActivity(),getPreferenceManager());
		appPref = new AppPref(getActivity(),getPreferenceManager());
	}
	@Override
	public boolean onPreferenceTreeClick(Preference preference) {
		final String os = preference.getKey();
		// The three OS keys open a ModPrefFragment, passing the tapped key as the "os" argument.
		// The back stack entry lets Back return here. Any other key returns false and gets default
		// handling.
		switch (os) {
			case KEY_WINDOWS:
			case KEY_MAC:
			case KEY_LINUX:
				PreferenceFragmentCompat fragment = new ModPrefFragment();
				Bundle args = new Bundle();
				args.putString("os", os);
				fragment.setArguments(args);
				FragmentManager fr = getFragmentManager();
				FragmentTransaction ft = fr.beginTransaction();
				ft.replace(R.id.container, fragment);
				ft.addToBackStack("os");
				ft.commit();
				return true;
		}

		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
		pcPref.pause();
		appPref.pause();
		// The reload runs after the listeners are removed, so the static snapshots hold the final
		// edits. PcPref also receives the premium level.
		AppPref.SetAPPSettings(getActivity());
		PcPref.SetVNCSettings(getActivity(),StoreActivity.PremiumUserLvl(getActivity()));
	}

	@Override
	public void onResume() {
		super.onResume();
		pcPref.resume();
		appPref.resume();
	}
}
