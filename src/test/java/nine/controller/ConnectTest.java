/*
 * Drives the whole connect path through MainScreen against servers on loopback: TigerVNC or
 * TightVNC servers, an MS-Logon server and the hand-written RFB 3.3 server in serveOneUpdate. Most
 * tests add a PC, connect, wait for the session, then check what the server received, usually a
 * pointer move and a Shift_L press sent through InputManager. Servers are closed by
 * try-with-resources or finally, and AppTest ends the session around each test.
 */
package nine.controller;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import nine.viewer.manager.InputManager;
import nine.viewer.manager.VncFragment;
import nine.viewer.pc.PcPref;
import ultravnc.MsLogonServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Connect and disconnect through the menu drawer, against real servers on loopback. */
public class ConnectTest extends AppTest {

    /** Moves the pointer 100 px left and 50 px up from the centre and holds Shift_L down. */
    private static void sendPointerAndKey() {
        // assertArrived expects 412,334, which is 100 left and 50 up of 512,384.
        InputManager.TranslateMouse(100, 50);
        InputManager.Hover();
        InputManager.KeyPress(0xffe1);
    }

    private static void assertArrived(VncServer server) throws Exception {
        // Each wait polls the server's event log for about ten seconds, running the main looper
        // between polls.
        AppTest.waitFor("the pointer", () -> server.events().contains("root:(412,334)"));
        AppTest.waitFor("the key", () -> server.events().contains("(keysym 0xffe1, Shift_L)"));
    }

    private static void connectAndSend(VncServer server, String user, String pass) throws Exception {
        MainScreen main = new MainScreen();
        main.addPc("127.0.0.1", "" + server.port, "PC", user, pass);
        main.connect("PC");
        main.waitConnected();
        server.watch();
        sendPointerAndKey();
        assertArrived(server);
    }

    @Test
    public void connectsWithSecurityNoneAndSavesTheSession() throws Exception {
        try (VncServer server = new VncServer("Xtigervnc", 61, null, "-SecurityTypes", "None")) {
            MainScreen main = new MainScreen();
            main.addPc("127.0.0.1", "" + server.port, "Desk", "", "");
            main.connect("Desk");
            main.waitConnected();
            // A successful connect also closes the left drawer.
            assertFalse(main.drawerOpen(Gravity.START));
            // The saved last session keeps the port as a string.
            Bundle last = PcPref.LoadLastSession(main.activity);
            assertEquals("" + server.port, last.getString("port"));
            server.watch();
            sendPointerAndKey();
            assertArrived(server);
        }
    }

    @Test
    public void connectsWithTheSavedVncPassword() throws Exception {
        try (VncServer server = new VncServer("Xtigervnc", 62, "secret1", "-SecurityTypes", "VncAuth")) {
            connectAndSend(server, "", "secret1");
        }
    }

