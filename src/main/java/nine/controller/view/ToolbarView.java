/*
 * Builds the remote-control toolbar, a collapsible strip of buttons whose taps are forwarded to
 * the owning ViewFragment and to the shared KeyManager singleton. init inflates the layout and
 * wires every button to one click listener. It then tints the buttons, builds the modifier popup
 * and syncs the modifier button, and it runs again after a configuration change. Clicks do nothing
 * until setMainFragment supplies the fragment. Modifier state lives in KeyManager, and the
 * fragment calls onModifierChange so the bar can swap between the lock button and the active
 * modifier label.
 */
package nine.controller.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import nine.controller.R;
import nine.controller.activity.MainActivity;
import nine.material.Device;
import nine.material.Utils;
import nine.viewer.hotkey.KeyManager;
import nine.viewer.hotkey.ModPref;
import nine.viewer.manager.ClipboardService;
import nine.viewer.settings.AppPref;

public class ToolbarView extends FrameLayout
{
	/**
	 * Owning fragment, which supplies the keyboards, the activity and the media panel; it stays
	 * null until setMainFragment runs, and the click listener ignores every tap until then.
	 */
	private ViewFragment main;
	private Button btnMod;
	private View barMenu;
	private ImageButton btnLock, btnExpand, btnCollapse, btnMediaKey, btnNumKey, btnKeyBoard, btnHotkey, btnPaste;
	private PopupMenu modMenu;
	
	public ToolbarView(Context context) {
		super(context);
		init(context);
	}

