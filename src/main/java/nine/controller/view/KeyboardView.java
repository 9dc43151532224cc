/*
 * Shows an on-screen PC-style keyboard that sends each tap to InputManager as a key value and
 * echoes printable and editing keys into a preview EditText. Three parallel arrays describe each
 * button: its id, its Android key code, and whether it prints a character. Each button's tag holds
 * its index into them. Shift, Ctrl, Meta and Alt are latched or held through the KeyManager
 * singleton, while caps lock is tracked locally. The two states combine in isShift, which drives
 * both the key labels and the sent character. The view is always gone in portrait and slides in or
 * out in landscape, reporting each change to an optional listener.
 */
package nine.controller.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import nine.controller.R;
import nine.controller.activity.MainActivity;
import nine.material.Utils;
import nine.viewer.hotkey.BasicShortkey;
import nine.viewer.hotkey.KeyManager;
import nine.viewer.hotkey.ModPref;
import nine.viewer.manager.InputManager;
import nine.viewer.pointer.VolumeKeyListener;
import nine.viewer.settings.AppPref;
import nine.viewer.view.OnLongHoldListener;

public class KeyboardView extends FrameLayout  {

    /**
     * Called with true after show makes the keyboard visible, and with false after hide or a
     * portrait configuration makes it gone.
     */
    public interface KeyboardListener {
        void onVisibilityChange(boolean visible);
    }

    /**
     * Used only to reach the hosting MainActivity for the hotkey drawer; while it is null, the
     * Hotkey button does nothing.
     */
    private ViewFragment main;
    private KeyboardListener listener;
    private EditText txtEdit;
    /**
     * Caps state kept here rather than in KeyManager; it flips on each Caps tap or long press and
     * inverts the shift decision for letters in isShift.
     */
    private boolean mCaplock;
    /**
     * Fetched lazily on the first showKeyboard call.
     */
    private InputMethodManager imm;

    /**
     * Button ids in layout order. Index i here, in keycodes and in isUnicodes describes the same
     * key, so all three arrays must keep the same length and order.
     */
    private final int[] btns = { R.id.btnEsc, R.id.btnF1, R.id.btnF2, R.id.btnF3,  R.id.btnF4, R.id.btnF5, R.id.btnF6,
            R.id.btnF7, R.id.btnF8, R.id.btnF9, R.id.btnF10, R.id.btnF11, R.id.btnF12, R.id.btnDelete,
            R.id.btnGrave, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9, R.id.btn0, R.id.btnMinus, R.id.btnEqual, R.id.btnBackspace,
            R.id.btnTab, R.id.btnQ, R.id.btnW, R.id.btnE,  R.id.btnR, R.id.btnT, R.id.btnY, R.id.btnU,  R.id.btnI, R.id.btnO,  R.id.btnP, R.id.btnBraketL,  R.id.btnBraketR, R.id.btnBackslash,
            R.id.btnCaps, R.id.btnA, R.id.btnS, R.id.btnD, R.id.btnF,  R.id.btnG,  R.id.btnH,  R.id.btnJ, R.id.btnK,  R.id.btnL, R.id.btnSemicolon, R.id.btnApostrophe, R.id.btnEnter,
            R.id.btnShift, R.id.btnZ,  R.id.btnX,  R.id.btnC, R.id.btnV,  R.id.btnB, R.id.btnN, R.id.btnM, R.id.btnComma,  R.id.btnPeriod,  R.id.btnSlash, R.id.btnArrowUp,
            R.id.btnFn, R.id.btnCtrl, R.id.btnMeta, R.id.btnAlt,  R.id.btnSpace,  R.id.btnSysRq, R.id.btnHotkey,  R.id.btnArrowLeft,  R.id.btnArrowDown,  R.id.btnArrowRight };

