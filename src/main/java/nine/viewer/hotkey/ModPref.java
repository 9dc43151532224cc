/*
 * Keeps the four modifier-key settings (Shift, Ctrl, Meta, Alt) and an info entry on a settings
 * screen in step with stored values, and edits them through a dialog. The constructor finds the
 * preferences; setSharedPref then loads each stored value and label into the preference's title,
 * summary and extras. showEditDialog feeds those extras to an EditorViewMod, and OK writes the
 * result back under "<key>_LABEL"/"<key>_VALUE" before notifying the listener. The static half
 * reads the same keys from per-OS preference files into static fields that GetModifierName and
 * other code read at runtime.
 */
package nine.viewer.hotkey;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceManager;
import android.view.KeyEvent;

import nine.controller.R;
import nine.viewer.pc.Profile;

public class ModPref
{
    /**
     * Called only from the dialog's OK handler, after the new label and value have been written,
     * with the edited Preference so the implementer can tell which modifier changed.
     */
    public interface ModChangeListener
    {
        void onPrefSave(Preference pref);
    }

    ////////////////////////////////////////////////////////
    //public
    public static final String KEY_SHIFT    = "MOD1";
    public static final String KEY_CTRL     = "MOD2";
    public static final String KEY_META     = "MOD3";
    public static final String KEY_ALT      = "MOD4";

    /**
     * Filled by SetModifierName and read by GetModifierName; they stay null until SetModifierName
     * runs.
     */
    public static String ShiftLabel;
    public static String CtrlLabel;
    public static String MetaLabel;
    public static String AltLabel;

    /**
     * Drawable id for the Meta key; a stored 0 means "unset" and falls back to the per-OS icon.
     */
    public static int MetaIcon;

    /**
     * Filled by SetModifierValue; when nothing is stored they take the same MOD_VALUES entries
     * that setSharedPref passes to initPref.
     */
    public static int ShiftValue;
    public static int CtrlValue;
    public static int MetaValue;
    public static int AltValue;

    ////////////////////////////////////////////////////////
    //private
    private static final String KEY_INFO    = "mod_info";

    private Preference prefShift;
    private Preference prefCtrl;
    private Preference prefMeta;
    private Preference prefAlt;

    private ModChangeListener listener;
    private SharedPreferences sharedPref;

    /**
     * Its title and dialog message change per OS in setSharedPref.
     */
    private ListPreference prefInfo;

    ////////////////////////////////////////////////////////
    //init
    public ModPref(PreferenceManager prefMgr, ModChangeListener listener)
    {
        this.listener = listener;

        // The lookups happen once, and later methods dereference these fields without null checks,
        // so the screen must already contain preferences with all five keys.
        prefInfo = (ListPreference) prefMgr.findPreference(KEY_INFO);

        prefShift = prefMgr.findPreference(KEY_SHIFT);
        prefCtrl  = prefMgr.findPreference(KEY_CTRL);
        prefMeta  = prefMgr.findPreference(KEY_META);
        prefAlt   = prefMgr.findPreference(KEY_ALT);
    }

    /**
     * Must run before showEditDialog, because both initPref and the OK handler write through
     * sharedPref. Mac uses MOD_VALUES indices 9 and 5 for Meta and Alt, Linux and Windows use 8
     * and 6, and any os that is neither Mac nor Linux is treated as Windows.
     */
    public void setSharedPref(SharedPreferences prefs, int os)
    {
        sharedPref = prefs;

        //second argument of initPref is an index into KeyManager.MOD_VALUES
        int resKeyInfo;
        switch (os)
        {
            case Profile.OS_MAC:
                resKeyInfo = R.string.key_info_mac;

                initPref(prefShift, 0, "SHIFT");
                initPref(prefCtrl,  2, "CTRL");
                initPref(prefMeta,  9, "CMD");
                initPref(prefAlt,   5, "OPTION");
                break;

            case Profile.OS_LINUX:
                resKeyInfo = R.string.key_info_linux;

                initPref(prefShift, 0, "SHIFT");
                initPref(prefCtrl,  2, "CTRL");
                initPref(prefMeta,  8, "SUPER");
                initPref(prefAlt,   6, "ALT");
                break;

            default: //windows
                resKeyInfo = R.string.key_info_windows;

                initPref(prefShift, 0, "SHIFT");
                initPref(prefCtrl,  2, "CTRL");
                initPref(prefMeta,  8, "WIN");
                initPref(prefAlt,   6, "ALT");
        }
        // The OS word comes from getTitle, so OS_LINUX gives a title ending in "Linux keys info".
        prefInfo.setTitle("\ud83d\udcc3 "+getTitle(os)+" keys info");
        prefInfo.setDialogMessage(resKeyInfo);
    }

