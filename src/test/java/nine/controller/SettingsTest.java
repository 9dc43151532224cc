/*
 * Opens SettingsActivity with Robolectric and works its real preference fragments: summaries,
 * premium-gated check boxes, the clipboard service toggle, changes reaching AppPref, the
 * dark-theme restart, and per-OS modifier keys. open() builds the activity and keeps its
 * controller in a field. fragment() reads that controller to find whichever fragment sits in
 * R.id.container. After a click that swaps screens, the fragment must be looked up again rather
 * than reused. Tests that need a live session start an MsLogonServer, read its event queue to see
 * settings reach the server, and close it in a finally block.
 */
package nine.controller;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import nine.controller.activity.MainActivity;
import nine.material.settings.SettingsActivity;
import nine.viewer.hotkey.BasicShortkey;
import nine.viewer.hotkey.ModPref;
import nine.viewer.manager.ClipboardService;
import nine.viewer.settings.AppPref;
import nine.viewer.settings.ModPrefFragment;
import ultravnc.MsLogonServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen through its real fragments. */
public class SettingsTest extends AppTest {

    /**
     * Set by open() or directly by a test; fragment() and the assertions on results need it set
     * first.
     */
    private ActivityController<SettingsActivity> controller;

    /**
     * setup runs create, start and resume; the idle lets the posted fragment transaction commit
     * before the lookup.
     */
    private PreferenceFragmentCompat open() {
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        MainScreen.idle();
        return fragment();
    }

