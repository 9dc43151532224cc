/*
 * Hosts an editor for one Hotkey: four toggle buttons for modifiers, a spinner of named keys, a
 * hex value field and an optional label field. init copies a Hotkey into the widgets. The spinner
 * listener then keeps the hex field in step with the chosen entry, and the last entry unlocks the
 * field for a raw value. saveKey, getValue, getModifiers and getLabel read the widgets back,
 * parsing the field as hexadecimal.
 */
package nine.viewer.hotkey;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import nine.controller.R;

public class EditorViewKey extends LinearLayout {

    Context mContext = null;
    Hotkey mKey = null;
    LinearLayout barModifiers, barKeyValue;
    Button btnShift, btnCtrl, btnMeta, btnAlt;
    EditText txtValue, txtLabel;
    Spinner spinKey;
    InputMethodManager imm;

    public EditorViewKey(Context context) {
        super(context);
        inflate(context);
    }

    public EditorViewKey(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context);
    }

    public EditorViewKey(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context);
    }

    /**
     * Every constructor ends here. The layout is inflated without attaching, wired up, and only
     * then added as this view's single child.
     */
    private void inflate(Context context) {
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.editor_hotkey, this, false);
        findViews(v);
        setModifiersButton();
        setKeysSpinner();
        addView(v);
    }

    /**
     * showLabel set to false hides the label field with GONE, so it takes no space. saveKey writes
     * into the Hotkey passed to it, not into mKey.
     */
    public void init(Hotkey key, boolean showLabel) {
        mKey = key;
        txtLabel.setVisibility(showLabel ? View.VISIBLE : View.GONE);
        txtLabel.setText(mKey.label);
        txtLabel.setHint("label or emoji");
        this.btnShift.setSelected(mKey.shift);
        this.btnCtrl.setSelected(mKey.ctrl);
        this.btnMeta.setSelected(mKey.meta);
        this.btnAlt.setSelected(mKey.alt);
        // A value of -1 counts as unset and shows as an empty field. The result is kept so that
        // picking the last spinner entry restores it. Example: value 31 gives oldValue 31 and the
        // text "1F".
        oldValue = mKey.value == -1 ? 0 : mKey.value;
        String hex = Integer.toHexString(oldValue).toUpperCase();
        txtValue.setText(oldValue == 0 ? "" : hex);
        int last = KeyManager.KEY_NAMES.length - 1;
        int positionKey = KeyManager.GetPositionByValue(oldValue);
        txtValue.setEnabled(positionKey == last);
        spinKey.setSelection(positionKey);
    }

    private void findViews(View view) {
        barModifiers = view.findViewById(R.id.barModifiers);
        barKeyValue = view.findViewById(R.id.barKeyValue);
        btnShift = view.findViewById(R.id.btnShift);
        btnShift.setText(ModPref.ShiftLabel);
        btnCtrl = view.findViewById(R.id.btnCtrl);
        btnCtrl.setText(ModPref.CtrlLabel);
        btnMeta = view.findViewById(R.id.btnMeta);
        btnMeta.setText(ModPref.MetaLabel);
        btnAlt = view.findViewById(R.id.btnAlt);
        btnAlt.setText(ModPref.AltLabel);
        spinKey = view.findViewById(R.id.spinerKey);
        txtValue = view.findViewById(R.id.txtValue);

        txtLabel = view.findViewById(R.id.txtLabel);
        txtLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showKeyboard(true);
            }
        });
    }

    /**
     * One shared listener flips the selected state of whichever modifier button is tapped. That
     * selected state is what saveKey and getModifiers read.
     */
    private void setModifiersButton() {
        View.OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setSelected(!view.isSelected());
            }
        };

        btnShift.setOnClickListener(listener);
        btnCtrl.setOnClickListener(listener);
        btnMeta.setOnClickListener(listener);
        btnAlt.setOnClickListener(listener);
    }

    private void setKeysSpinner() {

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                mContext,
                android.R.layout.simple_spinner_dropdown_item,
                KeyManager.KEY_NAMES);
        spinKey.setAdapter(adapter);
        final int last = KeyManager.KEY_NAMES.length - 1;
        spinKey.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Named entries take their value from KEY_VALUES at the same index. The last entry
                // falls back to oldValue, so the value set by init comes back when the user
                // returns to it. Only that last entry leaves the field editable.
                int value = position == last ? oldValue : KeyManager.KEY_VALUES[position];
                String hex = Integer.toHexString(value).toUpperCase();
                txtValue.setText(value == 0 ? "" : hex);
                txtValue.setEnabled(position == last);
                spinKey.setSelection(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Fills the given Hotkey in place and returns it. The label is not written here; fetch it with
     * getLabel.
     */
    public Hotkey saveKey(Hotkey outKey) {
        outKey.shift = btnShift.isSelected();
        outKey.ctrl = btnCtrl.isSelected();
        outKey.meta = btnMeta.isSelected();
        outKey.alt = btnAlt.isSelected();
        outKey.value = tryParse(txtValue.getText().toString());
        return outKey;
    }

    /**
     * The # prefix makes Integer.decode read the text as hexadecimal, so "1F" gives 31. Empty
     * text, non-hex characters or a value above 7FFFFFFF throw, and the result is 0.
     */
    private int tryParse(String value) {
        try {
            return Integer.decode("#" + value);
        } catch (Exception e) {
            return 0;
        }
    }

    public int getValue() {
        return tryParse(txtValue.getText().toString());
    }

    /**
     * Packs the toggles into bits: shift 1, ctrl 2, meta 4, alt 8. For example, shift plus alt
     * gives 9.
     */
    public int getModifiers() {
        boolean shift = btnShift.isSelected();
        boolean ctrl = btnCtrl.isSelected();
        boolean meta = btnMeta.isSelected();
        boolean alt = btnAlt.isSelected();
        int mods = 0;
        mods += shift ? 1 : 0;
        mods += ctrl ? 2 : 0;
        mods += meta ? 4 : 0;
        mods += alt ? 8 : 0;
        return mods;
    }

    public String getLabel() {
        return txtLabel.getText().toString();
    }

    /**
     * Looks up the input method service once and caches it in imm. The return value may be null if
     * the service is unavailable.
     */
    public InputMethodManager showKeyboard(boolean isVisible) {
        if (imm == null)
            imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            if (isVisible)
                imm.showSoftInput(txtLabel, 0);
            else
                imm.hideSoftInputFromWindow(txtLabel.getWindowToken(), 0);
        }
        return imm;
    }

    /**
     * Raw key value set by init and read by the spinner listener for the last entry.
     */
    int oldValue = 0;

}