    /**
     * Default index 2 for Ctrl resolves to MOD_VALUES[2]; a stored "_VALUE" replaces it, and that
     * value is then mapped back to a MOD_NAMES position for the summary.
     */
    private void initPref(Preference pref, int defaultValue, String defaultLabel)
    {
        String keyValue = pref.getKey()+"_VALUE";
        String keyLabel = pref.getKey()+"_LABEL";
        int defValue = KeyManager.MOD_VALUES[defaultValue];

        defValue = sharedPref.getInt(keyValue, defValue);

        int idx = KeyManager.GetModPositionByValue(defValue);
        // An empty string means no custom label has been saved.
        String label = sharedPref.getString(keyLabel, "");

        String custom = KeyManager.MOD_NAMES[idx];
        // Only the last name entry gets the raw code appended, e.g. a value of 255 yields that
        // name followed by " [0xff] ".
        if (idx == KeyManager.MOD_NAMES.length-1)
            custom = custom+" [0x"+Integer.toHexString(defValue)+"] ";

        // The title falls back to defaultLabel, but the extras below keep the raw and possibly
        // empty label, so the editor can tell that no custom label exists.
        pref.setTitle(label.isEmpty() ? defaultLabel : label);
        pref.setSummary(custom);

        //save
        Bundle extras = new Bundle();
        extras.putInt("value", defValue);
        extras.putString("label", label);
        pref.getExtras().putAll(extras);
    }

    ////////////////////////////////////////////////////////
    //Dialog
    public void showEditDialog(Activity activity, String key)
    {
        Preference pref = null;

        switch (key)
        {
            case KEY_SHIFT: pref = prefShift;   break;
            case KEY_CTRL:  pref = prefCtrl;    break;
            case KEY_META:  pref = prefMeta;    break;
            case KEY_ALT:   pref = prefAlt;     break;
        }

        if (pref != null)
            getDialog(activity, pref).show();
    }

