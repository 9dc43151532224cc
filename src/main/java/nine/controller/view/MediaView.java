/*
 * Shows twelve user-configurable hotkey buttons plus left and right mouse buttons. Each hotkey
 * slot holds a keysym, a modifier mask (1 Shift, 2 Ctrl, 4 Meta, 8 Alt) and a label. Slots load
 * from the default SharedPreferences, with built-in defaults, and are written back one at a time
 * after editing. A tap sends the slot through BasicShortkey.SendHotkey. A long press opens an edit
 * dialog when AppPref.EditMediaKey is set and otherwise sends the key. A configuration change
 * rebuilds the layout and reloads every slot.
 */
package nine.controller.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;

import nine.controller.R;
import nine.material.Utils;
import nine.viewer.hotkey.BasicShortkey;
import nine.viewer.hotkey.EditorViewKey;
import nine.viewer.hotkey.Hotkey;
import nine.viewer.manager.InputManager;
import nine.viewer.settings.AppPref;
import nine.viewer.view.OnLongHoldListener;

public class MediaView extends FrameLayout {

    private SharedPreferences mPref;

    /**
     * The first twelve ids map to slots through the tag. The two mouse buttons, at indices 12 and
     * 13, have no slot and are recognised by id.
     */
    private final int[] btns = { R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7,
                                 R.id.btn8, R.id.btn9, R.id.btn10, R.id.btn11, R.id.btnMouseLeft, R.id.btnMouseRight };

    //default X keysyms
    private final int[] defKeycodes = {
            109, 65361, 32, 65363,
            65365, 65288, 65362, 65293,
            65366, 65361, 65364, 65363};

    /**
     * Uses the same mask encoding as mods; slots 0, 1 and 3 default to the Ctrl bit.
     */
    private final int[] defMods = { 2, 2, 0, 2, 0, 0, 0, 0, 0,0,0, 0};
    private final String[] defLabels = { "\ud83d\udd0a", "\u23ea", "\u25b6\ufe0f", "\u23e9", "\u23eb", "\ud83d\udd19",
            "\u2b06\ufe0f", "\ud83c\udd97", "\u23ec", "\u2b05\ufe0f", "\u2b07\ufe0f", "\u27a1\ufe0f" };

