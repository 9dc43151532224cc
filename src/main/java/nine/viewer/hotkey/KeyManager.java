/*
 * Turns Android key codes into the integer values passed to InputManager, builds one name/value
 * table of selectable keys, and tracks four modifier keys (shift, ctrl, meta, alt). The static
 * part works as a lookup service. InitKeysNameValue fills KEY_NAMES and KEY_VALUES from the
 * character, desktop and function-key tables, and it must run before the position lookups, because
 * until then those arrays hold nulls and zeros. The instance part comes from GetInstance as a
 * single shared object. For each modifier it keeps a pressed flag and a held flag. Every press or
 * release path sends KeyPress or KeyRelease and then notifies the one registered ModifierListener.
 */
package nine.viewer.hotkey;

import android.view.KeyEvent;

import nine.viewer.manager.InputManager;

public class KeyManager {
    /**
     * Zero marks "no key". It is the first table entry, the result for key code 0, the default for
     * unmapped codes, and the value of the CUSTOM VALUE entry.
     */
    public static final int VALUE_EMPTY = 0;
    /**
     * Returned by GetValue for the back and camera keys, so callers can tell them apart from an
     * unmapped code, which yields VALUE_EMPTY.
     */
    public static final int VALUE_INVALID = -1;
    /**
     * Created lazily by GetInstance and then reused, so the modifier flags and listener are shared
     * by every caller.
     */
    private static KeyManager instance = null;
    /**
     * Has 47 characters: 26 letters, 10 digits and 11 punctuation marks. Each one's own char value
     * becomes its entry in KEY_VALUES.
     */
    private static final Character[] Unicodes = {
            'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z',
            '1', '2', '3', '4', '5', '6', '7', '8', '9', '0', '`', '-', '=', '[', ']', '\\', ';', '\'', ',', '.', '/',
    };
    /**
     * Has the same 47 entries, aligned by index with Unicodes, so index i holds the shifted form
     * of Unicodes[i] (for example 'a' pairs with 'A' and '1' with '!').
     */
    protected static final Character[] UnicodesShift = {
            'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z',
            '!', '@', '#', '$', '%', '^', '&', '*', '(', ')', '~', '_', '+', '{', '}', '|', ':', '"', '<', '>', '?'
    };
    /**
     * Has 28 display names, aligned by index with DesktopKeyCodes. The two arrays must keep the
     * same order and length, or names and values in KEY_NAMES/KEY_VALUES will drift apart.
     */
    private static final String[] DesktopKeyNames = {
            "ESC", "TAB", "PRTSC", "INSERT", "DELETE", "BACKSPACE", "SPACEBAR", "ENTER",
            "HOME", "END", "PGUP", "PGDN", "UP", "LEFT", "DOWN", "RIGHT",
            "F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8", "F9", "F10", "F11", "F12",
    };
    /**
     * These are Android key codes, not sent values. InitKeysNameValue passes each one through
     * GetValue to get the value stored in KEY_VALUES.
     */
    private static final int[] DesktopKeyCodes = {
            KeyEvent.KEYCODE_ESCAPE, KeyEvent.KEYCODE_TAB, KeyEvent.KEYCODE_SYSRQ, KeyEvent.KEYCODE_INSERT, KeyEvent.KEYCODE_FORWARD_DEL, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_MOVE_HOME, KeyEvent.KEYCODE_MOVE_END, KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT,
            KeyEvent.KEYCODE_F1, KeyEvent.KEYCODE_F2, KeyEvent.KEYCODE_F3, KeyEvent.KEYCODE_F4, KeyEvent.KEYCODE_F5, KeyEvent.KEYCODE_F6, KeyEvent.KEYCODE_F7, KeyEvent.KEYCODE_F8, KeyEvent.KEYCODE_F9, KeyEvent.KEYCODE_F10, KeyEvent.KEYCODE_F11, KeyEvent.KEYCODE_F12,
    };
    /**
     * Each modifier has a left and a right value. MOD_NAMES and MOD_VALUES list them in this
     * order, with MODIFIER_CUSTOM as the zero-valued last entry.
     */
    private static final int MODIFIER_SHIFT_L = 0xffe1, MODIFIER_SHIFT_R = 0xffe2;
    private static final int MODIFIER_CTRL_L = 0xffe3, MODIFIER_CTRL_R = 0xffe4;
    private static final int MODIFIER_META_L = 0xffe7, MODIFIER_META_R = 0xffe8;
    private static final int MODIFIER_ALT_L = 0xffe9, MODIFIER_ALT_R = 0xffea;
    private static final int MODIFIER_SUPER_L = 0xffeb, MODIFIER_SUPER_R = 0xffec;
    private static final int MODIFIER_CUSTOM = 0x0000;

