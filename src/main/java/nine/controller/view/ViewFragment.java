/*
 * Hosts the main remote-control screen: a touch pad area, a sliding panel of soft keys, the
 * toolbar and a full keyboard overlay. onCreateView only looks up views. onActivityCreated wires
 * the listeners, registers with the KeyManager singleton and hands the fragment to the toolbar and
 * the keyboard, so those children depend on it. Touches pass through touchListener to a
 * HoverTouchListener, and modifier changes fan out from KeyManager to the info text, the toolbar
 * and the keyboard. onConnected, onDisconnected and onBackpress are the public entry points for
 * connection state and the back key, and the modifier listener is removed in onDestroyView.
 */
package nine.controller.view;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import nine.controller.R;
import nine.controller.activity.MainActivity;
import nine.material.Device;
import nine.material.Utils;
import nine.viewer.hotkey.KeyManager;
import nine.viewer.hotkey.ModPref;
import nine.viewer.manager.ClipboardService;
import nine.viewer.manager.InputManager;
import nine.viewer.manager.VncFragment;
import nine.viewer.pointer.HoverTouchListener;
import nine.viewer.settings.AppPref;
import nine.viewer.view.SoftKeyView;

public class ViewFragment extends Fragment
{
	/**
	 * Panel height in pixels, read from resources; touchListener applies it on the next touch
	 * whenever it differs from the slide layout's current height.
	 */
	int panelheight;
	HoverTouchListener hoverListener;
	View pointerArea;
	ImageButton btnDrawerLeft;
	ToolbarView toolbar;
	ImageView imgLogo;
    TextView txtInfo;
	KeyboardView fullKeyboard;
	MediaView mediaView;
	SoftKeyView numKey, softKey;
	SlidingUpPanelLayout slideLayout;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.view_main, container, false);
		
		pointerArea = v.findViewById(R.id.pointerArea);
		slideLayout = v.findViewById(R.id.slideLayout);
		btnDrawerLeft = v.findViewById(R.id.btnDrawerLeft);
		txtInfo = v.findViewById(R.id.txtInfo);
		imgLogo = v.findViewById(R.id.imgLogo);
		toolbar = v.findViewById(R.id.toolbarView);
		fullKeyboard = v.findViewById(R.id.keyboard);
		mediaView = v.findViewById(R.id.mediaKeyView);
		numKey = v.findViewById(R.id.numKeyView);
		numKey.setNumkey();		
		softKey = v.findViewById(R.id.softKeyView);
		
		// The root view and pointerArea share one touch listener, so touches outside the pointer
		// area also reach the hover handling.
		v.setOnTouchListener(touchListener);
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
	    super.onActivityCreated(savedInstanceState);
	    KeyManager.GetInstance().setModifierListener(modChangeListener);
	    
	    btnDrawerLeft.setOnClickListener(btnClickListener);	    
	    
		// Built here rather than in onCreateView because it needs the activity.
		hoverListener = new HoverTouchListener(getActivity(), null);
		pointerArea.setOnTouchListener(touchListener);
		InputManager.SetPointerEnable(true);
		
		panelheight = getResources().getDimensionPixelSize(R.dimen.panel_height);
		slideLayout.setPanelHeight(panelheight);
		
		// The toolbar ignores clicks until this call gives it the fragment.
		toolbar.setMainFragment(this);
		fullKeyboard.setMainFragment(this);
		fullKeyboard.setVisibilityChangeListener(visibilityListener);
		
	    setTheme();
	}
	
	private void setTheme()
	{
		boolean darktheme = Utils.Resource.IsDarkTheme(getContext());
		int id = darktheme ? R.color.LightIcon : R.color.DarkIcon;
		int color = Utils.Resource.GetColor(getActivity(), id);
		btnDrawerLeft.setColorFilter(color);
		
		// The logo follows the same rule as the icons: the light variant on a dark theme, the dark
		// variant otherwise.
		id = darktheme ? R.drawable.logo_light : R.drawable.logo_dark;
		imgLogo.setImageResource(id);
	}
	
	private KeyManager.ModifierListener modChangeListener = new KeyManager.ModifierListener()
	{
	    @Override
	    public void OnModifierChange()
	    {
	        // Shows txtInfo only while a modifier is held, then lets the toolbar and the full
	        // keyboard refresh their own modifier display.
	        boolean isOn = KeyManager.GetInstance().IsModifierOn();
	        txtInfo.setVisibility(isOn ? View.VISIBLE : View.GONE);
	        toolbar.onModifierChange();
	        fullKeyboard.onModifierChange();
	    }
	};
	
	private KeyboardView.KeyboardListener visibilityListener = new KeyboardView.KeyboardListener()
	{
		@Override
		public void onVisibilityChange(boolean visible)
		{
			if(getActivity() == null)
				return;
			
			// While the full keyboard is up, the sliding panel fades out and becomes INVISIBLE, so
			// it keeps its layout space; it fades back in when the keyboard hides. Fullscreen is
			// forced while the keyboard shows and otherwise follows AppPref.
			int vis = visible ? View.INVISIBLE : View.VISIBLE;
			int anim = visible ? android.R.anim.fade_out : android.R.anim.fade_in;
			Animation animation = AnimationUtils.loadAnimation(getActivity(), anim);
			
			slideLayout.startAnimation(animation);
			slideLayout.setVisibility(vis);
			
			// A hidden logo marks the connected state, so focus goes back to softKey only when the
			// keyboard closes during a connection.
			if(!visible && imgLogo.getVisibility() == View.GONE)
				softKey.requestFocus();
			
			Device.Fullscreen(getActivity(), visible || AppPref.Fullscreen);
			lockDrawer();
		}
	};

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// The app-wide KeyManager must not keep this fragment and its views once they are gone.
		KeyManager.GetInstance().removeModifierListener(modChangeListener);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The logo doubles as the disconnected marker, and touchListener and visibilityListener
		// test its visibility instead of querying the connection.
		imgLogo.setVisibility(VncFragment.IsConnected() ? View.GONE : View.VISIBLE);
		// FULL_SENSOR allows every rotation when the rotate preference is on; USER follows the
		// device's rotation setting otherwise.
		int rotate = AppPref.RotateSwitch ? ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR : ActivityInfo.SCREEN_ORIENTATION_USER;
		if(getActivity() != null)
			getActivity().setRequestedOrientation(rotate);
		lockDrawer();
		
		if(VncFragment.IsConnected())
			ClipboardService.SendText(getActivity(), false);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Only records the new height; touchListener applies it to the panel and the toolbar
		// margin on the next touch.
		panelheight = getResources().getDimensionPixelSize(R.dimen.panel_height);
	}
	
	private View.OnTouchListener touchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// While the full keyboard is visible, every touch is consumed and nothing reaches the
			// pad.
			if(fullKeyboard.getVisibility() == View.VISIBLE)
				return true;
			
			// Any touch brings back a panel hidden by the keyboard listener.
			if(slideLayout.getVisibility() != View.VISIBLE)
				slideLayout.setVisibility(View.VISIBLE);
			
			if(slideLayout.getPanelState() == PanelState.EXPANDED)
				softKey.showKeyboard(false);
			
			if(imgLogo.getVisibility() == View.GONE && !softKey.hasFocus())
				softKey.requestFocus();
			
			// Apply a panel height that changed after a configuration change
			if(panelheight != slideLayout.getPanelHeight())
			{
				slideLayout.setPanelHeight(panelheight);
				// The toolbar's bottom margin tracks the panel height so it sits above the
				// collapsed panel; the params object is edited in place and then set back so a new
				// layout pass runs.
				FrameLayout.LayoutParams para = (FrameLayout.LayoutParams)toolbar.getLayoutParams();
				para.bottomMargin = panelheight;
				toolbar.setLayoutParams(toolbar.getLayoutParams());
			}
			
			// The hover listener's result decides whether the event counts as consumed.
			return hoverListener.onTouch(v, event);
		}
	};
	
	private View.OnClickListener btnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if(v.getId() == R.id.btnDrawerLeft && getActivity() != null)
				((MainActivity)getActivity()).openDrawerMenu();
		}
	};
	
	public void lockDrawer()
	{
		if(getActivity() != null)
			((MainActivity) getActivity()).lockDrawer(false);
	}

	/**
	 * Switches only between COLLAPSED and EXPANDED; any other panel state is left unchanged.
	 */
	protected void toggleMediaKeys()
	{
		if(slideLayout.getPanelState() == PanelState.COLLAPSED)
			slideLayout.setPanelState(PanelState.EXPANDED);
		else if(slideLayout.getPanelState() == PanelState.EXPANDED)
			slideLayout.setPanelState(PanelState.COLLAPSED);
	}
	
	/**
	 * Order matters: the ModPref values and names for the remote OS are set before the toolbar
	 * popup and the keyboard modifier keys are rebuilt, so both pick up the new labels. Hiding the
	 * logo marks the connected state that the touch and keyboard code check.
	 */
	public void onConnected()
	{
		lockDrawer();
		ModPref.SetModifierValue(getActivity(), VncFragment.GetOS());
		ModPref.SetModifierName(getActivity(), VncFragment.GetOS());
		VncFragment.EnableStream(false);
		InputManager.Hover();
		toolbar.setModifierMenu();
		fullKeyboard.setModifierKeys();
		imgLogo.setVisibility(View.GONE);
		softKey.requestFocus();
		ClipboardService.SendText(getActivity(), false);
	}
	
	public void onDisconnected()
	{
	    imgLogo.setVisibility(View.VISIBLE);
	}
	
	public boolean onBackpress()
	{
		// Each back press first releases held modifiers, then closes the top layer: the full
		// keyboard, or else the expanded panel. Returns true when it used the press and false to
		// leave it to the caller.
		KeyManager.GetInstance().ForceReleaseModifiers();
		if(fullKeyboard.getVisibility() == View.VISIBLE)
		{
			fullKeyboard.hide();
			return true;
		}
		else if(slideLayout.getPanelState() == PanelState.EXPANDED) {
			slideLayout.setPanelState(PanelState.COLLAPSED);
			return true;
		}
		
		return false;
	}

	public boolean isFullKeyShow()
	{
		return fullKeyboard.getVisibility() == View.VISIBLE;
	}
}