    private AlertDialog getDialog(Activity activity, Preference pref)
    {
        // A new editor is built for each dialog and is seeded only from the preference's extras.
        EditorViewMod view = new EditorViewMod(activity);
        view.init(pref.getExtras());

        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setView(view);
        dialog.setMessage(null);
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                // The bundle is read with the same "label" and "value" keys that initPref stores
                // in the extras.
                Bundle bundle = view.saveMod();

                //save
                String prefLabel = bundle.getString("label");
                int prefValue = bundle.getInt("value");

                SharedPreferences.Editor editor = sharedPref.edit();

                editor.putString(pref.getKey()+"_LABEL", prefLabel);
                editor.putInt(pref.getKey()+"_VALUE", prefValue);
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so the listener called next already reads the new values.
                editor.apply();

                //on prefSave
                listener.onPrefSave(pref);
            }
        });
        // Cancel only dismisses; nothing is stored and the listener is not called.
        dialog.setNegativeButton("Cancel", null);
        return dialog.create();
    }

    ////////////////////////////////////////////////////////
    //public helper
    public static String GetModifierName(int action)
    {
        switch (action)
        {
            case KeyEvent.KEYCODE_SHIFT_LEFT:   return ShiftLabel;
            case KeyEvent.KEYCODE_CTRL_LEFT:    return CtrlLabel;
            case KeyEvent.KEYCODE_META_LEFT:    return MetaLabel;
            case KeyEvent.KEYCODE_ALT_LEFT:     return AltLabel;
        }

        return "";
    }

    /**
     * Picks the per-OS file name and defaults, then replaces each empty stored label with its
     * default; Shift and Ctrl use the same defaults on every OS.
     */
    public static void SetModifierName(Context c, int os)
    {
        //def label
        String fileName;
        String defMeta;
        String defAlt;
        int defMetaIcon;

        switch (os)
        {
            case Profile.OS_MAC:
            {
                fileName = "prefmac";
                defMeta = "Cmd";
                defAlt = "Option";
                defMetaIcon = R.drawable.ic_key_command;
            }
            break;

            case Profile.OS_LINUX:
            {
                fileName = "preflinux";
                defMeta = "Super";
                defAlt = "Alt";
                defMetaIcon = R.drawable.ic_key_super;
            }
            break;

            default: //windows
            {
                fileName = "prefwin";
                defMeta = "Win";
                defAlt = "Alt";
                defMetaIcon = R.drawable.ic_key_windows;
            }
        }

        //get label stored
        SharedPreferences prefs = c.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        ShiftLabel = prefs.getString(KEY_SHIFT+"_LABEL", "");
        CtrlLabel  = prefs.getString(KEY_CTRL+"_LABEL", "");
        MetaLabel  = prefs.getString(KEY_META+"_LABEL", "");
        AltLabel   = prefs.getString(KEY_ALT+"_LABEL", "");

        // The key equals KEY_META + "_ICON"; 0 serves as the "not stored" marker checked below.
        MetaIcon = prefs.getInt("MOD3_ICON", 0);

        //set default if empty
        ShiftLabel = ShiftLabel.isEmpty()   ? "Shift"   : ShiftLabel;
        CtrlLabel  = CtrlLabel.isEmpty()    ? "Ctrl"    : CtrlLabel;
        MetaLabel  = MetaLabel.isEmpty()    ? defMeta   : MetaLabel;
        AltLabel   = AltLabel.isEmpty()     ? defAlt    : AltLabel;

        //default icon
        MetaIcon = (MetaIcon == 0) ? defMetaIcon : MetaIcon;
    }

    /**
     * The Meta and Alt indices here must stay equal to those in setSharedPref, or the settings
     * screen and the runtime values would default differently when nothing is stored.
     */
    public static void SetModifierValue(Context c, int os)
    {
        //get value stored
        String pref;
        int idxMeta;
        int idxAlt;
        switch (os)
        {
            case Profile.OS_MAC:
            {
                pref = "prefmac";
                idxMeta = 9;
                idxAlt = 5;
            }
            break;

            case Profile.OS_LINUX:
            {
                pref = "preflinux";
                idxMeta = 8;
                idxAlt = 6;
            }
            break;

            default: //windows
            {
                pref = "prefwin";
                idxMeta = 8;
                idxAlt = 6;
            }
        }

        SharedPreferences prefs = c.getSharedPreferences(pref, Context.MODE_PRIVATE);

        ShiftValue  = prefs.getInt(KEY_SHIFT+"_VALUE", KeyManager.MOD_VALUES[0]);
        CtrlValue   = prefs.getInt(KEY_CTRL+"_VALUE", KeyManager.MOD_VALUES[2]);
        MetaValue   = prefs.getInt(KEY_META+"_VALUE", KeyManager.MOD_VALUES[idxMeta]);
        AltValue    = prefs.getInt(KEY_ALT+"_VALUE", KeyManager.MOD_VALUES[idxAlt]);
    }

    /**
     * Any os other than Mac or Linux is titled "Windows", matching the default branches above.
     */
    private String getTitle(int os)
    {
        String title;

        switch (os)
        {
            case Profile.OS_MAC:    title = "Mac";      break;
            case Profile.OS_LINUX:  title = "Linux";    break;

            default: title = "Windows";
        }
        return title;
    }
}