    /**
     * These function-key values are returned by GetValue for the Android volume and media keys,
     * and FnKeyCodes lists them for the key table.
     */
    private static final int FN_VOLUME_DOWN = 0x1008ff11;
    private static final int FN_VOLUME_MUTE = 0x1008ff12;
    private static final int FN_VOLUME_UP = 0x1008ff13;
    private static final int FN_MEDIA_PLAY_PAUSE = 0x1008ff14;
    private static final int FN_MEDIA_STOP = 0x1008ff15;
    private static final int FN_MEDIA_PREVIOUS = 0x1008ff16;
    private static final int FN_MEDIA_NEXT = 0x1008ff17;
    private static final int FN_MEDIA_APP = 0x1008ff32;
    private static final int FN_HOMEPAGE = 0x1008ff18;
    private static final int FN_BACKWARD = 0x1008ff26;
    private static final int FN_FORWARD = 0x1008ff27;
    private static final int FN_REFRESH = 0x1008ff29;
    /**
     * Has 13 names aligned by index with FnKeyCodes. The final "CUSTOM VALUE" pairs with
     * VALUE_EMPTY.
     */
    private static final String[] FnKeyNames = {
            "VOLUME DOWN", "VOLUME MUTE", "VOLUME UP", "MEDIA PLAY/PAUSE", "MEDIA STOP",
            "MEDIA PREV", "MEDIA NEXT", "MEDIA OPEN", "HOMEPAGE", "BACKWARD", "FORWARD", "REFRESH", "CUSTOM VALUE",
    };
    private static final int[] FnKeyCodes = {
            FN_VOLUME_DOWN, FN_VOLUME_MUTE, FN_VOLUME_UP, FN_MEDIA_PLAY_PAUSE, FN_MEDIA_STOP,
            FN_MEDIA_PREVIOUS, FN_MEDIA_NEXT, FN_MEDIA_APP, FN_HOMEPAGE, FN_BACKWARD, FN_FORWARD, FN_REFRESH, VALUE_EMPTY,
    };
    /**
     * These counts size the combined table as 47 + 1 + 28 + 13 = 89 slots. The extra 1 is the
     * leading EMPTY slot.
     */
    private static final int uCount = Unicodes.length;
    private static final int dCount = DesktopKeyNames.length;
    private static final int fCount = FnKeyNames.length;
    /**
     * The layout is: index 0 EMPTY, 1–47 characters, 48–75 desktop keys, 76–88 function keys.
     * Index 88 is CUSTOM VALUE.
     */
    protected static final String[] KEY_NAMES = new String[uCount + 1 + dCount + fCount];
    protected static final int[] KEY_VALUES = new int[uCount + 1 + dCount + fCount];
    /**
     * Aligned by index with MOD_VALUES, so a position from GetModPositionByValue also picks the
     * matching name here.
     */
    protected static final String[] MOD_NAMES = {
            "MODIFIER_SHIFT_L", "MODIFIER_SHIFT_R", "MODIFIER_CTRL_L", "MODIFIER_CTRL_R",
            "MODIFIER_META_L", "MODIFIER_META_R", "MODIFIER_ALT_L", "MODIFIER_ALT_R",
            "MODIFIER_SUPER_L", "MODIFIER_SUPER_R", "MODIFIER_CUSTOM",
    };
    protected static final int[] MOD_VALUES = {
            MODIFIER_SHIFT_L, MODIFIER_SHIFT_R, MODIFIER_CTRL_L, MODIFIER_CTRL_R,
            MODIFIER_META_L, MODIFIER_META_R, MODIFIER_ALT_L, MODIFIER_ALT_R,
            MODIFIER_SUPER_L, MODIFIER_SUPER_R, MODIFIER_CUSTOM,
    };

