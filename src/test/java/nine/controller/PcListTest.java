/*
 * Exercises the PC list in the menu drawer through MainScreen: adding and validating profiles,
 * editing and deleting a stored row, and the LAN scan. What the list shows is checked alongside
 * the rows in Profile.DB. Fresh MainScreen instances show that rows persist. Scan settings are
 * committed to default shared preferences before a screen is built; "lvl_store" 46 is the value
 * SettingsTest's premium helper writes, and each scan test stores it before turning on
 * scan_manual.
 */
package nine.controller;

import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;

import nine.viewer.pc.Profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The PC list in the menu drawer: saved profiles, the editor and the LAN scan. */
public class PcListTest extends AppTest {

    @Test
    public void addEditAndDeleteAPc() throws Exception {
        MainScreen main = new MainScreen();
        // Old gets an address and so is saved; NoIp below has an empty address.
        main.addPc("10.1.1.1", "", "Old", "", "");
        main.addPc("", "", "NoIp", "", "");
        // An empty address is refused with a toast, and the editor reopens with the typed label
        // kept.
        assertEquals("Please enter IP Address", ShadowToast.getTextOfLatestToast());
        Dialog reopened = ShadowDialog.getLatestDialog();
        assertEquals("NoIp", ((EditText) reopened.findViewById(R.id.editLabel)).getText().toString());
        MainScreen.button(reopened, DialogInterface.BUTTON_NEGATIVE);
        // Cancelling the reopened editor saves nothing; position returns -1 for a label not in the
        // list.
        assertEquals(-1, main.position("NoIp"));

        // A new screen reads the saved profile back from the database, opened again after a close.
        Profile.DB.closeDB();
        main = new MainScreen();
        int i = main.position("Old");
        assertTrue(i >= 0);
        // Builds the row through the adapter and clicks its edit button, which opens the editor
        // filled from the stored profile.
        main.list().getAdapter().getView(i, null, main.list()).findViewById(R.id.btnEdit).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        assertEquals("10.1.1.1", ((EditText) edit.findViewById(R.id.editIP)).getText().toString());
        ((EditText) edit.findViewById(R.id.editLabel)).setText("New");
        ((EditText) edit.findViewById(R.id.editIP)).setText("10.1.1.2");
        ((EditText) edit.findViewById(R.id.editPort)).setText("5901");
        MainScreen.button(edit, DialogInterface.BUTTON_POSITIVE);
        // Saving renames the row in place: the old label is gone and the database still holds one
        // row.
        assertEquals(-1, main.position("Old"));
        assertEquals(1, Profile.DB.getInstance(main.activity).getCount());

        // The edit changed the one stored row, which a new screen reads back.
        main = new MainScreen();
        assertEquals(-1, main.position("Old"));
        i = main.position("New");
        // toBundle stores the address and port as strings under "ip" and "port".
        android.os.Bundle saved = ((Profile) main.list().getAdapter().getItem(i)).toBundle();
        assertEquals("10.1.1.2", saved.getString("ip"));
        assertEquals("5901", saved.getString("port"));
        assertEquals(1, Profile.DB.getInstance(main.activity).getCount());
        // The "IP" column filter finds just the edited row, so no second row was added with the
        // new address.
        assertEquals(1, Profile.DB.getInstance(main.activity).filter("IP", "10.1.1.2").size());

        main.list().getAdapter().getView(i, null, main.list()).findViewById(R.id.btnEdit).performClick();
        // The editor's neutral button deletes the profile from both the list and the database.
        MainScreen.button(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(-1, main.position("New"));
        assertEquals(0, Profile.DB.getInstance(main.activity).getCount());
    }

    @Test
    public void aScanReportsTheMissingNetworkOrABadRange() throws Exception {
        // A screen built with default settings starts a scan, which here ends in the network
        // toast.
        new MainScreen();
        waitFor("the scan", () -> "Problem with network connection".equals(ShadowToast.getTextOfLatestToast()));

        // Cleared so the wait below can only pass on a toast raised by the second screen.
        ShadowToast.reset();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("lvl_store", 46)
                .putBoolean("scan_manual", true)
                .putString("scan_from", "127.0.0.x")
                .putString("scan_to", "127.0.0.3")
                .commit();
        new MainScreen();
        waitFor("the range", () -> "Problem with network connection".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void manualScanFindsAHostThatAnswersOnTheScanPort() throws Exception {
        try (ServerSocket host = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.2"))) {
            // Scans .1 to .3 on the listener's port with a 200 ms timeout, so only .2 answers.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putInt("lvl_store", 46)
                    .putBoolean("scan_manual", true)
                    .putString("scan_from", "127.0.0.1")
                    .putString("scan_to", "127.0.0.3")
                    .putString("scan_port", "" + host.getLocalPort())
                    .putString("scan_timeout", "200")
                    .commit();
            MainScreen main = new MainScreen();
            // Found hosts are listed under their address; .1 has no listener on that port and
            // stays out.
            waitFor("the host", () -> main.position("127.0.0.2") >= 0);
            assertEquals(-1, main.position("127.0.0.1"));

            // A scanned host has no OS yet, so a tap opens the editor with its address.
            main.tapPc("127.0.0.2");
            Dialog edit = ShadowDialog.getLatestDialog();
            // The editor comes prefilled with the scan port that answered.
            assertEquals("" + host.getLocalPort(), ((EditText) edit.findViewById(R.id.editPort)).getText().toString());
        }
    }
}