    private PreferenceFragmentCompat fragment() {
        // Returns the fragment now in the container, which changes after clicks such as os_mac or
        // back.
        return (PreferenceFragmentCompat) controller.get().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String summary(PreferenceFragmentCompat f, String key) {
        // String.valueOf turns a missing summary into the text "null" instead of throwing.
        return String.valueOf(f.findPreference(key).getSummary());
    }

    private static void click(PreferenceFragmentCompat f, String key) {
        f.findPreference(key).performClick();
        // Idles after the click so dialogs and fragment swaps it posts have happened before the
        // caller checks.
        MainScreen.idle();
    }

    private static void premium() {
        // commit writes synchronously, so the value is in place before the next click reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("lvl_store", 46).commit();
    }

    @Test
    public void everyPreferenceShowsItsSummary() {
        PreferenceFragmentCompat f = open();
        // Each summary shows the stored value or its default, with units added for the timeouts.
        assertEquals("Windows", summary(f, "default_os"));
        assertEquals("Ask for password", summary(f, "default_password"));
        assertEquals("Auto", summary(f, "scan_from"));
        assertEquals("Auto", summary(f, "scan_to"));
        assertEquals("5900", summary(f, "scan_port"));
        assertEquals("10 ms", summary(f, "scan_timeout"));
        assertEquals("100 ms", summary(f, "launcher_delay"));
        Preference edge = f.findPreference("side_right_click");
        assertEquals("Tap right edge (right click)", edge.getTitle().toString());
        assertTrue(edge.isEnabled());
        // More than 20 rows shows the whole preference tree was inflated, not just a few entries.
        assertTrue(((RecyclerView) f.getListView()).getAdapter().getItemCount() > 20);

        // Writing the key behind the fragment still updates the summary, so summaries follow the
        // shared preferences.
        PreferenceManager.getDefaultSharedPreferences(controller.get()).edit().putString("default_password", "x").commit();
        assertEquals("Never ask for password", summary(f, "default_password"));
        ((android.support.v14.preference.MultiSelectListPreference) f.findPreference("scroll_option")).setValues(new java.util.HashSet<>(java.util.Arrays.asList("1")));
        assertFalse(edge.isEnabled());
    }

    @Test
    public void premiumTogglesAskForTheUpgradeWithoutPremium() {
        // A typing slip in the stored timeout shows as the default.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("scan_timeout", "5s").commit();
        PreferenceFragmentCompat f = open();
        // Without premium each toggle stays unchecked and opens a dialog titled Premium;
        // dismissing it makes the next loop step read a fresh dialog.
        for (String key : new String[]{"auto_connect", "auto_disconnect", "scan_manual"}) {
            click(f, key);
            assertFalse(((CheckBoxPreference) f.findPreference(key)).isChecked());
            Dialog d = ShadowDialog.getLatestDialog();
            assertEquals("Premium", ((TextView) d.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
            d.dismiss();
        }
        premium();
        click(f, "scan_manual");
        // With premium the same click checks the box.
        assertTrue(((CheckBoxPreference) f.findPreference("scan_manual")).isChecked());
        // Manual scanning turns the scan range summary from Auto to an address.
        assertEquals("192.168.1.1", summary(f, "scan_from"));
        // The stored "5s" is not a number, so the 10 ms default still shows.
        assertEquals("10 ms", summary(f, "scan_timeout"));
    }

    @Test
    public void backgroundCopyStartsAndStopsTheClipboardServiceWhileConnected() throws Exception {
        // Listens on a free port for user u and password p, with an 800 x 600 screen.
        MsLogonServer server = new MsLogonServer(0, "u", "p", 800, 600, false);
        try {
            new MainScreen().connect(server);
            PreferenceFragmentCompat f = open();
            // While connected, turning background copy on starts ClipboardService and turning it
            // off stops it.
            click(f, "bg_copy");
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(ClipboardService.class.getName(), started.getComponent().getClassName());
            click(f, "bg_copy");
            Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
            assertEquals(ClipboardService.class.getName(), stopped.getComponent().getClassName());
        } finally {
            server.close();
        }
    }

    @Test
    public void changesReachTheAppWhenTheScreenIsLeft() {
        PreferenceFragmentCompat f = open();
        // One click each flips defaults: the first three end on and the last two end off.
        for (String key : new String[]{"fullscreen_mode", "auto_switch", "middle_click", "edit_media", "side_top_swipe"})
            click(f, key);
        PreferenceManager.getDefaultSharedPreferences(controller.get()).edit().putString("launcher_delay", "300").commit();
        // The summary follows the directly written value with its unit.
        assertEquals("300 ms", summary(f, "launcher_delay"));
        // Pausing the screen copies the preferences into AppPref's static fields, which the
        // assertions then read.
        controller.pause();
        assertTrue(AppPref.Fullscreen && AppPref.RotateSwitch && AppPref.MiddleClick);
        assertFalse(AppPref.EditMediaKey || AppPref.SwipeTopEdge);
        assertEquals(300, AppPref.LauncherDelay);
    }

    @Test
    public void darkThemeRestartsTheSettingsAndThenTheMainScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main screen starts settings for a result; the test builds SettingsActivity from that
        // same intent so the request code matches.
        main.findViewById(R.id.btnSetting).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        controller = Robolectric.buildActivity(SettingsActivity.class, settings.intent).setup();
        PreferenceFragmentCompat f = fragment();
        // Switching the dark theme finishes settings, restarts it with the "restart" extra and
        // sets RESULT_OK.
        click(f, "dark_theme");
        assertTrue(controller.get().isFinishing());
        Intent restart = shadowOf(controller.get()).getNextStartedActivity();
        assertTrue(restart.getBooleanExtra("restart", false));
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());

        // The restarted screen comes up in AppTheme and reports RESULT_OK again, so the main
        // screen still learns of the change.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class, restart).setup().get();
        assertEquals(R.style.AppTheme, (int) shadowOf(again).callGetThemeResId());
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());

        // Both settings intents match one filter, so the result goes to the request by its code.
        shadowOf(main).callOnActivityResult(settings.requestCode, Activity.RESULT_OK, shadowOf(again).getResultIntent());
        // On that result the main screen finishes and relaunches itself, coming up in
        // FullscreenTheme.
        assertTrue(main.isFinishing());
        Intent relaunch = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        MainActivity dark = Robolectric.buildActivity(MainActivity.class, relaunch).setup().get();
        assertEquals(R.style.FullscreenTheme, (int) shadowOf(dark).callGetThemeResId());
    }