    /**
     * Fills names and values in two passes over the same layout, so KEY_NAMES[i] always describes
     * KEY_VALUES[i]. Characters are named in upper case but keep their lower-case value: slot 1 is
     * "A" with value 97 ('a'). Desktop values are computed through GetValue, so ESC at slot 48
     * stores 0xff1b. Calling it again just rewrites the same entries.
     */
    public static void InitKeysNameValue() {
        KEY_NAMES[0] = "EMPTY";
        for (int x = 0; x < uCount; x++)
            KEY_NAMES[x + 1] = String.valueOf(Unicodes[x]).toUpperCase();
        for (int x = 0; x < dCount; x++)
            KEY_NAMES[uCount + 1 + x] = DesktopKeyNames[x];
        for (int x = 0; x < fCount; x++)
            KEY_NAMES[uCount + 1 + dCount + x] = FnKeyNames[x];
        KEY_VALUES[0] = VALUE_EMPTY;
        for (int x = 0; x < uCount; x++)
            KEY_VALUES[x + 1] = Unicodes[x];
        for (int x = 0; x < dCount; x++)
            KEY_VALUES[uCount + 1 + x] = GetValue(DesktopKeyCodes[x]);
        for (int x = 0; x < fCount; x++)
            KEY_VALUES[uCount + 1 + dCount + x] = FnKeyCodes[x];
    }

    /**
     * Matching is case-insensitive because the input is upper-cased and the stored names are
     * already upper case, so "esc" finds 48. The first match wins, and a name not in the table
     * gives -1. A null name throws when toUpperCase is called on it.
     */
    public static int GetPositionByName(String name) {
        name = name.toUpperCase();
        for (int x = 0; x < KEY_NAMES.length; x++)
            if (name.equals(KEY_NAMES[x]))
                return x;
        return -1;
    }

    /**
     * Zero maps to slot 0 (EMPTY) before the search, even though the CUSTOM VALUE slot also holds
     * zero. A value not in the table falls back to the last slot, 88, which is CUSTOM VALUE. For
     * example, 0xff1b returns 48, while an arbitrary 12345 returns 88.
     */
    public static int GetPositionByValue(int value) {
        if (value == 0) return 0;
        for (int x = 0; x < KEY_VALUES.length; x++)
            if (value == KEY_VALUES[x])
                return x;
        return KEY_VALUES.length - 1;
    }

    /**
     * An unmatched value falls to the last entry, MODIFIER_CUSTOM. Zero, the custom value itself,
     * returns that last entry before the search.
     */
    public static int GetModPositionByValue(int value) {
        if (value == 0) return MOD_VALUES.length - 1;
        for (int x = 0; x < MOD_VALUES.length; x++)
            if (value == MOD_VALUES[x])
                return x;
        return MOD_VALUES.length - 1;
    }

