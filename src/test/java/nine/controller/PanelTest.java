/*
 * Drives the connected main screen's media buttons, hotkey drawer, clipboard sync and connection
 * notification. It checks the exact lines the server records for each action. Each test clicks
 * real views in the activity, settles dialogs through MainScreen.button, and compares the arrivals
 * in order with expect or expectNothing. Static settings such as AppPref.MiddleClick,
 * AppPref.EditMediaKey and PcPref.BgCopy are set directly and change what later steps in the same
 * test send.
 */
package nine.controller;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import nine.controller.activity.StartActivity;
import nine.viewer.hotkey.Hotkey;
import nine.viewer.manager.ClipboardService;
import nine.viewer.pc.PcPref;
import nine.viewer.settings.AppPref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The media panel, the hotkeys drawer, the clipboard and the notification, to the server. */
public class PanelTest extends Connected {

    /**
     * Looks views up in the inherited main screen's activity, so every click goes through the real
     * layout and its listeners.
     */
    private View view(int id) {
        return main.activity.findViewById(id);
    }

    @Test
    public void mediaKeysSendAndEditAndDelete() throws Exception {
        // Keys go out as a press of each key in order and releases in reverse, so Ctrl (0xffe3)
        // wraps the m (0x6d).
        view(R.id.btn0).performClick(); // Ctrl + m
        view(R.id.btn2).performClick(); // space
        // Mouse buttons are sent as a button mask at the current pointer position 400,300, a press
        // followed by a release to mask 0.
        view(R.id.btnMouseRight).performClick();
        view(R.id.btnMouseLeft).performClick();
        // Read at click time, so only the left click after this line sends mask 2 instead of 1.
        AppPref.MiddleClick = true;
        view(R.id.btnMouseLeft).performClick();
        // Traced: btn0 gives four key lines, btn2 two, right click masks 4 then 0, left click 1
        // then 0, and the middle-click left button 2 then 0.
        expect("key down 0xffe3", "key down 0x6d", "key up 0x6d", "key up 0xffe3", "key down 0x20", "key up 0x20",
                "pointer 4 400 300", "pointer 0 400 300", "pointer 1 400 300", "pointer 0 400 300",
                "pointer 2 400 300", "pointer 0 400 300");

        // Turned on so the long click below opens the key editor for that button.
        AppPref.EditMediaKey = true;
        view(R.id.btn3).performLongClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        edit.findViewById(R.id.btnCtrl).performClick(); // off: the default is Ctrl + right
        // The value is typed in hex without a prefix and is sent as 0xffc2 below, with Alt going
        // out as 0xffe9.
        edit.findViewById(R.id.btnAlt).performClick();
        ((EditText) edit.findViewById(R.id.txtValue)).setText("FFC2");
        ((EditText) edit.findViewById(R.id.txtLabel)).setText("Alt F5");
        MainScreen.button(edit, DialogInterface.BUTTON_POSITIVE);
        // Saving relabels the button at once with the typed label.
        assertEquals("Alt F5", ((Button) view(R.id.btn3)).getText().toString());
        view(R.id.btn3).performClick();
        expect("key down 0xffe9", "key down 0xffc2", "key up 0xffc2", "key up 0xffe9");

        view(R.id.btn3).performLongClick();
        // The neutral button clears the key, so the next click sends nothing.
        MainScreen.button(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEUTRAL);
        view(R.id.btn3).performClick();
        expectNothing();
        // A cleared key is stored as 0 under "mediakey3", not removed, since the -1 fallback is
        // not returned.
        assertEquals(0, android.preference.PreferenceManager.getDefaultSharedPreferences(main.activity).getInt("mediakey3", -1));
    }

    private ListView hotkeys() {
        return main.activity.findViewById(R.id.listHotkey);
    }

    /**
     * Uses the position as the item id too, then idles so dialogs and sends posted by the click
     * have run before the caller checks them.
     */
    private void tapHotkey(int position) {
        hotkeys().performItemClick(null, position, position);
        MainScreen.idle();
    }

    private void holdHotkey(int position) {
        // Calls the list's long-click listener directly, with the same position-as-id and idle as
        // tapHotkey.
        hotkeys().getOnItemLongClickListener().onItemLongClick(hotkeys(), null, position, position);
        MainScreen.idle();
    }

