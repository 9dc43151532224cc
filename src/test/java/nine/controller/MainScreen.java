/*
 * Wraps a MainActivity built and set up by Robolectric and gives the steps a user takes. These are
 * adding a PC through the editor dialog, finding and tapping it in the list, and waiting until a
 * connection shows. Robolectric runs main-thread work only when the looper is idled, so the
 * helpers that click end with idle or idleFor. connect also advances a second of looper time
 * before the test waits for the session.
 */
package nine.controller;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import nine.controller.activity.MainActivity;
import nine.viewer.manager.VncFragment;
import nine.viewer.pc.PcListView;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drives the main screen as a user does: the PC list, its editor and the connection dialogs. */
class MainScreen {
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();

    MainScreen() {
        // Runs the work queued during setup so the screen is ready before the first click.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor1s() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    PcListView list() {
        return activity.findViewById(R.id.listPC);
    }

    /** Fills the PC editor that "+ New PC" opens and presses OK. */
    void addPc(String ip, String port, String label, String user, String pass) {
        activity.findViewById(R.id.btnNew).performClick();
        // The editor is taken as the latest dialog, so this must come straight after the click
        // that opens it.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.editIP)).setText(ip);
        ((EditText) d.findViewById(R.id.editPort)).setText(port);
        ((EditText) d.findViewById(R.id.editLabel)).setText(label);
        ((EditText) d.findViewById(R.id.editUsername)).setText(user);
        ((EditText) d.findViewById(R.id.editPass)).setText(pass);
        button(d, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Returns the first adapter index whose profile name equals label, or -1 if there is none;
     * each row's view is built first, and rows whose view is null are skipped.
     */
    int position(String label) {
        ListAdapter a = list().getAdapter();
        for (int i = 0; i < a.getCount(); i++)
            if (a.getView(i, null, list()) != null && label.equals(((nine.viewer.pc.Profile) a.getItem(i)).getName()))
                return i;
        return -1;
    }

    void tapPc(String label) {
        int i = position(label);
        assertTrue(label + " is listed", i >= 0);
        // The click passes the built row view and uses the index as both position and id.
        list().performItemClick(list().getAdapter().getView(i, null, list()), i, i);
        idle();
    }

    /** The session starts a second after the tap. */
    void connect(String label) {
        tapPc(label);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Drawer animations advance only as frames are drawn. */
    boolean drawerOpen(int gravity) {
        View decor = activity.getWindow().getDecorView();
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        // Twenty steps of 50 ms give one second of looper time, and a frame is drawn after each
        // step into a bitmap of the window's size.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            decor.draw(new android.graphics.Canvas(b));
        }
        return ((android.support.v4.widget.DrawerLayout) activity.findViewById(R.id.drawer)).isDrawerOpen(gravity);
    }

    /** Adds and connects the MS-Logon stand-in; the first event it records is the logon. */
    void connect(ultravnc.MsLogonServer server) throws Exception {
        // Uses the server's real port and the same u and p credentials the server was created
        // with.
        addPc("127.0.0.1", "" + server.getPort(), "Ultra", "u", "p");
        connect("Ultra");
        waitConnected();
        org.junit.Assert.assertEquals("logon u", server.events.poll(5, java.util.concurrent.TimeUnit.SECONDS));
    }

    void waitConnected() throws Exception {
        // Connected here means the fragment reports a session and the logo is hidden.
        AppTest.waitFor("the connection", () -> VncFragment.IsConnected()
                && activity.findViewById(R.id.imgLogo).getVisibility() == View.GONE);
    }

    static void button(Dialog d, int which) {
        ((AlertDialog) d).getButton(which).performClick();
        idle();
    }
}
