/*
 * Sends keyboard shortcuts to the remote machine as key taps through InputManager, wrapping each
 * tap in modifier presses on the KeyManager singleton. Each helper holds meta for macOS profiles
 * and ctrl otherwise, taps one key and then releases all modifiers. SendHotkey generalises this to
 * a stored Hotkey. It can leave the modifiers held, or, after a delay posted on a Handler, clear
 * the field, send a command text, paste and press Enter.
 */
package nine.viewer.hotkey;

import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;

import nine.viewer.manager.InputManager;
import nine.viewer.manager.VncFragment;
import nine.viewer.pc.Profile;

public class BasicShortkey {

    /**
     * Blocks the calling thread for delay ms, then taps Enter. It then releases any modifiers
     * still held, including ones a lockMod hotkey left pressed.
     */
    public static void Execute(final int delay) {
        SystemClock.sleep(delay);
        InputManager.KeyTap(KeyManager.GetValue(KeyEvent.KEYCODE_ENTER));
        KeyManager.GetInstance().ReleaseModifiers();
    }

    /**
     * Select-all followed by KEYCODE_DEL, with a 10 ms pause between the two steps.
     */
    public static void ClearText() {
        SelectAllText();
        SystemClock.sleep(10);
        InputManager.KeyTap(KeyManager.GetValue(KeyEvent.KEYCODE_DEL));
    }

    // macOS uses the meta modifier instead of ctrl
    public static void SelectAllText() {
        if (VncFragment.GetOS() == Profile.OS_MAC) {
            KeyManager.GetInstance().PressModifier(false, false, true, false);
        } else {
            KeyManager.GetInstance().PressModifier(false, true, false, false);
        }
        InputManager.KeyTap('a');
        KeyManager.GetInstance().ReleaseModifiers();
    }

    public static void Paste() {
        if (VncFragment.GetOS() == Profile.OS_MAC) {
            KeyManager.GetInstance().PressModifier(false, false, true, false);
        } else {
            KeyManager.GetInstance().PressModifier(false, true, false, false);
        }
        InputManager.KeyTap('v');
        KeyManager.GetInstance().ReleaseModifiers();
    }

    /**
     * On macOS, zoom is meta plus '=' or '-'. Other systems get ctrl held during a scroll whose
     * direction is passed as zoomIn.
     */
    public static void Zoom(boolean zoomIn) {
        if (VncFragment.GetOS() == Profile.OS_MAC) {
            KeyManager.GetInstance().PressModifier(false, false, true, false);
            InputManager.KeyTap(zoomIn ? '=' : '-');

        } else {
            KeyManager.GetInstance().PressModifier(false, true, false, false);
            InputManager.Scroll(zoomIn);
        }
        KeyManager.GetInstance().ReleaseModifiers();
    }

    public static void ZoomReset() {
        if (VncFragment.GetOS() == Profile.OS_MAC) {
            KeyManager.GetInstance().PressModifier(false, false, true, false);
        } else {
            KeyManager.GetInstance().PressModifier(false, true, false, false);
        }
        InputManager.KeyTap('0');
        KeyManager.GetInstance().ReleaseModifiers();
    }

    public static void Undo() {
        if (VncFragment.GetOS() == Profile.OS_MAC) {
            KeyManager.GetInstance().PressModifier(false, false, true, false);
        } else {
            KeyManager.GetInstance().PressModifier(false, true, false, false);
        }
        InputManager.KeyTap('z');
        KeyManager.GetInstance().ReleaseModifiers();
    }

    /**
     * A lockMod hotkey leaves its modifiers pressed and stops here, so its command and Enter are
     * never sent. Take the Windows default, meta+r: after delay ms the field is cleared, the
     * command text is sent and pasted, and Execute sleeps another delay before Enter. Enter
     * therefore lands about twice delay after the shortcut, on the handler's thread.
     */
    public static void SendHotkey(final Hotkey key, final int delay, Handler handler) {
        BasicShortkey.SendHotkey(key.shift, key.ctrl, key.meta, key.alt, key.lockMod, key.value);
        if (key.lockMod) return;
        if (key.command.isEmpty() && !key.executeCmd) return;

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!key.command.isEmpty()) {
                    BasicShortkey.ClearText();
                    InputManager.SendText(key.command);
                    BasicShortkey.Paste();
                }

                if (key.executeCmd) {
                    BasicShortkey.Execute(delay);
                }
            }
        }, delay);

    }

    /**
     * Modifiers go down before the tap. With shift, the key is swapped for its UnicodesShift entry
     * at GetPositionByValue(key) - 1. A position out of range, such as -1 from a result of 0,
     * keeps the key as given.
     */
    public static void SendHotkey(boolean shift, boolean ctrl, boolean meta, boolean alt, boolean lockMod, int key) {

        KeyManager.GetInstance().PressModifier(shift, ctrl, meta, alt);
        if (shift) {
            int position = KeyManager.GetPositionByValue(key) - 1;
            if (position >= 0 && position < KeyManager.UnicodesShift.length)
                key = KeyManager.UnicodesShift[position];
        }

        InputManager.KeyTap(key);
        if (!lockMod) KeyManager.GetInstance().ReleaseModifiers();
    }
}
