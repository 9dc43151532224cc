/*
 * Edits a modifier entry held as a Bundle with "label" and "value" keys. It reuses the hotkey
 * editor layout with the modifier buttons hidden. The constructors add no child views; init
 * inflates and attaches the layout, fills the label, and sets up a spinner of modifier names whose
 * listener mirrors the chosen value into a hex field. saveMod reads the same two keys back, so
 * init must be called first.
 */
package nine.viewer.hotkey;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import nine.controller.R;
import nine.material.Device;

public class EditorViewMod extends LinearLayout {

    private EditText txtValue, txtLabel;
    private Spinner spinKey;
    private InputMethodManager imm;

    public EditorViewMod(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EditorViewMod(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditorViewMod(Context context) {
        super(context);
    }

    public void init(Bundle data) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.editor_hotkey, this, false);
        int padding = (int) Device.DpToPx(12);
        v.setPadding(padding, padding, padding, padding);
        findViews(v);
        addView(v);

        String label = data.getString("label");
        // Bundle.getInt returns 0 when "value" is absent, and 0 shows as an empty hex field.
        int value = data.getInt("value");
        txtLabel.setText(label);
        setModifierKey(value);
    }

    private void findViews(View view){
        txtLabel = view.findViewById(R.id.txtLabel);
        txtLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showKeyboard(true);
            }
        });
        // Modifier toggles do not apply to a modifier entry, so their bar is hidden.
        LinearLayout barModifiers = view.findViewById(R.id.barModifiers);
        barModifiers.setVisibility(GONE);

        spinKey = view.findViewById(R.id.spinerKey);
        txtValue = view.findViewById(R.id.txtValue);
    }

    /**
     * oldValue is captured for the listener. Choosing the last modifier entry restores it in the
     * field, while other entries show MOD_VALUES at their index.
     */
    private void setModifierKey(final int oldValue) {

        final int last = KeyManager.MOD_NAMES.length - 1;

        // Create an ArrayAdapter using the string array and a default spinnerItem
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                getContext(),
                android.R.layout.simple_spinner_dropdown_item,
                KeyManager.MOD_NAMES
        );
        spinKey.setAdapter(adapter);
        spinKey.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int value = position == last ? oldValue : KeyManager.MOD_VALUES[position];
                String hex = Integer.toHexString(value).toUpperCase();
                txtValue.setText(value == 0 ? "" : hex);
                txtValue.setEnabled(position == last);
                spinKey.setSelection(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The initial state matches what the listener would show for that position. Only the last
        // position leaves the field editable.
        int positionKey = KeyManager.GetModPositionByValue(oldValue);
        String hex = Integer.toHexString(oldValue).toUpperCase();
        txtValue.setText(oldValue == 0 ? "" : hex);
        txtValue.setEnabled(positionKey == last);
        spinKey.setSelection(positionKey);
    }

    public Bundle saveMod() {
        String label = txtLabel.getText().toString();
        int value = tryParse(txtValue.getText().toString());
        Bundle data = new Bundle();
        data.putString("label", label);
        data.putInt("value", value);
        return data;
    }

    /**
     * Parses the text as hex through the # prefix, so "A0" gives 160. Empty or invalid text prints
     * the stack trace and gives 0.
     */
    private int tryParse(String value) {
        try {
            return Integer.decode("#" + value);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Caches the input method service on first use and does nothing if it is unavailable.
     */
    public void showKeyboard(boolean isVisible) {
        if (imm == null)
            imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            if (isVisible)
                imm.showSoftInput(txtLabel, 0);
            else
                imm.hideSoftInputFromWindow(txtLabel.getWindowToken(), 0);
        }
    }

}
