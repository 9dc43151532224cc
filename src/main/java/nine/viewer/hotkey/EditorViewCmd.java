/*
 * Compound view for editing a hotkey's follow-up settings: the command text, whether modifiers
 * stay locked, and whether Enter is sent. Each constructor inflates the layout and wires the
 * views. init loads a Hotkey and opens the advanced section if any option is set, and boxShow's
 * listener toggles that section. saveKey copies the fields back into a given Hotkey, clearing them
 * when the section is hidden.
 */
package nine.viewer.hotkey;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import nine.controller.R;

public class EditorViewCmd extends LinearLayout{

    Context mContext;
    EditText txtCmd;
    CheckBox boxShow, boxLockMod, boxExecute;
    Hotkey mKey;
    InputMethodManager imm;

    public EditorViewCmd(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context);
    }
    public EditorViewCmd(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context);
    }
    public EditorViewCmd(Context context) {
        super(context);
        inflate(context);
    }

    /**
     * Inflates against a throwaway LinearLayout so that the root's layout params resolve without
     * attaching it, then adds the root to this view.
     */
    private void inflate(Context context) {
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.editor_command, new LinearLayout(context), false);
        findViews(rootView);
        addView(rootView);
    }
    public void init(Hotkey key){
        mKey = key;
        txtCmd.setText(key.command);
        boxLockMod.setChecked(mKey.lockMod);
        boxExecute.setChecked(mKey.executeCmd);

        // The advanced section opens when any option is already set. The listener it may trigger
        // calls showAdvanced with the same value, which stops after one round.
        showAdvanced(!key.command.isEmpty() || mKey.lockMod || mKey.executeCmd);
    }

    /**
     * init and saveKey both rely on these fields being assigned here. Clicking txtCmd explicitly
     * asks for the soft keyboard.
     */
    private void findViews(View v){
        boxShow = v.findViewById(R.id.boxShow);
        boxShow.setOnCheckedChangeListener(checkChangeListener);
        txtCmd = v.findViewById(R.id.txtCmd);
        txtCmd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showKeyboard(true);
            }
        });
        boxLockMod = v.findViewById(R.id.boxLockMod);
        boxExecute = v.findViewById(R.id.boxExecute);
    }

    CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener(){
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            showAdvanced(isChecked);
        }
    };

    /**
     * Setting boxShow keeps the checkbox in step when the section is opened from init rather than
     * by a click.
     */
    private void showAdvanced(boolean show){
        boxShow.setChecked(show);
        txtCmd.setVisibility(show ? VISIBLE : GONE);
        boxLockMod.setVisibility(show ? VISIBLE : GONE);
        boxExecute.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * Writes into item and returns the same object; mKey is not used. When the section is hidden,
     * all three fields are reset, so unchecking boxShow discards any command on save.
     */
    public Hotkey saveKey(Hotkey item){
        if(boxShow.isChecked()){
            item.command = txtCmd.getText().toString();
            item.lockMod = boxLockMod.isChecked();
            item.executeCmd = boxExecute.isChecked();

        }else{
            item.command = "";
            item.lockMod = false;
            item.executeCmd = false;
        }

        return item;
    }

    /**
     * The InputMethodManager is looked up on first use and then reused. Hiding passes txtCmd's
     * window token, which is null while the view is detached.
     */
    public void showKeyboard(boolean show) {
        if(imm == null) imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null)
            if(show)
                imm.showSoftInput(txtCmd, 0);
            else
                imm.hideSoftInputFromWindow(txtCmd.getWindowToken(), 0);
    }
}