    /**
     * Live slot values, filled from preferences in init; they must stay as long as the default
     * arrays.
     */
    private final int[] keycodes = new int[12];
    private final int[] mods = new int[12];
    private final String[] labels = new String[12];
    /**
     * True until the first key is sent; from then on the hint toast is never shown again, even
     * after a restart.
     */
    private boolean firsttime;

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            switch( view.getId()) {
                case  R.id.btnMouseLeft:
                    // The left button sends a middle click instead when AppPref.MiddleClick is
                    // set.
                    if (AppPref.MiddleClick) InputManager.MiddleClick();
                    else InputManager.Click();

                    break;
                case  R.id.btnMouseRight:
                    InputManager.RightClick();
                    break;
                default:
                    int ind = (int) view.getTag();
                    sendKey(ind);
            }
        }
    };


    private OnLongHoldListener holdListener = new OnLongHoldListener() {

        @Override
        public boolean onLongClick(View view) {
            int ind;
            switch( view.getId()) {
                case  R.id.btnMouseLeft:
                case  R.id.btnMouseRight:
                    return false;
                default:
                    ind = (int) view.getTag();

                    // With editing enabled, a long press only edits. Otherwise it sends the key
                    // and then defers to OnLongHoldListener.
                    if (AppPref.EditMediaKey) {
                        showEditDialog(ind);
                        return true;
                    }
                    else
                        sendKey(ind);

                    return super.onLongClick(view);
            }
        }
    };

    public MediaView(Context context) {
        super(context);
        init(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MediaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.view_media, this, false);

        addView(view);

        if (isInEditMode())
            return;

        mPref = PreferenceManager.getDefaultSharedPreferences(context);

        firsttime = mPref.getBoolean("firsttime_mediakey", true);

        //get value:
        for (int i = 0; i < keycodes.length; i++) {
            // Preference keys are the prefix plus the slot index, the same ones save writes.
            keycodes[i] = mPref.getInt("mediakey" + i, defKeycodes[i]);
            mods[i] = mPref.getInt("mediamod" + i, defMods[i]);
            labels[i] = mPref.getString("medianame" + i, defLabels[i]);
        }

        for (int i = 0; i < btns.length; i++) {

            Button b = findViewById(btns[i]);
            b.setTag(i);

            // Skips the mouse buttons, which have no slot and keep their layout text.
            if (i < labels.length)
                b.setText(getLabel(i));

            b.setOnClickListener(clickListener);
            b.setOnLongClickListener(holdListener);
        }

    }

    /**
     * An empty label is replaced by one that Hotkey builds from the mask bits and the keysym, so
     * edited or deleted slots still show something.
     */
    private String getLabel(int ind) {
        String name = labels[ind];

        if (name.isEmpty()) {
            name = Hotkey.GetEmptyLabel((mods[ind] & 1) == 1, (mods[ind] & 2) == 2, (mods[ind] & 4) == 4, (mods[ind] & 8) == 8, keycodes[ind]);
        }

        return name;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Drops the old layout; init then re-inflates it, reloads the slots and reattaches the
        // listeners.
        removeAllViewsInLayout();

        init(getContext());
    }

    /**
     * The first call shows a one-time hint and saves the flag. A slot whose keysym and mask are
     * both 0 has been deleted and sends nothing.
     */
    private void sendKey(int ind) {
        if (firsttime) {
            String mess = AppPref.EditMediaKey ? "Hold to edit" : "Check setting to edit";

            Utils.Toast(getContext(), mess);

            mPref.edit().putBoolean("firsttime_mediakey", false).apply();
            firsttime = false;
        }

        //if empty return
        if (keycodes[ind] == 0 && mods[ind] == 0)
            return;

        // Unpacks the mask into separate Shift, Ctrl, Meta and Alt flags; for example, mask 3
        // sends Shift+Ctrl with the keysym.
        BasicShortkey.SendHotkey((mods[ind] & 1) ==1, (mods[ind] & 2) ==2, (mods[ind] & 4) ==4, (mods[ind] & 8) ==8, false, keycodes[ind]);
    }

    /**
     * Unpacks the slot into a Bundle for Hotkey.loadBundle and edits it in an EditorViewKey
     * dialog. OK stores the editor's values and Delete empties the slot, both through save;
     * dismissing hides the soft keyboard.
     */
    private void showEditDialog(final int index) {

        Bundle bundle = new Bundle();

        bundle.putInt("value", keycodes[index]);
        bundle.putBoolean("shift", (mods[index] & 1) ==1);
        bundle.putBoolean("ctrl", (mods[index] & 2) ==2);
        bundle.putBoolean("meta", (mods[index] & 4) ==4);
        bundle.putBoolean("alt", (mods[index] & 8) ==8);
        bundle.putString("label", labels[index]);

        Hotkey k = new Hotkey();
        k.loadBundle(bundle);

        final EditorViewKey v = new EditorViewKey(getContext());
        v.init(k, true);

        new AlertDialog.Builder(getContext())
                .setView(v)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        keycodes[index] = v.getValue();
                        mods[index] = v.getModifiers();
                        labels[index] = v.getLabel();

                        save(index);
                        v.showKeyboard(false);
                    }
                })
                .setNegativeButton("Cancel", null)
                .setNeutralButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        keycodes[index] = 0;
                        mods[index] = 0;
                        labels[index] = "";

                        save(index);
                        v.showKeyboard(false);
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Hides the soft keyboard for the editor, then uses the returned manager
                        // to hide it for this view's window as well.
                        InputMethodManager imm = v.showKeyboard(false);
                        if (imm != null)
                            imm.hideSoftInputFromWindow(MediaView.this.getWindowToken(), 0);
                    }
                }).show();

    }

    /**
     * Writes the three values of one slot under its indexed keys, then relabels its button from
     * the new values.
     */
    private void save(int index) {

        SharedPreferences.Editor edit = mPref.edit();

        edit.putInt("mediakey" + index, keycodes[index]);
        edit.putInt("mediamod" + index, mods[index]);
        edit.putString("medianame" + index, labels[index]);
        edit.apply();

        ((Button)findViewById(btns[index])).setText(getLabel(index));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Passes every touch to the hold listener before the buttons receive it.
        holdListener.onInterceptTouchEvent(ev);

        return super.onInterceptTouchEvent(ev);
    }
}
