/*
 * Runs a single VNC session and the dialogs around it. The session and its server info live in
 * static fields, so they outlive any one fragment instance. connect copies the server bundle into
 * BundlePC, builds a Session with this fragment as its listener, and starts it one second later.
 * The session then calls back onConnecting, onRequirePassword, onConnected, onInterrupted and
 * onCopyText, which show or hide dialogs on the UI thread and notify the VncListener. endSession
 * tears down the static state, and static helpers such as SamePC, GetLabel and IsConnected let
 * other code query it without holding the fragment.
 */
package nine.viewer.manager;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import nine.controller.R;
import nine.material.Utils;
import nine.viewer.pc.PcPref;
import nine.viewer.pc.Profile;
import nine.viewer.vnc.Session;

public class VncFragment extends Fragment implements Session.SessionListener {

    /**
     * Callbacks run on the UI thread, and only while the fragment is added and its activity is not
     * finishing.
     */
    public interface VncListener {

        void onConnected();

        void onDisconnected();
    }

    /**
     * Set through setVncListener. While it is null, endSession and onConnected skip the clipboard
     * service and the callback.
     */
    private VncListener mListener;
    
    private ProgressDialog progressDialog;
    private AlertDialog dcDialog;
    private AlertDialog passDialog;
    private ClipboardManager clipboard;
    /**
     * Shared by every instance of the fragment, and null whenever no session exists.
     */
    private static Session sSession;
    /**
     * Copy of the current server info (keys ip, port, label, os, pass). It is set in connect and
     * cleared together with the session in EndSession.
     */
    private static Bundle BundlePC;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() != null) {
            clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        }

        // A session left in the static field whose isAlive is false, for example from an earlier
        // instance, is torn down here so the listener hears onDisconnected.
        if (sSession != null && !sSession.isAlive()) {
            endSession();
        }
    }

    public void setVncListener(VncListener callback) {
        mListener = callback;
    }

    /**
     * A missing or empty port is normalized to 5900, the same default SamePC applies. For example,
     * saved ip "host" with port "" and current ip "host" with port "5900" count as the same PC, so
     * no reconnect happens.
     */
    public void connectToLastSession() {
        final Bundle loaded = PcPref.LoadLastSession(getActivity());
        if (loaded == null) return;
        String ip = loaded.getString("ip", "");
        String port = loaded.getString("port", "");
        boolean isSame = SamePC(ip, port == null || port.isEmpty() ? "5900" : port);
        if (isSame) return;
        connect(loaded);
    }

    /**
     * An empty bundle only shows an error dialog and leaves any running session alone. Otherwise
     * the old session is ended first, and BundlePC becomes a new Bundle filled from the argument,
     * so later clearing of BundlePC doesn't touch a separate caller's bundle.
     */
    public void connect(final Bundle bundle) {
        if (bundle.isEmpty()) {
            showDisconnectDialog(true, "Connection Error", "Invalid server info");
        } else {
            endSession();
            if (dcDialog != null) { dcDialog.dismiss(); }

            BundlePC = new Bundle();
            BundlePC.putAll(bundle);
            sSession = new Session("vncthread");
            sSession.setup(VncFragment.this, BundlePC); 

            // The delayed start checks sSession again, so a session ended within the second is not
            // started. A session already started by an earlier posted runnable is also skipped.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (sSession != null && !sSession.isAlive()) {
                        sSession.start();
					}
                }
            }, 1000);
        }
    }

    /**
     * With a live session and no force, repeated calls toggle the confirm dialog: the first call
     * shows it and the second dismisses it.
     */
    public void disconnect(boolean force) {
        if (sSession == null || !sSession.isAlive()) {
            endSession();
        } else if (force) {
            endSession();
        } else if (dcDialog != null && dcDialog.isShowing()) {
            dcDialog.dismiss();
        } else {
            showDisconnectDialog(true, "End Session", "Tap disconnect to stop");
        }
    }

    /**
     * Runs the static teardown, then stops the clipboard service and reports onDisconnected on the
     * UI thread. This happens even when there was no session to end.
     */
    private void endSession() {
        EndSession();
        if (getActivity() != null && mListener != null) {
            ClipboardService.Stop(getActivity());
            getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
                            if (progressDialog != null) { progressDialog.dismiss(); }
                            mListener.onDisconnected();
                        }
                    }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) { progressDialog.dismiss(); }
        if (dcDialog != null) { dcDialog.dismiss(); }
        if (passDialog != null) { passDialog.dismiss(); }
    }

    /**
     * Only the saved port gets the 5900 default, so callers must normalize theirs. Saved port ""
     * compared with a passed "" gives "5900" against "", which is false.
     */
    public static boolean SamePC(String ip, String port) {
        if (BundlePC == null) return false;
        String saveIP = BundlePC.getString("ip", "");
        if (saveIP == null) return false;
        String savePort = BundlePC.getString("port", "");
        savePort = savePort == null || savePort.isEmpty() ? "5900" : savePort;
        return saveIP.equals(ip) && savePort.equals(port);
    }

    public static int GetOS() {
        // OS_UNKNOWN when there is no session or no saved info; its name is "Unknown".
        return sSession == null || BundlePC == null ? Profile.OS_UNKNOWN : BundlePC.getInt("os", Profile.OS_UNKNOWN);
    }

    /**
     * Falls back to ip:port when no label is saved. For example, ip "host" with no port gives
     * "host:5900".
     */
    public static String GetLabel() {
        if (sSession == null || BundlePC == null) return "";
        String name = BundlePC.getString("label", "");
        if (name.isEmpty()) {
            String port = BundlePC.getString("port", "");
            port = port.isEmpty() ? "5900" : port;
            name = BundlePC.getString("ip", "") + ":" + port;
        }
        return name;
    }

    /**
     * Does nothing when no session exists.
     */
    public static void EnableStream(boolean flag) {
        if (sSession == null) { return; }
        sSession.setEnableScreenUpdate(flag);
    }

    public static boolean IsConnected() {
        return sSession != null && sSession.isAlive();
    }

    /**
     * When the session reports isInterrupted, this returns early: nothing is closed and BundlePC
     * is left as it was. Otherwise the session is closed and both static fields become null.
     */
    public static void EndSession() {
        if (sSession == null || sSession.isInterrupted()) { return; }
        sSession.close(true);
        sSession = null;
        if (BundlePC != null) {
            BundlePC.clear();
            BundlePC = null;
        }
    }

    /// Start dialogs

    private InputMethodManager imm;

    /**
     * Builds a non-cancelable password prompt and must run on the UI thread. An unreadable field
     * or empty text dismisses the dialog and builds a fresh one for another try. Cancel ends the
     * session.
     */
    private void createPassDialog(final String label) {
        if (getActivity() == null) { return; }

        final DialogInterface.OnClickListener onConnect = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // At click time, passDialog refers to the most recently built dialog, which is
                    // the one being answered.
                    EditText editText = passDialog.findViewById(R.id.editText);
                    if (editText == null) {
                        createPassDialog(label);
                    } else {
                        String pass = editText.getText().toString();
                        if (pass.length() == 0) {
                            Utils.Toast(getActivity(), "Please enter password");
                            createPassDialog(label);
                        } else {
                            showKeyboard(editText, false);
                            // Clearing sSession before connect() keeps its endSession() from
                            // clearing BundlePC, which is the same bundle passed in; otherwise the
                            // saved server info and the new password would be wiped before
                            // connect() copies them. A session ended meanwhile is already null.
                            if (sSession != null) sSession.close(true);
                            sSession = null;
                            // When BundlePC is already null, the entered password is dropped and
                            // no connection is made.
                            if (BundlePC != null) {
                                BundlePC.putString("pass", pass);
                                connect(BundlePC);
                            }
                        }
                    }
                }
        };

        final DialogInterface.OnClickListener onDisconnect = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    endSession();
                }
        };

        passDialog = new AlertDialog.Builder(getActivity())
            .setTitle("\uD83D\uDD12 " + label)
            .setView(R.layout.dialog_password)
            .setPositiveButton("Connect", onConnect)
            .setNegativeButton("Cancel", onDisconnect)
            .setCancelable(false)
            .create();
        // The field is looked up after show, because the layout's views only exist once the dialog
        // is displayed.
        passDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                EditText editText = passDialog.findViewById(R.id.editText);
                if (editText == null) { return; }
                editText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showKeyboard(v, true);
                    }
                });
            }
        });
        passDialog.show();
    }

    /**
     * true shows the soft keyboard for v, and false hides it using v's window token.
     */
    public void showKeyboard(View v, boolean flag) {
        if (imm == null) {
            imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        if (imm == null) { return; }
        if (flag) {
            imm.showSoftInput(v, 0);
        } else {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Session callbacks may arrive off the UI thread, so the dialog is built inside runOnUiThread,
     * and only if the activity is still usable. Its Cancel button ends the session.
     */
    private void showLoadingDialog(final String label) {
        if (getActivity() == null) { return; }
        getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setTitle("\uD83D\uDCBB Please wait ...");
                        progressDialog.setMessage(label);
                        progressDialog.setCancelable(false);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    endSession();
                                }
                            });
                        progressDialog.show();
                    }
                }
        });
    }

    /**
     * Dismisses only the dialog currently held in progressDialog.
     */
    private void hideLoadingDialog() {
        if (getActivity() == null) { return; }
        getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
                        if (progressDialog != null) { progressDialog.dismiss(); }
                    }
                }
        });
    }

    private void showPasswordDialog(final String label) {
        if (getActivity() == null) { return; }
        getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
                        createPassDialog(label);
                    }
                }
        });
    }

    /**
     * A null msg shows nothing. cancelable adds a Cancel button and allows back-dismissal; it is
     * passed as false for session errors, so Disconnect is the only way out.
     */
    private void showDisconnectDialog(final boolean cancelable, final String label, final String msg) {
        if (getActivity() == null || msg == null) { return; }
        getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                            .setTitle("\uD83D\uDD0C " + label)
                            .setMessage(msg)
                            .setCancelable(cancelable)
                            .setPositiveButton("Disconnect", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        endSession();
                                    }
                                });
                        if (cancelable) {
                            builder.setNegativeButton(R.string.cancel, null);
                        }
                        // Kept in dcDialog so that disconnect can detect and dismiss it, and
                        // onDestroy can close it.
                        dcDialog = builder.create();
                        dcDialog.show();
                    }
                }
        });
    }

    @Override
    public void onKnowDesktopSize(int width, int height) {
    }

    @Override
    public void onConnecting(String msg) {
        showLoadingDialog(msg);
    }

    @Override
    public void onRequirePassword(String label) {
        // Ignored once the session has been ended, so a late request can't reopen the prompt.
        if (sSession != null) {
            showPasswordDialog(label);
        }
    }

    @Override
    public void onConnected(String msg) {
        hideLoadingDialog();
        // The saved bundle is what connectToLastSession loads later. It is stored before the
        // listener is told.
        PcPref.SaveLastSession(getActivity(), BundlePC);
        if (getActivity() != null && mListener != null) {
            ClipboardService.Start(getActivity());
            getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
                            mListener.onConnected();
                        }
                    }
            });
        }
    }

    /**
     * Reported only while a session exists, which skips interruptions that follow a user-ended
     * session. The error dialog is posted before endSession runs, so it stays up after the
     * progress dialog is dismissed.
     */
    @Override
    public void onInterrupted(Exception ex) {
        if (sSession != null) {
            showDisconnectDialog(false, "Session Error", ex.toString());
            endSession();
        }
    }

    @Override
    public void onCopyText(String text) {
        // Text is dropped when no clipboard was obtained, which happens if the activity was
        // missing in onActivityCreated.
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("desktop", text));
        }
    }

    /**
     * Maps an OS constant to a display name. Values that match none of the cases fall through to
     * "Unknown".
     */
    public static String GetOSName(int os) {
        switch (os) {
        case Profile.OS_WIN: return "Windows";
        case Profile.OS_MAC: return "Mac";
        case Profile.OS_LINUX: return "Linux";
        // OS_NEAR is the only negative value with a name; any value outside -1 to 2 is "Unknown".
        case Profile.OS_NEAR: return "Nearby";
        }
        return "Unknown";
    }

}
