/*
 * Shows, as soon as it is constructed, an AlertDialog for editing one Profile, with its fields
 * prefilled and preference defaults used for OS and password. OK builds a fresh Profile that keeps
 * the edited one's id. An empty IP rejects it with a toast and reopens the dialog with what was
 * typed; otherwise it is written to the Profile database and onSave is called. Delete removes the
 * profile by id and passes the deleted count to onDelete. Cancel does nothing.
 */
package nine.viewer.pc;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import nine.controller.R;
import nine.material.Utils;

class PcEditDialog {

    interface DialogResultListener {
        void onSave();
        void onDelete(int deleted, Profile pc);
    }

    private InputMethodManager imm;

    PcEditDialog(final Context context,
                 final Profile pc,
                 final DialogResultListener listener) {

        LayoutInflater inflater = LayoutInflater.from(context);

        // inflate against a throwaway parent without attaching to it
        View dialogLayout = inflater.inflate(R.layout.editor_pc, new LinearLayout(context), false);
        final Spinner spinOS = dialogLayout.findViewById(R.id.spinOS);
        // The spinner position is the OS value itself, with OS_NEAR shown as the default OS.
        spinOS.setSelection(pc.os == Profile.OS_NEAR ? PcPref.DefaultOS : pc.os);

        final EditText editIP = dialogLayout.findViewById(R.id.editIP);
        editIP.setText(pc.ip);
        editIP.setOnClickListener(showKeyboardListener);

        final EditText editPass = dialogLayout.findViewById(R.id.editPass);
        // An empty stored password is shown as the default password, so saving unchanged stores
        // the default explicitly.
        editPass.setText(pc.pass.isEmpty() ? PcPref.DefaultPassword : pc.pass);
        editPass.setOnClickListener(showKeyboardListener);

        final EditText editLabel = dialogLayout.findViewById(R.id.editLabel);
        editLabel.setText(pc.label);
        editLabel.setOnClickListener(showKeyboardListener);

        final EditText editPort = dialogLayout.findViewById(R.id.editPort);
        editPort.setText(pc.port);
        editPort.setOnClickListener(showKeyboardListener);

        final EditText editUsername = dialogLayout.findViewById(R.id.editUsername);
        editUsername.setText(pc.username);
        editUsername.setOnClickListener(showKeyboardListener);
        
        DialogInterface.OnClickListener saveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Profile profile = new Profile();
                profile.id = pc.id;
                // The OS is stored as the spinner position, the same mapping used when the
                // selection was set above.
                profile.os = spinOS.getSelectedItemPosition();
                profile.ip = editIP.getText().toString();
                profile.pass = editPass.getText().toString();
                profile.label = editLabel.getText().toString();
                profile.port = editPort.getText().toString();
                profile.username = editUsername.getText().toString();

                if(profile.ip.length() == 0) {
                    Utils.Toast(context, "Please enter IP Address");
                    // Reopening with the typed values, and the original id, keeps the user's
                    // input. A later save still targets the same record.
                    new PcEditDialog(context, profile, listener);
                    return;
                }

                updateDB(context, profile);
                if(listener != null) {
                    listener.onSave();
                }
            }
        };

        DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                int deleted = deletePc(context, pc);
                if(listener != null) {
                    listener.onDelete(deleted, pc);
                }
            }
        };

        new AlertDialog.Builder(context)
                .setView(dialogLayout)
                .setPositiveButton("OK", saveListener)
                .setNegativeButton("Cancel", null)
                .setNeutralButton("Delete", deleteListener)
                .show();
    }

    private View.OnClickListener showKeyboardListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showKeyboard(view, true);
        }
    };

    /**
     * The InputMethodManager is fetched on first use and cached; if the service is unavailable,
     * the call does nothing.
     */
    public void showKeyboard(View v, boolean show) {
        if(imm == null) {
            imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        if(imm == null) return;

        if(show) {
            imm.showSoftInput(v, 0);
        } else {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }


    private void updateDB(Context context, Profile p) {
        Profile.DB db = Profile.DB.getInstance(context);

        Profile inDb = db.get(p.id);
        if(inDb != null) {
            db.update(p);
            return;
        }

        inDb = db.get(p.ip);
        if(inDb != null && inDb.port.equals(p.port)) {
            p.id = inDb.id;
            db.update(p);
        } else {
            db.add(p);
        }
    }

    private int deletePc(Context context, Profile pc) {
        Profile.DB db = Profile.DB.getInstance(context);
        // The returned count is passed to onDelete, where 0 means nothing was removed.
        return db.delete(pc.id);
    }
}