    @Test
    public void modifierKeysPerOs() throws Exception {
        PreferenceFragmentCompat f = open();
        // The OS entry swaps in ModPrefFragment for that OS, so the new fragment is fetched from
        // the container.
        click(f, "os_mac");
        PreferenceFragmentCompat mod = fragment();
        assertTrue(mod instanceof ModPrefFragment);
        assertEquals("CMD", mod.findPreference("MOD3").getTitle().toString());
        // The summary shows the name of the modifier the key maps to.
        assertEquals("MODIFIER_SUPER_R", summary(mod, "MOD3"));
        assertEquals("\ud83d\udcc3 Mac keys info", mod.findPreference("mod_info").getTitle().toString());
        click(mod, "mod_info");
        Dialog info = ShadowDialog.getLatestDialog();
        // The info entry opens a dialog with the Mac key text.
        assertEquals(controller.get().getString(R.string.key_info_mac),
                ((TextView) info.findViewById(android.R.id.message)).getText().toString());
        info.dismiss();

        // Ctrl becomes "Cmd2" with the custom value 0xffe7 (Meta_L).
        click(mod, "MOD2");
        Dialog edit = ShadowDialog.getLatestDialog();
        // Makes sure the editor is a new dialog, not the info dialog left as latest.
        assertNotSame(info, edit);
        ((EditText) edit.findViewById(R.id.txtLabel)).setText("Cmd2");
        ((EditText) edit.findViewById(R.id.txtValue)).setText("FFE7");
        MainScreen.button(edit, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Cmd2", mod.findPreference("MOD2").getTitle().toString());
        // The value is stored per OS, here in the "prefmac" file under MOD2_VALUE.
        assertEquals(0xffe7, controller.get().getSharedPreferences("prefmac", Context.MODE_PRIVATE).getInt("MOD2_VALUE", 0));

        // Alt on the custom entry with no value keeps showing the custom entry.
        click(mod, "MOD4");
        edit = ShadowDialog.getLatestDialog();
        Spinner spin = edit.findViewById(R.id.spinerKey);
        // The last spinner item is the custom entry; SpinnerShadow calls the listener only when
        // the selection changes.
        spin.setSelection(spin.getCount() - 1);
        ((EditText) edit.findViewById(R.id.txtValue)).setText("");
        MainScreen.button(edit, DialogInterface.BUTTON_POSITIVE);
        // An empty custom value is shown as 0x0 on the custom entry, trailing space included.
        assertEquals("MODIFIER_CUSTOM [0x0] ", summary(mod, "MOD4"));

        // A Mac PC's paste then holds Cmd (Super_R); a Ctrl tap sends the new value.
        MsLogonServer server = new MsLogonServer(0, "u", "p", 800, 600, false);
        try {
            MainScreen main = new MainScreen();
            // Choosing OS "1" and reloading the VNC settings makes the PC added next use the Mac
            // keys, as the CtrlLabel check shows.
            PreferenceManager.getDefaultSharedPreferences(main.activity).edit().putString("default_os", "1").commit();
            nine.viewer.pc.PcPref.SetVNCSettings(main.activity, false);
            main.addPc("127.0.0.1", "" + server.getPort(), "Mac", "u", "p");
            main.connect("Mac");
            main.waitConnected();
            assertEquals("Cmd2", ModPref.CtrlLabel);
            server.events.poll(5, TimeUnit.SECONDS); // logon
            server.events.poll(5, TimeUnit.SECONDS); // pointer to the middle
            // Paste on this PC holds Super_R first, 0xffec, the key shown for MOD3.
            BasicShortkey.Paste();
            assertEquals("key down 0xffec", server.events.poll(5, TimeUnit.SECONDS));
            nine.viewer.hotkey.KeyManager.GetInstance().ToggleModifier(android.view.KeyEvent.KEYCODE_CTRL_LEFT);
            String line;
            // Skips other lines until the edited Ctrl press arrives, stopping with null if none
            // comes within 5 s.
            do line = server.events.poll(5, TimeUnit.SECONDS); while (line != null && !line.startsWith("key down 0xffe7"));
            assertEquals("key down 0xffe7", line);
        } finally {
            server.close();
        }
    }

    @Test
    public void theSessionKeepsItsOwnModifiersAfterAnotherOsIsEdited() throws Exception {
        MsLogonServer server = new MsLogonServer(0, "u", "p", 800, 600, false);
        try {
            MainScreen main = new MainScreen();
            main.connect(server); // a Windows PC
            server.events.poll(5, TimeUnit.SECONDS); // pointer to the middle
            open();
            String[][] edits = {{"os_windows", "WinCtl", "FFE4"}, {"os_mac", "MacCtl", "FFE7"}};
            for (String[] e : edits) {
                // Edits Ctrl on Windows, then on Mac, going back to the list after each save.
                click(fragment(), e[0]);
                click(fragment(), "MOD2");
                Dialog edit = ShadowDialog.getLatestDialog();
                ((EditText) edit.findViewById(R.id.txtLabel)).setText(e[1]);
                ((EditText) edit.findViewById(R.id.txtValue)).setText(e[2]);
                MainScreen.button(edit, DialogInterface.BUTTON_POSITIVE);
                controller.get().onBackPressed();
                MainScreen.idle();
            }
            // Destroying settings leaves the connected main screen to check.
            controller.pause().stop().destroy();

            // The toolbar's lock menu holds Windows' own new Ctrl, not the Mac one saved last.
            main.activity.findViewById(R.id.btnLock).performClick();
            org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.mod_ctrl, 0);
            // The session still sends the Windows value 0xffe4, not the Mac value 0xffe7 saved
            // last.
            assertEquals("key down 0xffe4", server.events.poll(5, TimeUnit.SECONDS));
            // The modifier button shows the Windows label too.
            assertEquals("WinCtl", ((TextView) main.activity.findViewById(R.id.btnMod)).getText().toString());
        } finally {
            server.close();
        }
    }
}