    /**
     * Key code for each button. The Hotkey button maps to KEYCODE_BREAK and Fn maps to
     * KEYCODE_FUNCTION; the click listener treats these as commands, opening the drawer or hiding,
     * not as keys.
     */
    private final int[] keycodes = { KeyEvent.KEYCODE_ESCAPE, KeyEvent.KEYCODE_F1, KeyEvent.KEYCODE_F2, KeyEvent.KEYCODE_F3, KeyEvent.KEYCODE_F4, KeyEvent.KEYCODE_F5, KeyEvent.KEYCODE_F6,
            KeyEvent.KEYCODE_F7, KeyEvent.KEYCODE_F8, KeyEvent.KEYCODE_F9, KeyEvent.KEYCODE_F10, KeyEvent.KEYCODE_F11, KeyEvent.KEYCODE_F12, KeyEvent.KEYCODE_FORWARD_DEL,
            KeyEvent.KEYCODE_GRAVE, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_MINUS, KeyEvent.KEYCODE_EQUALS, KeyEvent.KEYCODE_DEL,
            KeyEvent.KEYCODE_TAB, KeyEvent.KEYCODE_Q, KeyEvent.KEYCODE_W, KeyEvent.KEYCODE_E, KeyEvent.KEYCODE_R, KeyEvent.KEYCODE_T, KeyEvent.KEYCODE_Y, KeyEvent.KEYCODE_U, KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_O, KeyEvent.KEYCODE_P, KeyEvent.KEYCODE_LEFT_BRACKET, KeyEvent.KEYCODE_RIGHT_BRACKET, KeyEvent.KEYCODE_BACKSLASH,
            KeyEvent.KEYCODE_CAPS_LOCK, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_F, KeyEvent.KEYCODE_G, KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_J, KeyEvent.KEYCODE_K, KeyEvent.KEYCODE_L, KeyEvent.KEYCODE_SEMICOLON, KeyEvent.KEYCODE_APOSTROPHE, KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_Z, KeyEvent.KEYCODE_X, KeyEvent.KEYCODE_C, KeyEvent.KEYCODE_V, KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_N, KeyEvent.KEYCODE_M, KeyEvent.KEYCODE_COMMA, KeyEvent.KEYCODE_PERIOD, KeyEvent.KEYCODE_SLASH, KeyEvent.KEYCODE_DPAD_UP,
            KeyEvent.KEYCODE_FUNCTION, KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_META_LEFT, KeyEvent.KEYCODE_ALT_LEFT, KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_SYSRQ, KeyEvent.KEYCODE_BREAK, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT };

    /**
     * True where the key yields a printable character. Such keys are relabelled in setKeys and
     * echoed into the preview; keys marked false keep their layout label.
     */
    private final boolean[] isUnicodes = { false, false, false, false,  false, false, false,  false, false, false, false, false, false, false,
                                true, true, true, true, true, true, true, true, true, true, true, true, true, false,
                            false, true, true, true, true, true, true, true,  true,  true, true, true,true, true,
                            false, true, true, true, true, true, true, true, true, true, true, true, false,
                            false, true, true, true, true, true, true, true, true, true, true, false,
                            false,false, false, false, false, false, false, false, false, false};

    /**
     * A long press holds Shift, Ctrl, Meta or Alt instead of latching them, and toggles caps just
     * as a tap does. Fn and Hotkey return false, and any other key defers to OnLongHoldListener.
     */
    private OnLongHoldListener holdListener = new OnLongHoldListener() {

        @Override
        public boolean onLongClick(View view) {
            // The tag is the array index set in setKeys.
            int ind = (int) view.getTag();
            int keycode = keycodes[ind];

            switch (keycode) {
                case KeyEvent.KEYCODE_PICTSYMBOLS:
                    return false;
                case KeyEvent.KEYCODE_ALT_LEFT:
                case KeyEvent.KEYCODE_SHIFT_LEFT:
                case KeyEvent.KEYCODE_CTRL_LEFT:
                case KeyEvent.KEYCODE_META_LEFT:
                {
                    KeyManager.GetInstance().HoldModifier(keycode);
                    return true;
                }
                case KeyEvent.KEYCODE_CAPS_LOCK:
                    toggleCapsLock();
                    return true;
                case KeyEvent.KEYCODE_FUNCTION: //hide keyboard
                case KeyEvent.KEYCODE_BREAK: //open hotkey drawer
                    return false;
            }

            return super.onLongClick(view);
        }
    };


