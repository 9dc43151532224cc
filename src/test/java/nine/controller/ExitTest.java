/*
 * Checks what the Exit button does under different stored preferences. A plain exit finishes the
 * activity and raises the use counter. A high enough count with an old first-open time shows the
 * rating dialog before finishing. With the premium preference values set, exit ends a live session
 * and launch reconnects to the last saved PC. Tests that need preferences write them before
 * building MainScreen, so the activity reads them when it is created.
 */
package nine.controller;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import nine.viewer.manager.VncFragment;
import ultravnc.MsLogonServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Exit from the menu, the rate prompt, and the premium session options. */
public class ExitTest extends AppTest {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void exitFinishesTheAppAndCountsAUse() {
        MainScreen main = new MainScreen();
        main.activity.findViewById(R.id.btnExit).performClick();
        assertTrue(main.activity.isFinishing());
        // With no stored count the default 0 applies, so one exit leaves sessionnum at 1.
        assertEquals(1, prefs().getInt("sessionnum", 0));
    }

    @Test
    public void theNinthUseFromTheThirdDayAsksForARatingFirst() {
        // A stored count of 8 makes this exit the ninth use, and the first-open time is set three
        // days back, at 86400000 ms per day.
        prefs().edit().putInt("sessionnum", 8).putLong("first_open_time", System.currentTimeMillis() - 3 * 86400000L).commit();
        MainScreen main = new MainScreen();
        main.activity.findViewById(R.id.btnExit).performClick();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertEquals("Rate this app", ((TextView) rate.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertFalse(main.activity.isFinishing());
        // The activity stays open while the prompt is up; pressing the neutral button stores
        // rate_answer 2, and the activity finishes after that.
        MainScreen.button(rate, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(2, prefs().getInt("rate_answer", 0));
        assertTrue(main.activity.isFinishing());
    }

    @Test
    public void premiumAutoDisconnectEndsTheSessionOnExit() throws Exception {
        prefs().edit().putInt("lvl_store", 46).putBoolean("auto_disconnect", true).commit();
        MsLogonServer server = new MsLogonServer(0, "u", "p", 800, 600, false);
        try {
            MainScreen main = new MainScreen();
            main.connect(server);
            main.activity.findViewById(R.id.btnExit).performClick();
            assertFalse(VncFragment.IsConnected());
            assertTrue(main.activity.isFinishing());
        } finally {
            server.close();
        }
    }

    @Test
    public void premiumAutoConnectsToTheLastPc() throws Exception {
        MsLogonServer server = new MsLogonServer(0, "u", "p", 800, 600, false);
        try {
            prefs().edit().putInt("lvl_store", 46).putBoolean("auto_connect", true)
                    .putString("lastip", "127.0.0.1").putString("lastport", "" + server.getPort())
                    .putString("lastusername", "u").putString("lastpass", "p").commit();
            MainScreen main = new MainScreen();
            // Advances a second of main-looper time so the connection the app schedules at launch
            // gets to run.
            MainScreen.idleFor1s();
            main.waitConnected();
            // The first event the server records is the logon under the saved user name.
            assertEquals("logon u", server.events.poll(5, java.util.concurrent.TimeUnit.SECONDS));
        } finally {
            server.close();
        }
    }
}