	public ToolbarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ToolbarView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}
	
	private void init(Context context)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with attachToRoot false and added by addView at the end of init, so the same
		// steps can rebuild the contents after removeAllViewsInLayout.
		View root = inflater.inflate(R.layout.view_toolbar, this, false);
		
		btnExpand = root.findViewById(R.id.btnExpand);
		btnExpand.setOnClickListener(clicklistener);
		// The bar starts expanded: the expand button is hidden and barMenu keeps whatever
		// visibility the layout gives it.
		btnExpand.setVisibility(View.GONE);
		barMenu = root.findViewById(R.id.barMenu);
		btnCollapse = root.findViewById(R.id.btnCollapse);
		btnCollapse.setOnClickListener(clicklistener);
		btnMod = root.findViewById(R.id.btnMod);
		btnMod.setOnClickListener(clicklistener);
		btnLock = root.findViewById(R.id.btnLock);
		btnLock.setOnClickListener(clicklistener);
		btnMediaKey = root.findViewById(R.id.btnKeyMedia);
		btnMediaKey.setOnClickListener(clicklistener);
		btnNumKey = root.findViewById(R.id.btnKeyNumPad);
		btnNumKey.setOnClickListener(clicklistener);
		btnKeyBoard = root.findViewById(R.id.btnKeyBoard);
		btnKeyBoard.setOnClickListener(clicklistener);
		btnHotkey = root.findViewById(R.id.btnHotkey);
		btnHotkey.setOnClickListener(clicklistener);
		btnPaste = root.findViewById(R.id.btnPaste);
		btnPaste.setOnClickListener(clicklistener);
		
		
		this.addView(root);
		
		setTheme();
		setModifierMenu();
		onModifierChange();
	}
	
	private void setTheme()
	{
		// A dark theme gets light icons and any other theme gets dark ones; the colour becomes the
		// text colour of btnMod and a colour filter on each image button.
		int id = Utils.Resource.IsDarkTheme(getContext()) ? R.color.LightIcon : R.color.DarkIcon;
		int	color = Utils.Resource.GetColor(getContext(), id);
		btnMod.setTextColor(color);
		btnLock.setColorFilter(color);
		btnPaste.setColorFilter(color);
		btnNumKey.setColorFilter(color);
		btnKeyBoard.setColorFilter(color);
		btnMediaKey.setColorFilter(color);
		btnHotkey.setColorFilter(color);
		btnExpand.setColorFilter(color);
		btnCollapse.setColorFilter(color);
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig)
	{
	    super.onConfigurationChanged(newConfig);
	    // Removing the old inflated tree first keeps init from stacking a second copy, and init
	    // then reloads resources and rebuilds the popup for the new configuration.
	    removeAllViewsInLayout();
	    init(getContext());
	}

	protected void setMainFragment(ViewFragment fragment) {
		main = fragment;
	}

	/**
	 * Rebuilds the modifier popup anchored to btnMod and relabels its items from ModPref.
	 * ViewFragment.onConnected calls it again after setting the names for the remote OS, so the
	 * labels follow them. It does nothing in the layout editor.
	 */
	public void setModifierMenu()
	{
		if(isInEditMode())
			return;
		
		modMenu = new PopupMenu(getContext(), btnMod);
		modMenu.setOnMenuItemClickListener(menuClickListener);
		modMenu.getMenuInflater().inflate(R.menu.menu_mod, modMenu.getMenu());
		
		Menu menu = modMenu.getMenu();
		// An exclusive checkable group, so at most one modifier item shows as checked.
		menu.setGroupCheckable(R.id.mod_group, true, true);
		int modKey = 0;
		for(int i=0; i<menu.size(); i++)
		{
			MenuItem item = menu.getItem(i);
			switch (item.getItemId()) {
				case R.id.mod_ctrl:	modKey = KeyEvent.KEYCODE_CTRL_LEFT;
					item.setTitle(ModPref.CtrlLabel); break;
				case R.id.mod_shift: modKey = KeyEvent.KEYCODE_SHIFT_LEFT;
					item.setTitle(ModPref.ShiftLabel); break;
				case R.id.mod_alt: modKey = KeyEvent.KEYCODE_ALT_LEFT;
					item.setTitle(ModPref.AltLabel); break;
				case R.id.mod_meta:	modKey = KeyEvent.KEYCODE_META_LEFT;
					item.setTitle(ModPref.MetaLabel); break;
			}
			
			// When KeyManager reports the mapped modifier as held, btnMod takes that item's label,
			// so a rebuilt menu keeps showing the current modifier.
			if(modKey != 0 && KeyManager.GetInstance().GetModifierStatus(modKey))
					btnMod.setText(item.getTitle());
		}
	}

	
	/**
	 * Maps the chosen item to its left-side key code, shows the item's label on btnMod and asks
	 * KeyManager to hold that key. Any other item returns false, which leaves the click
	 * unconsumed.
	 */
	private PopupMenu.OnMenuItemClickListener menuClickListener = new PopupMenu.OnMenuItemClickListener()
	{
		@Override
		public boolean onMenuItemClick(MenuItem item)
		{
			int key = 0;
			switch (item.getItemId()) {
				case R.id.mod_ctrl:	key = KeyEvent.KEYCODE_CTRL_LEFT; break;
				case R.id.mod_shift: key = KeyEvent.KEYCODE_SHIFT_LEFT; break;
				case R.id.mod_alt: key = KeyEvent.KEYCODE_ALT_LEFT; break;
				case R.id.mod_meta:	key = KeyEvent.KEYCODE_META_LEFT; break;
				default: return false;
			}
			
			btnMod.setText(item.getTitle());
			KeyManager.GetInstance().HoldModifier(key);
			return true;
		}
	};
	
	/**
	 * A visible expand button means the bar is collapsed, so the click shows barMenu and hides the
	 * expand button, and the reverse happens otherwise. Fullscreen is reapplied from AppPref after
	 * each flip; main is dereferenced here, which the click listener's null check covers.
	 */
	private void toggle()
	{
		boolean isExpand = btnExpand.getVisibility() == View.VISIBLE;
		barMenu.setVisibility( isExpand ? View.VISIBLE : View.GONE);
		btnExpand.setVisibility( isExpand ? View.GONE : View.VISIBLE);
		Device.Fullscreen(main.getActivity(), AppPref.Fullscreen);
		
		// Hint shown once, the first time the toolbar gets hidden
		if(!isExpand)
		{
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
			// The key defaults to true, so the hint shows on the first collapse and is then
			// switched off for good.
			if(pref.getBoolean("firsttime_hidetool", true))
			{
				Utils.Toast(getContext(), "Slide up for media keys");
				pref.edit().putBoolean("firsttime_hidetool", false).apply();
			}
		}
	}
	
	private View.OnClickListener clicklistener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if(main == null)
				return;
			
			switch(v.getId())
			{
				// The lock button opens the modifier popup; modMenu is null only when
				// setModifierMenu returned early in edit mode.
				case R.id.btnLock: 
					if(modMenu != null) modMenu.show();
					break;

				// Tapping the active modifier label releases all held modifiers, and KeyManager's
				// change callback then restores the lock button.
				case R.id.btnMod: KeyManager.GetInstance().ForceReleaseModifiers(); break;
				case R.id.btnCollapse: toggle(); break;
				case R.id.btnExpand: toggle(); break;
				case R.id.btnKeyBoard:
					if(!main.fullKeyboard.show())
						main.softKey.showKeyboard(true);
					break;
				case R.id.btnKeyNumPad:
					if(!main.fullKeyboard.show())
						main.numKey.showKeyboard(true);
					break;
				case R.id.btnKeyMedia:
					main.toggleMediaKeys(); break;
				case R.id.btnHotkey: 
					if(main.getActivity() != null)
						((MainActivity)main.getActivity()).openDrawerHotkey();
					break;
				case R.id.btnPaste:
					ClipboardService.SendText(main.getActivity(), true);
					break;
			}
		}
	};
	
	/**
	 * Reads the held modifier from KeyManager and shows either its name on btnMod or the lock
	 * button, never both. A key code of 0 means no modifier and gives an empty label; for example,
	 * with Ctrl held the label becomes ModPref's name for KEYCODE_CTRL_LEFT.
	 */
	protected void onModifierChange()
	{
		boolean isOn = KeyManager.GetInstance().IsModifierOn();
		int key = KeyManager.GetInstance().GetModifierOn();
		String nameMod = key == 0 ? "" : ModPref.GetModifierName(key);
		btnMod.setText(nameMod);
		btnMod.setSelected(isOn);
		btnMod.setVisibility(isOn ? View.VISIBLE : View.GONE);
		btnLock.setVisibility(isOn ? View.GONE : View.VISIBLE);
	}
}
