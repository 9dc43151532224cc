/*
 * Seeds the hotkey database with one built-in shortcut for each of the Windows, macOS and Linux
 * profiles. InitDB calls AddDefaultToDB for each one. An entry is built with GetKey and added only
 * if its id is absent and the database holds no key for that OS.
 */
package nine.viewer.hotkey;

import android.content.Context;
import android.view.KeyEvent;

import java.util.List;

import nine.viewer.pc.Profile;

public class DefaultKey {

    /**
     * Fixed ids of the default entries. contain checks them, so repeated InitDB calls do not add
     * them twice.
     */
    static final int KEY_SHUTDOWN_WIN = 101;
    static final int KEY_SHUTDOWN_MAC = 111;
    static final int KEY_SHUTDOWN_LINUX = 121;

    public static void InitDB(Context context) {

        Hotkey.DB dbKey = Hotkey.DB.GetInstance(context);
        AddDefaultToDB(dbKey, Profile.OS_WIN, KEY_SHUTDOWN_WIN);
        AddDefaultToDB(dbKey, Profile.OS_MAC, KEY_SHUTDOWN_MAC);
        AddDefaultToDB(dbKey, Profile.OS_LINUX, KEY_SHUTDOWN_LINUX);
    }

    private static void AddDefaultToDB(Hotkey.DB dbKey, int os, int key) {

        List<Hotkey> filteredKey = dbKey.filter(os + ""); // There should be no key for that OS

        if (!dbKey.contain(key) && filteredKey.size() == 0) {
            dbKey.add(GetKey(key));
        }
    }

    private static Hotkey GetKey(int key) {
        Hotkey newItem = new Hotkey();
        newItem.id = key;
        newItem.group = "Default";

        // Any id other than the Mac and Linux ones falls into the default branch and gets the
        // Windows shutdown entry, while keeping the id it was given.
        switch (key) {
            case KEY_SHUTDOWN_WIN:
            default:
                newItem.label = "Shutdown";
                newItem.os = Profile.OS_WIN;
                newItem.meta = true;
                // For the Windows entry, SendHotkey types the command after meta+r and presses
                // Enter, because executeCmd is set.
                newItem.value = 'r';
                newItem.command = "shutdown /s /t 60";
                newItem.executeCmd = true;
                break;

            case KEY_SHUTDOWN_MAC:
                newItem.label = "Logout";
                newItem.os = Profile.OS_MAC;
                newItem.shift = true;
                newItem.meta = true;
                newItem.value = 'q';
                break;

            case KEY_SHUTDOWN_LINUX:
                newItem.label = "Exit";
                newItem.os = Profile.OS_LINUX;
                newItem.ctrl = true;
                newItem.alt = true;
                newItem.value = KeyManager.GetValue(KeyEvent.KEYCODE_FORWARD_DEL);
                break;
        }

        return newItem;
    }
}