    /**
     * Turns an Android key code into the value to send. Modifier keys return the current ModPref
     * value, read at each call, so a changed preference applies at once. Codes without a case,
     * such as letter keys, fall to the default and return VALUE_EMPTY, just as code 0 does.
     */
    public static int GetValue(int keyCode) {
        if (keyCode == 0) return VALUE_EMPTY;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return FN_VOLUME_DOWN;
            case KeyEvent.KEYCODE_VOLUME_UP:
                return FN_VOLUME_UP;
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                return FN_VOLUME_MUTE;
            case KeyEvent.KEYCODE_MUSIC:
                return FN_MEDIA_APP;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                return FN_MEDIA_PLAY_PAUSE;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                return FN_MEDIA_STOP;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                return FN_MEDIA_PREVIOUS;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                return FN_MEDIA_NEXT;
            case KeyEvent.KEYCODE_CTRL_LEFT:
            case KeyEvent.KEYCODE_CTRL_RIGHT:
                return ModPref.CtrlValue;
            case KeyEvent.KEYCODE_META_LEFT:
            case KeyEvent.KEYCODE_META_RIGHT:
                return ModPref.MetaValue;
            case KeyEvent.KEYCODE_ALT_LEFT:
            case KeyEvent.KEYCODE_ALT_RIGHT:
                return ModPref.AltValue;
            case KeyEvent.KEYCODE_SHIFT_LEFT:
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
                return ModPref.ShiftValue;
            case KeyEvent.KEYCODE_ESCAPE:
                return 0xff1b;
            case KeyEvent.KEYCODE_TAB:
                return 0xff09;
            case KeyEvent.KEYCODE_SPACE:
                return 0x0020;
            case KeyEvent.KEYCODE_ENTER:
                return 0xff0d;
            case KeyEvent.KEYCODE_DEL:
                return 0xff08;
            case KeyEvent.KEYCODE_SYSRQ:
                return 0xff61;
            case KeyEvent.KEYCODE_INSERT:
                return 0xff63;
            case KeyEvent.KEYCODE_FORWARD_DEL:
                return 0xffff;
            case KeyEvent.KEYCODE_DPAD_UP:
                return 0xff52;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return 0xff54;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return 0xff51;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return 0xff53;
            case KeyEvent.KEYCODE_MOVE_HOME:
                return 0xff50;
            case KeyEvent.KEYCODE_MOVE_END:
                return 0xff57;
            case KeyEvent.KEYCODE_PAGE_UP:
                return 0xff55;
            case KeyEvent.KEYCODE_PAGE_DOWN:
                return 0xff56;
            // Back and camera are the only codes that yield VALUE_INVALID.
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_CAMERA:
                return VALUE_INVALID;
            case KeyEvent.KEYCODE_F1:
                return 0xffbe;
            case KeyEvent.KEYCODE_F2:
                return 0xffbf;
            case KeyEvent.KEYCODE_F3:
                return 0xffc0;
            case KeyEvent.KEYCODE_F4:
                return 0xffc1;
            case KeyEvent.KEYCODE_F5:
                return 0xffc2;
            case KeyEvent.KEYCODE_F6:
                return 0xffc3;
            case KeyEvent.KEYCODE_F7:
                return 0xffc4;
            case KeyEvent.KEYCODE_F8:
                return 0xffc5;
            case KeyEvent.KEYCODE_F9:
                return 0xffc6;
            case KeyEvent.KEYCODE_F10:
                return 0xffc7;
            case KeyEvent.KEYCODE_F11:
                return 0xffc8;
            case KeyEvent.KEYCODE_F12:
                return 0xffc9;
            default:
                return VALUE_EMPTY;
        }
    }

    /**
     * Creates the instance on the first call and returns the same one afterward.
     */
    public static KeyManager GetInstance() {
        if (instance == null) instance = new KeyManager();
        return instance;
    }

    /**
     * Called after every modifier press, release or bulk change, so a screen can redraw its
     * modifier indicators.
     */
    public interface ModifierListener {
        void OnModifierChange();
    }

    /**
     * Only one listener is kept. Setting a new one replaces the old.
     */
    private ModifierListener mListener;
    /**
     * Mod_* records that the modifier is currently sent as pressed. Hold_* records that it should
     * survive ReleaseModifiers. Left and right keys of the same kind share one pair of flags.
     */
    private boolean Mod_Shift = false, Hold_Shift = false;
    private boolean Mod_Ctrl = false, Hold_Ctrl = false;
    private boolean Mod_Meta = false, Hold_Meta = false;
    private boolean Mod_Alt = false, Hold_Alt = false;

    public void setModifierListener(ModifierListener listener) {
        this.mListener = listener;
    }

    /** Clears the listener only while it is this one, so a newer screen keeps its own. */
    public void removeModifierListener(ModifierListener listener) {
        if (mListener == listener) mListener = null;
    }

    public boolean IsModifierOn() {
        return Mod_Shift || Mod_Ctrl || Mod_Meta || Mod_Alt;
    }

    /**
     * Checks the modifiers in a fixed order (shift, ctrl, meta, alt) and reports the left key code
     * of the first one that is on, or 0 if none are. With ctrl and alt both on, it returns
     * KEYCODE_CTRL_LEFT.
     */
    public int GetModifierOn() {
        if (GetModifierStatus(KeyEvent.KEYCODE_SHIFT_LEFT))
            return KeyEvent.KEYCODE_SHIFT_LEFT;
        if (GetModifierStatus(KeyEvent.KEYCODE_CTRL_LEFT))
            return KeyEvent.KEYCODE_CTRL_LEFT;
        if (GetModifierStatus(KeyEvent.KEYCODE_META_LEFT))
            return KeyEvent.KEYCODE_META_LEFT;
        if (GetModifierStatus(KeyEvent.KEYCODE_ALT_LEFT))
            return KeyEvent.KEYCODE_ALT_LEFT;
        return 0;
    }

    public boolean GetModifierStatus(int code) {
        switch (code) {
            case KeyEvent.KEYCODE_SHIFT_LEFT:
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
                return Mod_Shift;
            case KeyEvent.KEYCODE_CTRL_LEFT:
            case KeyEvent.KEYCODE_CTRL_RIGHT:
                return Mod_Ctrl;
            case KeyEvent.KEYCODE_META_LEFT:
            case KeyEvent.KEYCODE_META_RIGHT:
                return Mod_Meta;
            case KeyEvent.KEYCODE_ALT_LEFT:
            case KeyEvent.KEYCODE_ALT_RIGHT:
                return Mod_Alt;
            default:
                return false;
        }
    }

    public boolean GetModifierHoldStatus(int code) {
        switch (code) {
            case KeyEvent.KEYCODE_SHIFT_LEFT:
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
                return Hold_Shift;
            case KeyEvent.KEYCODE_CTRL_LEFT:
            case KeyEvent.KEYCODE_CTRL_RIGHT:
                return Hold_Ctrl;
            case KeyEvent.KEYCODE_META_LEFT:
            case KeyEvent.KEYCODE_META_RIGHT:
                return Hold_Meta;
            case KeyEvent.KEYCODE_ALT_LEFT:
            case KeyEvent.KEYCODE_ALT_RIGHT:
                return Hold_Alt;
            default:
                return false;
        }
    }

    /**
     * Flips the pressed flag first, then sends the matching press or release. Turning a modifier
     * off goes through ReleaseModifier, which also clears its held flag. A code that is not a
     * modifier flips nothing, so ret stays false and ReleaseModifier(code) runs with value 0.
     */
    public boolean ToggleModifier(int code) {  // true->pressdown
        boolean ret = false;
        switch (code) {
            case KeyEvent.KEYCODE_SHIFT_LEFT:
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
                ret = (Mod_Shift = !Mod_Shift);
                break;
            case KeyEvent.KEYCODE_CTRL_LEFT:
            case KeyEvent.KEYCODE_CTRL_RIGHT:
                ret = (Mod_Ctrl = !Mod_Ctrl);
                break;
            case KeyEvent.KEYCODE_META_LEFT:
            case KeyEvent.KEYCODE_META_RIGHT:
                ret = (Mod_Meta = !Mod_Meta);
                break;
            case KeyEvent.KEYCODE_ALT_LEFT:
            case KeyEvent.KEYCODE_ALT_RIGHT:
                ret = (Mod_Alt = !Mod_Alt);
                break;
        }
        if (ret) PressModifier(code); else ReleaseModifier(code);
        return ret;
    }

    /**
     * Marks the modifier as held before pressing it, so later ReleaseModifiers calls leave it down
     * until ReleaseModifier or ForceReleaseModifiers clears it.
     */
    public void HoldModifier(int code) {
        switch (code) {
            case KeyEvent.KEYCODE_SHIFT_LEFT:
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
                Hold_Shift = true;
                break;
            case KeyEvent.KEYCODE_CTRL_LEFT:
            case KeyEvent.KEYCODE_CTRL_RIGHT:
                Hold_Ctrl = true;
                break;
            case KeyEvent.KEYCODE_META_LEFT:
            case KeyEvent.KEYCODE_META_RIGHT:
                Hold_Meta = true;
                break;
            case KeyEvent.KEYCODE_ALT_LEFT:
            case KeyEvent.KEYCODE_ALT_RIGHT:
                Hold_Alt = true;
                break;
        }
        PressModifier(code);
    }

    /**
     * Sends KeyPress even when the modifier is already on, and does not change the held flag. A
     * code that is not a modifier sends KeyPress(0).
     */
    public void PressModifier(int code) {
        int keyVal = 0;
        switch (code) {
            case KeyEvent.KEYCODE_SHIFT_LEFT:
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
                Mod_Shift = true;
                keyVal = ModPref.ShiftValue;
                break;
            case KeyEvent.KEYCODE_CTRL_LEFT:
            case KeyEvent.KEYCODE_CTRL_RIGHT:
                Mod_Ctrl = true;
                keyVal = ModPref.CtrlValue;
                break;
            case KeyEvent.KEYCODE_META_LEFT:
            case KeyEvent.KEYCODE_META_RIGHT:
                Mod_Meta = true;
                keyVal = ModPref.MetaValue;
                break;
            case KeyEvent.KEYCODE_ALT_LEFT:
            case KeyEvent.KEYCODE_ALT_RIGHT:
                Mod_Alt = true;
                keyVal = ModPref.AltValue;
                break;
        }
        InputManager.KeyPress(keyVal);
        if (mListener != null) mListener.OnModifierChange();
    }

    /**
     * Sets all four modifiers to the given states, sending only the presses and releases that
     * change something. With shift on and the call (false, true, false, false), shift is released
     * and ctrl is pressed. Held flags are left untouched. The listener fires once at the end, even
     * if nothing changed.
     */
    public void PressModifier(boolean shift, boolean ctrl, boolean meta, boolean alt) {
        if (shift && !Mod_Shift) {
            Mod_Shift = true;
            InputManager.KeyPress(ModPref.ShiftValue);
        } else if (!shift && Mod_Shift) {
            Mod_Shift = false;
            InputManager.KeyRelease(ModPref.ShiftValue);
        }
        if (ctrl && !Mod_Ctrl) {
            Mod_Ctrl = true;
            InputManager.KeyPress(ModPref.CtrlValue);
        } else if (!ctrl && Mod_Ctrl) {
            Mod_Ctrl = false;
            InputManager.KeyRelease(ModPref.CtrlValue);
        }
        if (meta && !Mod_Meta) {
            Mod_Meta = true;
            InputManager.KeyPress(ModPref.MetaValue);
        } else if (!meta && Mod_Meta) {
            Mod_Meta = false;
            InputManager.KeyRelease(ModPref.MetaValue);
        }
        if (alt && !Mod_Alt) {
            Mod_Alt = true;
            InputManager.KeyPress(ModPref.AltValue);
        } else if (!alt && Mod_Alt) {
            Mod_Alt = false;
            InputManager.KeyRelease(ModPref.AltValue);
        }
        if (mListener != null) mListener.OnModifierChange();
    }

    /**
     * Clears both the pressed and held flags, and sends KeyRelease even if the modifier was not
     * on.
     */
    public void ReleaseModifier(int code) {
        int keyVal = 0;
        switch (code) {
            case KeyEvent.KEYCODE_SHIFT_LEFT:
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
                Mod_Shift = false;
                Hold_Shift = false;
                keyVal = ModPref.ShiftValue;
                break;
            case KeyEvent.KEYCODE_CTRL_LEFT:
            case KeyEvent.KEYCODE_CTRL_RIGHT:
                Mod_Ctrl = false;
                Hold_Ctrl = false;
                keyVal = ModPref.CtrlValue;
                break;
            case KeyEvent.KEYCODE_META_LEFT:
            case KeyEvent.KEYCODE_META_RIGHT:
                Mod_Meta = false;
                Hold_Meta = false;
                keyVal = ModPref.MetaValue;
                break;
            case KeyEvent.KEYCODE_ALT_LEFT:
            case KeyEvent.KEYCODE_ALT_RIGHT:
                Mod_Alt = false;
                Hold_Alt = false;
                keyVal = ModPref.AltValue;
                break;
        }
        InputManager.KeyRelease(keyVal);
        if (mListener != null) mListener.OnModifierChange();
    }

    /**
     * Releases only the modifiers that are on but not held. With shift held and ctrl toggled on,
     * ctrl is released and shift stays down. The listener fires even when nothing was released.
     */
    public void ReleaseModifiers() {
        if (Mod_Shift && !Hold_Shift) {
            Mod_Shift = false;
            InputManager.KeyRelease(ModPref.ShiftValue);
        }
        if (Mod_Ctrl && !Hold_Ctrl) {
            Mod_Ctrl = false;
            InputManager.KeyRelease(ModPref.CtrlValue);
        }
        if (Mod_Meta && !Hold_Meta) {
            Mod_Meta = false;
            InputManager.KeyRelease(ModPref.MetaValue);
        }
        if (Mod_Alt && !Hold_Alt) {
            Mod_Alt = false;
            InputManager.KeyRelease(ModPref.AltValue);
        }
        if (mListener != null) mListener.OnModifierChange();
    }

    /**
     * Releases every modifier that is on, whether held or not, and clears its held flag. A release
     * is sent only for modifiers whose pressed flag was set.
     */
    public void ForceReleaseModifiers() {
        if (Mod_Shift) {
            Mod_Shift = false;
            Hold_Shift = false;
            InputManager.KeyRelease(ModPref.ShiftValue);
        }
        if (Mod_Ctrl) {
            Mod_Ctrl = false;
            Hold_Ctrl = false;
            InputManager.KeyRelease(ModPref.CtrlValue);
        }
        if (Mod_Meta) {
            Mod_Meta = false;
            Hold_Meta = false;
            InputManager.KeyRelease(ModPref.MetaValue);
        }
        if (Mod_Alt) {
            Mod_Alt = false;
            Hold_Alt = false;
            InputManager.KeyRelease(ModPref.AltValue);
        }
        if (mListener != null) mListener.OnModifierChange();
    }
}