    /**
     * Handles a tap. Command keys are dispatched first; otherwise it picks the shift state, echoes
     * into the preview, resolves the value to send, sends it and releases the modifiers.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Refocuses the preview on every tap, since echoed keys are dispatched into it below.
            if (!txtEdit.hasFocus())
                txtEdit.requestFocus();

            int ind = (int) view.getTag();
            int keycode = keycodes[ind];

            switch (keycode) {
                case KeyEvent.KEYCODE_PICTSYMBOLS:
                    return;
                case KeyEvent.KEYCODE_ALT_LEFT:
                case KeyEvent.KEYCODE_SHIFT_LEFT:
                case KeyEvent.KEYCODE_CTRL_LEFT:
                case KeyEvent.KEYCODE_META_LEFT:
                {
                    // A tap latches the modifier; the next ordinary tap reaches ReleaseModifiers
                    // at the end of this method.
                    KeyManager.GetInstance().ToggleModifier(keycode);
                    return;
                }
                case KeyEvent.KEYCODE_CAPS_LOCK:
                    toggleCapsLock();
                    return;
                case KeyEvent.KEYCODE_BREAK: //open hotkey drawer
                    if (main != null && main.getActivity() != null) {
                        ((MainActivity) main.getActivity()).openDrawerHotkey();
                    }
                    return;
                case KeyEvent.KEYCODE_FUNCTION: //hide keyboard
                    hide();
                    return;
                // Enter clears the preview, then falls through to be sent like any key. It is not
                // echoed, since it is neither printable nor an edit key.
                case KeyEvent.KEYCODE_ENTER:
                    txtEdit.getText().clear();
                    break;
            }

            long eventTime = SystemClock.uptimeMillis();

            // Example: with Shift latched and caps on, a letter gets 0, so it is typed in
            // lowercase.
            int metaState = isShift(keycode) ? KeyEvent.META_SHIFT_ON : 0;

            KeyEvent evtDown = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, keycode, 0, metaState);

            //add composing string to preview
            if (!KeyManager.GetInstance().IsModifierOn() || metaState == KeyEvent.META_SHIFT_ON) {
                if (isUnicodes[ind])
                    txtEdit.dispatchKeyEvent(evtDown);
                else if (isEditKey(keycode)) {
                    // Edit keys are dispatched without meta state, so arrows move the preview
                    // cursor and Backspace deletes there.
                    KeyEvent e = new KeyEvent(KeyEvent.ACTION_DOWN, keycode);
                    txtEdit.dispatchKeyEvent(e);
                }
            }

            //get the value to send
            int value = KeyManager.GetValue(keycode);

            if (value == 0)
                value = evtDown.getUnicodeChar(metaState);

            //send
            InputManager.KeyTap(value);

            // Runs after every sent key, including Enter, so a latched modifier applies to one tap
            // only.
            KeyManager.GetInstance().ReleaseModifiers();
        }
    };

    /**
     * On the Send action, the whole preview text goes to InputManager.SendText, the paste shortcut
     * follows, and the preview is cleared. Other actions return false so the editor's default
     * handling runs.
     */
    TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView txtView, int actionId, KeyEvent keyEvent) {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                InputManager.SendText(txtEdit.getText().toString());
                BasicShortkey.Paste();
                txtEdit.getText().clear();
            }
            else
                return false;

            return true;
        }
    };

    public KeyboardView(Context context) {
        super(context);
        init(context);
    }

    public KeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public KeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Inflates the layout unattached, then adds it. In the layout editor it stops after addView,
     * leaving the bare layout without listeners or theme colours.
     */
    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.view_keyboard, this, false);

        txtEdit = view.findViewById(R.id.txtPreview);
        txtEdit.setOnEditorActionListener(actionListener);
        txtEdit.setOnKeyListener(new VolumeKeyListener());
        // Tapping the preview raises the soft keyboard.
        txtEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showKeyboard(true);
            }
        });

        Button btnClear = view.findViewById(R.id.btnClear);

        // The first press clears the text; a press on an already empty preview hides the soft
        // keyboard instead.
        btnClear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (txtEdit.getText().length() > 0)
                    txtEdit.getText().clear();
                else
                    showKeyboard(false);
            }
        });

        View v = view.findViewById(R.id.btnSpace);
        v.setSelected(true);

        addView(view);

        if (isInEditMode())
            return;

        // setKeys must run before setModifierKeys, because setModifierKey reads the index tag that
        // setKeys assigns.
        setKeys();
        setModifierKeys();
        setTheme();

        // Applies the orientation rule at once, so a portrait start leaves the view gone.
        toggleVisibility();
    }

    /**
     * Attaches both listeners and the index tag to every button, and relabels printable ones with
     * the character they would produce now; btnA shows "A" while caps is on. It reruns after every
     * caps or modifier change.
     */
    private void setKeys() {
        for (int i = 0; i < btns.length; i++) {
            View v = findViewById(btns[i]);
            v.setOnLongClickListener(holdListener);
            v.setOnClickListener(clickListener);
            v.setTag(i);

            if ((v instanceof Button) && isUnicodes[i]) {
                boolean isShift = isShift(keycodes[i]);
                KeyEvent e = new KeyEvent(KeyEvent.ACTION_DOWN, keycodes[i]);
                // getUnicodeChar returns a code point, which toChars turns into one or two chars.
                char[] c = Character.toChars(e.getUnicodeChar(isShift ? KeyEvent.META_SHIFT_ON : 0));
                ((Button) v).setText(String.valueOf(c));
            }
        }
    }

    /**
     * Tints every key in the icon colour that contrasts with the current theme: light on dark,
     * dark on light.
     */
    private void setTheme() {
        int color = Utils.Resource.IsDarkTheme(getContext()) ? R.color.LightIcon : R.color.DarkIcon;
        int c = Utils.Resource.GetColor(getContext(), color);

        for (int i = 0; i < btns.length; i++) {
            View v = findViewById(btns[i]);

            if (v instanceof ImageButton)
                ((ImageButton) v).setColorFilter(c);
            else if (v instanceof Button)
                ((Button) v).setTextColor(c);
        }
    }

    protected void setMainFragment(ViewFragment main) {
        this.main=main;
    }

    public void setVisibilityChangeListener(KeyboardListener l) {
        listener = l;
    }

    /**
     * Focus follows visibility. The null check covers calls made before init has found the
     * preview.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        if (txtEdit == null)
            return;

        if (visibility == View.VISIBLE)
            txtEdit.requestFocus();
        else
            txtEdit.clearFocus();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reapplies the orientation rule after every configuration change, such as a rotation.
        toggleVisibility();
    }

    /**
     * In portrait the view goes GONE without animation, and the listener is told. In landscape it
     * is shown only when AppPref.RotateSwitch is set; otherwise the current visibility stays.
     */
    private void toggleVisibility() {
        boolean portrait =  getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        if (portrait) { //never shown in portrait
            setVisibility(View.GONE);

            if (listener != null)
                listener.onVisibilityChange(false);

        }
        else if (AppPref.RotateSwitch)
            show();
    }

    /**
     * Returns false only in portrait. It returns true when the view is already visible, with no
     * animation or listener call, or when it has just been shown.
     */
    public boolean show() {
        //rotated to portrait
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            return false;

        if (getVisibility() == VISIBLE)
            return true;

        setVisibility(VISIBLE);

        Animation slideUp = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up_show);
        startAnimation(slideUp);

        if (listener != null)
            listener.onVisibilityChange(true);

        return true;
    }

    public void hide() {
        if (getVisibility() == GONE)
            return;

        Animation slideDown = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down_hide);
        startAnimation(slideDown);

        setVisibility(GONE);

        if (listener != null)
            listener.onVisibilityChange(false);
    }

    /**
     * Shows or hides the soft keyboard for the preview; if no InputMethodManager is available, it
     * does nothing.
     */
    private void showKeyboard(boolean show) {
        if (imm == null)
            imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null) {
            if (show)
                imm.showSoftInput(txtEdit, 0);
            else
                imm.hideSoftInputFromWindow(txtEdit.getWindowToken(), 0);
        }
    }

    /**
     * Colours are refreshed first, then labels, because the shift state changes which characters
     * the keys print.
     */
    public void onModifierChange() {
        setModifierKeys();
        setKeys();
    }

    //update color for 4 modifier keys
    public void setModifierKeys() {
        setModifierKey(findViewById(R.id.btnShift));
        setModifierKey(findViewById(R.id.btnCtrl));
        setModifierKey(findViewById(R.id.btnMeta));
        setModifierKey(findViewById(R.id.btnAlt));
    }

    /**
     * Colour priority: held keys use LightIcon, latched but not held keys use the accent, and all
     * others use the theme icon colour. Only held keys are marked selected.
     */
    private void setModifierKey(View v) {

        int iColor = Utils.Resource.IsDarkTheme(getContext()) ? R.color.LightIcon : R.color.DarkIcon;

        int pressed = Utils.Resource.GetColor(getContext(), iColor);
        int selected = Utils.Resource.GetColor(getContext(), R.color.ColorAccent);
        int held = Utils.Resource.GetColor(getContext(), R.color.LightIcon);

        int ind = (int) v.getTag();
        int keycode = keycodes[ind];

        boolean stick = KeyManager.GetInstance().GetModifierStatus(keycode);
        boolean hold = KeyManager.GetInstance().GetModifierHoldStatus(keycode);

        //set color by status
        if (stick && !hold)
            pressed = selected;
        else if (hold)
            pressed = held;

        // ImageButtons get ModPref.MetaIcon; any other modifier view must be a Button and is
        // labelled with ModPref's name for that key code.
        if (v instanceof ImageButton) {
            ImageButton iv = (ImageButton) v;

            iv.setImageResource(ModPref.MetaIcon);
            iv.setColorFilter(pressed);
        }
        else {
            Button b = (Button) v;

            b.setText(ModPref.GetModifierName(keycode));
            b.setTextColor(pressed);
        }

        v.setSelected(hold);
    }

    /**
     * Flips caps, recolours and selects the Caps key, then relabels every key so letters show the
     * new case.
     */
    private void toggleCapsLock() {
        mCaplock = !mCaplock;
        int iColor = Utils.Resource.IsDarkTheme(getContext()) ? R.color.LightIcon : R.color.DarkIcon;
        int dark = Utils.Resource.GetColor(getContext(), iColor);
        int light = Utils.Resource.GetColor(getContext(), R.color.LightIcon);

        Button btnCaps = findViewById(R.id.btnCaps);
        btnCaps.setTextColor(mCaplock ? light : dark);
        btnCaps.setSelected(mCaplock);

        setKeys();
    }

    /**
     * Shift counts only when no Ctrl, Meta or Alt is latched. Caps lock applies to letters only
     * and cancels an active shift. Example: caps on with no shift gives true for KEYCODE_Q but
     * false for KEYCODE_1.
     */
    private boolean isShift(int keycode) {
        KeyManager m = KeyManager.GetInstance();

        boolean isShift = m.GetModifierStatus(KeyEvent.KEYCODE_SHIFT_LEFT) || m.GetModifierStatus(KeyEvent.KEYCODE_SHIFT_RIGHT);
        isShift = isShift && !m.GetModifierStatus(KeyEvent.KEYCODE_CTRL_LEFT)
                && !m.GetModifierStatus(KeyEvent.KEYCODE_META_LEFT)
                && !m.GetModifierStatus(KeyEvent.KEYCODE_ALT_LEFT);

        KeyEvent e = new KeyEvent(KeyEvent.ACTION_DOWN, keycode);

        // Uses the unshifted character, so '1' is not a letter and caps leaves digits and symbols
        // alone.
        boolean isCapsOn = mCaplock && Character.isLetter(e.getUnicodeChar());

        return (isShift && !isCapsOn) || (!isShift && isCapsOn);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Passes every touch to the hold listener before the buttons receive it, so it sees the
        // touch stream of all keys.
        holdListener.onInterceptTouchEvent(ev);

        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Non-printable keys that still act inside the preview. Space is listed because its isUnicodes
     * entry is false.
     */
    private boolean isEditKey(int keycode) {
        return keycode == KeyEvent.KEYCODE_DPAD_LEFT
                || keycode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keycode == KeyEvent.KEYCODE_SPACE
                || keycode == KeyEvent.KEYCODE_DEL;
    }
}
