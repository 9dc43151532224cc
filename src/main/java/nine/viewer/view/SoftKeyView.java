/*
 * A focusable view that reports itself as a text editor, so the soft keyboard can attach to it.
 * Its key listener passes volume keys to VolumeKeyListener and maps other key codes through
 * KeyManager. Presses and releases go to InputManager, while modifier keys are latched and
 * released in KeyManager. setNumkey asks for a numeric keyboard.
 */
package nine.viewer.view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import nine.viewer.hotkey.KeyManager;
import nine.viewer.manager.InputManager;
import nine.viewer.pointer.VolumeKeyListener;

public class SoftKeyView extends FrameLayout {

    private boolean mNumPad;
    private VolumeKeyListener mVolListener;
    private InputMethodManager imm;

    private OnKeyListener keyListener = new OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {

            // Volume keys skip the key mapping entirely.
            if (mVolListener.isVolumeKey(keyCode))
                   return mVolListener.onKey(v,keyCode,event);

            int val = KeyManager.GetValue(keyCode);

            // Unmapped keys are not consumed, so the system handles them. VALUE_EMPTY means the
            // key has no fixed value, and its character is taken from the event.
            if (val == KeyManager.VALUE_INVALID) return false;

            if (val == KeyManager.VALUE_EMPTY) {
                // A physically held shift uses the event's own meta state. Otherwise a shift
                // latched in KeyManager forces META_SHIFT_ON, so the 'a' key yields 'A'. A key
                // with no printable character (0) is not consumed.
                if (event.isShiftPressed()) {
                    val = event.getUnicodeChar();
                }
                else if (KeyManager.GetInstance().GetModifierStatus(KeyEvent.KEYCODE_SHIFT_LEFT)) {
                    val = event.getUnicodeChar(KeyEvent.META_SHIFT_ON);
                }
                else {
                    val = event.getUnicodeChar(0);
                }
                if (val == 0) return false;
            }

            switch (event.getAction()) {
                case KeyEvent.ACTION_MULTIPLE:
                case KeyEvent.ACTION_DOWN:
                    // ACTION_MULTIPLE is treated as a single press. Modifier keys are latched
                    // rather than sent.
                    if (KeyEvent.isModifierKey(keyCode))
                        KeyManager.GetInstance().PressModifier(keyCode);
                    else
                        InputManager.KeyPress(val);
                    break;
                case KeyEvent.ACTION_UP:
                    // Releasing a non-modifier also releases every latched modifier, so a latched
                    // modifier applies to one key only. For example, Ctrl then C sends Ctrl+C, and
                    // Ctrl is released after C.
                    if (KeyEvent.isModifierKey(keyCode))
                        KeyManager.GetInstance().ReleaseModifier(keyCode);
                    else {
                        InputManager.KeyRelease(val);
                        KeyManager.GetInstance().ReleaseModifiers();
                    }
                    break;
            }
            return true;
        }
    };

    public SoftKeyView(Context context) {
        super(context);
        init();
    }

    public SoftKeyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SoftKeyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    private void init() {
        // Focus in touch mode is needed so that requestFocus in showKeyboard succeeds on touch
        // devices.
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        mVolListener = new VolumeKeyListener();
        setOnKeyListener(keyListener);
    }

    public void setNumkey() {
        mNumPad = true;
    }

    public void showKeyboard(boolean show) {
        // The input method service is looked up lazily and cached. Hiding uses the window token,
        // so it needs no focus.
        if (imm == null)
            imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            if (show) {
                this.requestFocus();
                imm.showSoftInput(this, 0);
            } else
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // mNumPad is read only when the input connection is created, so setNumkey must come before
        // the keyboard attaches.
        if (mNumPad)
            outAttrs.inputType = InputType.TYPE_CLASS_NUMBER;
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_ACCESSORY_ACTION;
        outAttrs.privateImeOptions = "nm|flagNoExtractUi";
        return super.onCreateInputConnection(outAttrs);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // Returning true makes the input method treat this view as an editor, which showSoftInput
        // relies on.
        return true;
    }
}