    @Test
    public void asksForThePasswordWhenNoneIsSavedAndRefusesAnEmptyOne() throws Exception {
        // Both the username and the password are left empty, so the app has to ask for the
        // password when it connects.
        try (VncServer server = new VncServer("Xtigervnc", 63, "secret2", "-SecurityTypes", "VncAuth")) {
            MainScreen main = new MainScreen();
            main.addPc("127.0.0.1", "" + server.port, "Lab", "", "");
            main.connect("Lab");
            AppTest.waitFor("the password dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.editText) != null);
            Dialog ask = ShadowDialog.getLatestDialog();
            // Pressing OK with the field still empty shows a toast and a fresh dialog instead of
            // connecting.
            MainScreen.button(ask, DialogInterface.BUTTON_POSITIVE);
            assertEquals("Please enter password", ShadowToast.getTextOfLatestToast());
            Dialog again = ShadowDialog.getLatestDialog();
            assertTrue(again != ask && again.isShowing());
            ((EditText) again.findViewById(R.id.editText)).setText("secret2");
            MainScreen.button(again, DialogInterface.BUTTON_POSITIVE);
            main.waitConnected();
            // The password typed into the dialog is what the last session stores.
            assertEquals("secret2", PcPref.LoadLastSession(main.activity).getString("pass"));

            // The session ends while the dialog asks: Connect then starts nothing.
            VncFragment.EndSession();
            main.connect("Lab");
            // The wait needs a dialog other than the earlier one, so the old dialog cannot satisfy
            // it.
            AppTest.waitFor("the dialog again", () -> ShadowDialog.getLatestDialog() != again
                    && ShadowDialog.getLatestDialog().findViewById(R.id.editText) != null);
            Dialog late = ShadowDialog.getLatestDialog();
            VncFragment.EndSession();
            ((EditText) late.findViewById(R.id.editText)).setText("secret2");
            MainScreen.button(late, DialogInterface.BUTTON_POSITIVE);
            assertFalse(VncFragment.IsConnected());
        }
    }

    /** A 3.3 server without security that answers the first update request with 2 x 1 raw pixels, then cut text. */
    private static void serveOneUpdate(ServerSocket listen) {
        try (Socket s = listen.accept()) {
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            out.write("RFB 003.003\n".getBytes("US-ASCII"));
            // A 3.3 server names the security type itself; 1 is None, so no authentication
            // follows.
            out.writeInt(1);
            // Width 2 and height 1, as two big-endian 16-bit values.
            out.write(new byte[]{0, 2, 0, 1});
            out.write(new byte[16 + 4]); // pixel format, empty name
            DataInputStream in = new DataInputStream(s.getInputStream());
            // 12 + 1 + 20 + 10 = 43 bytes; readFully blocks until all have arrived, so the update
            // is sent only after the client has asked for one.
            in.readFully(new byte[12 + 1 + 20 + 10]); // version, ClientInit, SetPixelFormat, update request
            // Type 0, padding, one rectangle at 0,0 of 2 by 1 with encoding 0 (raw), then 8 pixel
            // bytes, that is 2 pixels of 4 bytes each; the client must expect 4 bytes per pixel or
            // it misreads the cut text that follows.
            out.write(new byte[]{0, 0, 0, 1, 0, 0, 0, 0, 0, 2, 0, 1, 0, 0, 0, 0, 3, 3, 3, 3, 3, 3, 3, 3});
            // Type 3 ServerCutText, three padding bytes and a length of 7, the byte count of "from
            // pc".
            out.write(new byte[]{3, 0, 0, 0, 0, 0, 0, 7});
            out.write("from pc".getBytes("US-ASCII"));
            while (in.read() >= 0) ;
        } catch (IOException ignored) {
        }
    }

    @Test
    public void withScreenUpdatesOnTheCutTextBehindAnUpdateStillLands() throws Exception {
        try (ServerSocket listen = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The server runs on its own thread because accept and readFully block while the app
            // connects.
            new Thread(() -> serveOneUpdate(listen)).start();
            MainScreen main = new MainScreen();
            main.addPc("127.0.0.1", "" + listen.getLocalPort(), "Screen", "", "");
            main.tapPc("Screen");
            // serveOneUpdate answers only after an update request arrives, so this test turns the
            // stream on.
            VncFragment.EnableStream(true);
            MainScreen.idleFor1s();
            main.waitConnected();
            ClipboardManager clip = (ClipboardManager) main.activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // The cut text lands only if the client skipped the 24-byte update exactly; one byte
            // off and the next message type it reads is wrong.
            AppTest.waitFor("the cut text", () -> clip.getPrimaryClip() != null
                    && "from pc".equals(String.valueOf(clip.getPrimaryClip().getItemAt(0).getText())));
        }
    }

    @Test
    public void connectsWithTightSecurityWhenAUsernameIsSet() throws Exception {
        // Only the username differs from the VncAuth test; the test expects the connection to
        // succeed through Tight security.
        try (VncServer server = new VncServer("Xtightvnc", 64, "secret3")) {
            connectAndSend(server, "me", "secret3");
        }
    }

    @Test
    public void connectsWithMsLogonAndSendsKeysAndPointer() throws Exception {
        MsLogonServer server = new MsLogonServer(0, "u", "p", 800, 600, false);
        try {
            new MainScreen().connect(server);
            sendPointerAndKey();
            assertEquals("pointer 0 400 300", server.events.poll(5, TimeUnit.SECONDS)); // from onConnected
            // 100 left and 50 up of the 800 by 600 centre 400,300 gives 300,250.
            assertEquals("pointer 0 300 250", server.events.poll(5, TimeUnit.SECONDS));
            // Events are polled in order, so the key must come after both pointer events.
            assertEquals("key down 0xffe1", server.events.poll(5, TimeUnit.SECONDS));
        } finally {
            server.close();
        }
    }

    @Test
    public void aWrongPasswordEndsInSessionError() throws Exception {
        try (VncServer server = new VncServer("Xtigervnc", 65, "secret4", "-SecurityTypes", "VncAuth")) {
            MainScreen main = new MainScreen();
            main.addPc("127.0.0.1", "" + server.port, "Wrong", "", "nope");
            main.connect("Wrong");
            // The error is found by the title of the latest dialog, which must contain "Session
            // Error".
            AppTest.waitFor("the error", () -> {
                Dialog d = ShadowDialog.getLatestDialog();
                TextView title = d.findViewById(android.support.v7.appcompat.R.id.alertTitle);
                return title != null && title.getText().toString().contains("Session Error");
            });
            assertFalse(VncFragment.IsConnected());
        }
    }

    @Test
    public void tappingTheConnectedPcAsksAndDisconnects() throws Exception {
        MsLogonServer server = new MsLogonServer(0, "u", "p", 640, 480, false);
        try {
            MainScreen main = new MainScreen();
            main.connect(server);
            // Tapping the PC that is already connected asks for confirmation instead of connecting
            // again.
            main.tapPc("Ultra");
            AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(ask.isShowing());
            MainScreen.button(ask, DialogInterface.BUTTON_POSITIVE);
            assertFalse(VncFragment.IsConnected());
            // The logo showing again marks the screen's return to its unconnected state.
            AppTest.waitFor("the logo", () -> main.activity.findViewById(R.id.imgLogo).getVisibility() == android.view.View.VISIBLE);
        } finally {
            server.close();
        }
    }

    @Test
    public void cancelInTheProgressDialogEndsTheAttempt() throws Exception {
        MainScreen main = new MainScreen();
        // Nothing is expected to listen on loopback port 1, so no session can be made; the test
        // checks that Cancel closes the progress dialog and leaves nothing connected.
        main.addPc("127.0.0.1", "1", "Nowhere", "", "");
        main.tapPc("Nowhere");
        Dialog progress = ShadowDialog.getLatestDialog();
        ((android.app.AlertDialog) progress).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Running the looper lets the dismissal and the end of the attempt take effect before the
        // checks.
        MainScreen.idle();
        assertFalse(progress.isShowing());
        assertFalse(VncFragment.IsConnected());
    }
}