    @Test
    public void hotkeysAreSeededAddedSentEditedAndDeleted() throws Exception {
        view(R.id.btnHotkey).performClick();
        assertTrue(main.drawerOpen(android.view.Gravity.END));
        ShadowDialog.getLatestDialog().dismiss(); // the note shown on first open
        // A fresh list is seeded with two entries: "+New" at 0 and the Windows launcher at 1.
        assertEquals(2, hotkeys().getAdapter().getCount());

        // The Windows default: Win + r, then select-all, delete, the command, paste and Enter.
        tapHotkey(1);
        // Advances the main looper by LauncherDelay so the steps queued after Win + r are sent.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(AppPref.LauncherDelay));
        // The command travels as clipboard text (the "cut" line), which the following Ctrl + v
        // pastes.
        expect("key down 0xffeb", "key down 0x72", "key up 0x72", "key up 0xffeb",
                "key down 0xffe3", "key down 0x61", "key up 0x61", "key up 0xffe3", "key down 0xff08", "key up 0xff08",
                "cut shutdown /s /t 60", "key down 0xffe3", "key down 0x76", "key up 0x76", "key up 0xffe3",
                "key down 0xff0d", "key up 0xff0d");

        Hotkey.DB.CloseDB(); // the save below opens it again
        tapHotkey(0); // "+New"
        Dialog edit = ShadowDialog.getLatestDialog();
        edit.findViewById(R.id.btnCtrl).performClick();
        ((EditText) edit.findViewById(R.id.txtValue)).setText("7A");
        MainScreen.button(edit, DialogInterface.BUTTON_POSITIVE);
        // The saved key is appended after the two seeded entries, at position 2.
        assertEquals(3, hotkeys().getAdapter().getCount());
        tapHotkey(2);
        expect("key down 0xffe3", "key down 0x7a", "key up 0x7a", "key up 0xffe3");

        tapHotkey(0); // a third key asks for premium
        assertEquals("Premium", ((android.widget.TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());

        holdHotkey(2);
        // The neutral button on a held user key deletes it, bringing the list back to two.
        MainScreen.button(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(2, hotkeys().getAdapter().getCount());
        holdHotkey(0); // fewer than two keys: nothing to clear
        tapHotkey(0);
        MainScreen.button(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Holding the first entry opens a dialog here, and confirming it leaves a single entry.
        holdHotkey(0);
        MainScreen.button(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, hotkeys().getAdapter().getCount());
    }

    @Test
    public void clipboardTravelsBothWaysAndTheNotificationBringsTheAppBack() throws Exception {
        // The server's cut text lands on the device clipboard from another thread, so it is polled
        // with waitFor rather than read once.
        ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        server.sendCutText("from pc");
        AppTest.waitFor("the clipboard", () -> clip.getPrimaryClip() != null
                && "from pc".equals(String.valueOf(clip.getPrimaryClip().getItemAt(0).getText())));

        PcPref.BgCopy = true;
        ClipboardService.Start(main.activity);
        // Robolectric records a started service instead of running it, so the test builds
        // ClipboardService from that intent and runs its start command.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ClipboardService service = Robolectric.buildService(ClipboardService.class, started).create().startCommand(0, 1).get();
        // The service runs in the foreground under id 169, the same id the connection notification
        // uses below.
        assertEquals(169, shadowOf(service).getLastForegroundNotificationId());
        // With BgCopy on, a phone clipboard change is sent to the server as cut text.
        clip.setPrimaryClip(ClipData.newPlainText("t", "from phone"));
        expect("cut from phone");
        // Stopping the service and clearing BgCopy keeps clipboard copying from running into the
        // steps below.
        service.onDestroy();
        PcPref.BgCopy = false;

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Moving the activity to the background posts notification 169.
        main.controller.pause().stop();
        Notification n = shadowOf(nm).getNotification(169);
        assertEquals("VNC connected \ud83d\udd0c", shadowOf(n).getContentTitle().toString());
        // The notification's tap intent brings the app back through StartActivity.
        Intent back = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(StartActivity.class.getName(), back.getComponent().getClassName());
        // Starting again cancels the notification.
        main.controller.start();
        assertNull(shadowOf(nm).getNotification(169));
    }
}
