/*
 * Shows the stored hotkeys in a drawer that opens from the end side. After each load the list
 * starts with a placeholder entry (value -1), followed by the hotkeys stored for the current OS.
 * Tapping a stored hotkey sends it, and long-pressing it opens the editor. Tapping the placeholder
 * opens the editor to add a hotkey, and long-pressing it offers to delete them all. loadHotkey
 * rebuilds the list on resume, on drawer open and after each edit or clear.
 */
package nine.viewer.hotkey;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

import nine.controller.R;
import nine.material.Utils;
import nine.viewer.manager.VncFragment;
import nine.viewer.pc.PcPref;
import nine.viewer.pc.Profile;
import nine.viewer.settings.AppPref;

public class HotkeyDrawerFragment extends Fragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.drawer_hotkey, container, false);

		this.setHotkeyList(root);

		return root;
	}

	/**
	 * Created in onCreateView. loadHotkey dereferences it, so reloads must come after view
	 * creation.
	 */
	private HotkeyAdapter adapter;

	private void setHotkeyList(View root)
	{
		adapter = new HotkeyAdapter(this.getActivity());

		ListView lvKey = root.findViewById(R.id.listHotkey);

		lvKey.setAdapter(adapter);

		lvKey.setOnItemClickListener(new ListView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				Hotkey key = adapter.getItem(position);
				// Value -1 marks the placeholder row. With more than two rows (the placeholder
				// plus at least two hotkeys), ShowUpgradeDialog is called first, and the editor
				// opens only if it returns false.
				if (key.value == -1)
				{
					if (adapter.getCount() > 2)
						if (Utils.Action.ShowUpgradeDialog(HotkeyDrawerFragment.this.getContext()))
							return;
					showEditor(key);
					return;
				}

				// The new Handler is bound to the looper of the thread handling the click.
				BasicShortkey.SendHotkey(key, AppPref.LauncherDelay, new Handler());
			}
		});

		lvKey.setOnItemLongClickListener(new ListView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				Hotkey key = adapter.getItem(position);
				// Returning true consumes the long press, so no click fires after it.
				if (key.value == -1) showClearDialog();
				else showEditor(key);
				return true;
			}
		});
	}

	@Override
	public void onResume()
	{
		super.onResume();
		this.loadHotkey();
	}

	private void showWarningDialog()
	{
		Activity activity = this.getActivity();

		if (activity == null)
			return;

		// The flag defaults to true, so the note is shown once. It is cleared right after show(),
		// before the user dismisses the dialog.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (!pref.getBoolean("firsttime_hotkey", true))
			return;
		new AlertDialog.Builder(this.getActivity())
				.setTitle("\uD83D\uDCC3 Note")
				.setMessage(R.string.key_mod_note)
				.setPositiveButton("Dismiss", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{ dialog.dismiss(); }
				})
				.setCancelable(false)
				.show();
		pref.edit().putBoolean("firsttime_hotkey", false).apply();
	}

	private void loadHotkey()
	{
		// Clearing first means repeated loads never duplicate rows. The placeholder is added first
		// so it stays at position 0, which the click handlers rely on.
		this.adapter.keyList.clear();

		Hotkey placeholder = new Hotkey();
		placeholder.value = -1;
		this.adapter.keyList.add(placeholder);

		// No OS set: fall back to the default
		int os = VncFragment.GetOS();
		if (os == Profile.OS_UNKNOWN) os = PcPref.DefaultOS;

		// The filter takes the OS code as a string, for example 2 becomes "2".
		List<Hotkey> keyList = Hotkey.DB.GetInstance(this.getActivity()).filter("" + os);
		this.adapter.keyList.addAll(keyList);
		this.adapter.notifyDataSetChanged();
	}

	private void showEditor(Hotkey key)
	{
		if (this.getActivity() == null)
			return;

		// Reloads the list after the dialog saves or deletes.
		final HotkeyEditDialog.DialogResultListener listener = new HotkeyEditDialog.DialogResultListener()
		{
			@Override
			public void onResult()
			{
				HotkeyDrawerFragment.this.loadHotkey();
			}
		};

		// Handed to the dialog's label field, so tapping that field raises the soft keyboard.
		final View.OnClickListener clickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				HotkeyDrawerFragment.this.showKeyboard(v, true);
			}
		};

		// The dialog builds and shows itself in its constructor.
		new HotkeyEditDialog(
				this.getActivity(),
				this.getView(),
				key,
				listener,
				clickListener);
	}

	/**
	 * Looked up on first use and reused after that.
	 */
	private InputMethodManager imm;

	private void showKeyboard(View v, boolean isShow)
	{
		if (v == null) return;
		if (imm == null) imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
		{
			if (isShow) imm.showSoftInput(v, 0);
			else imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	private void showClearDialog()
	{
		// The clear dialog is offered only when at least two hotkeys follow the placeholder.
		if (this.adapter.getCount() < 3) return;
		if (this.getActivity() == null) return;

		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		builder.setMessage("\u26D4\uFE0F Delete all hotkeys");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Hotkey.DB.GetInstance(HotkeyDrawerFragment.this.getActivity()).clear();
				loadHotkey();
			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.show();
	}

	private DrawerLayout drawer;

	public void setDrawerLayout(DrawerLayout drawer)
	{ this.drawer = drawer; }

	public void openDrawer()
	{
		if (this.drawer == null) return;
		// Checking visibility first makes a call while the drawer is already open do nothing;
		// closeDrawer works the same way.
		if (!this.drawer.isDrawerVisible(Gravity.END))
			this.drawer.openDrawer(Gravity.END);
	}

	public void closeDrawer()
	{
		if (this.drawer == null) return;
		if (this.drawer.isDrawerVisible(Gravity.END))
			this.drawer.closeDrawer(Gravity.END);
	}

	public void lockDrawer(boolean isLock)
	{
		if (this.drawer == null) return;
		this.drawer.setDrawerLockMode(isLock ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.END);
	}

	public void onOpen()
	{
		// InitDB runs before the reload, so the list is read after it. The one-time note follows.
		DefaultKey.InitDB(this.getActivity());
		this.loadHotkey();
		this.showWarningDialog();
	}

	public void onClose()
	{
		// Uses the fragment's root view for the window token when the drawer closes.
		this.showKeyboard(this.getView(), false);
	}
}
