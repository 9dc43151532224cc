/*
 * Checks, in landscape, that each input path of the connected main screen reaches the server as
 * the expected key events. The paths are the soft key view, the full on-screen keyboard with its
 * modifiers, the preview box and the toolbar. Each action is followed by expect with the exact
 * event lines in order, so a missing or reordered event fails the test.
 */
package nine.controller;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.text.InputType;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The Android keyboard, the number pad, the full keyboard and the toolbar, to the server. */
@Config(qualifiers = "land")
public class KeyboardTest extends Connected {

    private View view(int id) {
        return main.activity.findViewById(id);
    }

    @Test
    public void androidKeyboardSendsKeysAndShiftedCharacters() throws Exception {
        View soft = view(R.id.softKeyView);
        soft.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        soft.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        expect("key down 0x61", "key up 0x61");
        // Shift with the 2 key arrives as one key-down for the shifted character, 0x40, with no
        // separate shift event.
        soft.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2, 0, KeyEvent.META_SHIFT_ON));
        expect("key down 0x40");

        EditorInfo info = new EditorInfo();
        // Asking the number pad view for an input connection must give a numeric input type.
        view(R.id.numKeyView).onCreateInputConnection(info);
        assertEquals(InputType.TYPE_CLASS_NUMBER, info.inputType);
    }

    @Test
    public void fullKeyboardKeysAndModifiers() throws Exception {
        view(R.id.btnKeyBoard).performClick();
        assertEquals(View.VISIBLE, view(R.id.keyboard).getVisibility());

        view(R.id.btnA).performClick();
        view(R.id.btnF5).performClick();
        expect("key down 0x61", "key up 0x61", "key down 0xffc2", "key up 0xffc2");
        assertEquals("a", ((EditText) view(R.id.txtPreview)).getText().toString());

        view(R.id.btnShift).performClick(); // tap: the next key only
        view(R.id.btnA).performClick();
        view(R.id.btnA).performClick();
        // A tapped Shift wraps only the next key in shift down and up, and that key goes as 0x41;
        // the second A is plain 0x61 again.
        expect("key down 0xffe1", "key down 0x41", "key up 0x41", "key up 0xffe1", "key down 0x61", "key up 0x61");

        view(R.id.btnCtrl).performLongClick(); // hold: locked until released
        view(R.id.btnA).performClick();
        // Clicking the locked Ctrl releases it, and its key-up follows the A.
        view(R.id.btnCtrl).performClick();
        expect("key down 0xffe3", "key down 0x61", "key up 0x61", "key up 0xffe3");

        // Caps changes the key labels and sends nothing, because the next event expected below is
        // the cut.
        view(R.id.btnCaps).performClick();
        assertEquals("A", ((Button) view(R.id.btnA)).getText().toString());

        EditText preview = (EditText) view(R.id.txtPreview);
        preview.setText("hi");
        preview.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // Sending the preview first puts its text on the server as a cut event, then presses 0x76
        // with Ctrl held.
        expect("cut hi", "key down 0xffe3", "key down 0x76", "key up 0x76", "key up 0xffe3");

        view(R.id.btnFn).performClick();
        assertEquals(View.GONE, view(R.id.keyboard).getVisibility());
    }

    @Test
    public void toolbarLocksPastesAndCollapses() throws Exception {
        view(R.id.btnLock).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Choosing Alt from the lock menu shows a one-shot modifier button; pressing it sends Alt
        // down and up and hides the button again.
        menu.getMenu().performIdentifierAction(R.id.mod_alt, 0);
        Button mod = (Button) view(R.id.btnMod);
        assertEquals("Alt", mod.getText().toString());
        assertEquals(View.VISIBLE, mod.getVisibility());
        mod.performClick();
        expect("key down 0xffe9", "key up 0xffe9");
        assertEquals(View.GONE, mod.getVisibility());

        view(R.id.btnPaste).performClick();
        // With an empty clipboard, paste only shows a toast; the next expect proves no event was
        // sent for it.
        assertEquals("Empty clipboard", ShadowToast.getTextOfLatestToast());
        ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        clip.setPrimaryClip(ClipData.newPlainText("t", "copied"));
        view(R.id.btnPaste).performClick();
        expect("cut copied", "key down 0xffe3", "key down 0x76", "key up 0x76", "key up 0xffe3");

        view(R.id.btnCollapse).performClick();
        assertEquals(View.GONE, view(R.id.barMenu).getVisibility());
        view(R.id.btnExpand).performClick();
        assertEquals(View.VISIBLE, view(R.id.barMenu).getVisibility());

        // Hotkey must open the end-side drawer and leave the start-side one closed; drawerOpen
        // draws frames so the drawer's animation can finish.
        view(R.id.btnHotkey).performClick();
        assertTrue(main.drawerOpen(android.view.Gravity.END));
        assertFalse(main.drawerOpen(android.view.Gravity.START));
    }
}
