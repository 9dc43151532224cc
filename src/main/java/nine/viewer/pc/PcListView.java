/*
 * Lists PC profiles as a ListView. Each refresh clears the adapter, refills it from the Profile
 * database, and starts a LAN scan whose hits are appended as unsaved profiles. Scan callbacks
 * arrive on the scanner's thread and are posted to the UI thread before the adapter is touched.
 * Saving in the edit dialog reloads the database entries into the list, and deleting removes the
 * entry by id. The context must be an AppCompatActivity, because it is cast to one for UI-thread
 * posting and dialogs.
 */
package nine.viewer.pc;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;

import nine.controller.R;

public class PcListView extends ListView {

    ProfileAdapter adapter;
    Animation scanAnim;
    LanScaner scaner;
    AppCompatActivity mActivity;

    public PcListView(Context context) {
        super(context);
        init(context);
    }

    public PcListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PcListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // In the layout editor no activity or database is available, so setup is skipped.
        if(isInEditMode()) return;

        mActivity = (AppCompatActivity) context;

        adapter = new ProfileAdapter(context, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Profile p = (Profile) v.getTag();
                showEditDialog(p);
            }
        });
        setAdapter(adapter);

        scanAnim = AnimationUtils.loadAnimation(mActivity, R.anim.rotate_360_clockwise);
    }

    public void loadPcList(View btnScan) {
        btnScan.startAnimation(scanAnim);
        adapter.pcList.clear();
        loadDB();
        scanLAN(btnScan);
    }

    public void createNewProfile() {
        showEditDialog(new Profile());
    }

    /**
     * Each stored profile first displaces any entry with the same id, then any with the same IP
     * and port, and is then appended. After a save, the edited record therefore replaces its older
     * copy or a scanned entry for the same host, instead of duplicating it.
     */
    private void loadDB() {
        // load PC list from DB
        Profile.DB db = Profile.DB.getInstance(mActivity);
        List<Profile> l = db.getAll();
        for (Profile p : l) {
            int dup = adapter.duplicated(p.id);
            if(dup >= 0) {
                adapter.pcList.remove(dup);
            }
            dup = adapter.duplicated(p.ip, p.port);
            if(dup >= 0) {
                adapter.pcList.remove(dup);
            }
            adapter.pcList.add(p);
        }
        adapter.notifyDataSetChanged();
    }

    private void scanLAN(final View scanView) {
        // The previous scan is interrupted so two threads don't probe and append at once.
        if(scaner != null) {
            scaner.stop();
        }
        scaner = new LanScaner(new LanScaner.ScanResultListener() {
            @Override
            public void onFound(final String ip, final String port) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(adapter.duplicated(ip, port) >= 0) return;
                        Profile p = new Profile();
                        p.ip = ip;
                        // The default VNC port is left unset on the profile, and only other ports
                        // are recorded.
                        if(!(port.isEmpty() || port.equals("5900"))) {
                            p.port = port;
                        }
                        adapter.pcList.add(p);
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onNotFound(String ip, String port) {
            }

            @Override
            public void onFinish(final boolean networkError) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Stops the Scan button spinning when the scan ends, whether it completed,
                        // was stopped or failed.
                        scanView.clearAnimation();
                        if(networkError) {
                            Toast.makeText(getContext(), "Problem with network connection", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

        // Manual mode scans the range, port and timeout from preferences; otherwise the device's
        // own /24 is scanned on port 5900.
        if(PcPref.ScanManual)
            scaner.startScan(PcPref.ScanFrom, PcPref.ScanTo, PcPref.ScanPort, PcPref.ScanTimeout);
        else
            scaner.startAutoScan();
    }

    public void stopScan() {
        if(scaner == null) return;
        scaner.stop();
    }

    public void showEditDialog(Profile p) {
        // Nothing is shown when there is no activity or it is finishing.
        if(mActivity == null || mActivity.isFinishing()) return;
        new PcEditDialog(mActivity, p, new PcEditDialog.DialogResultListener() {
            @Override
            public void onSave() {
                loadDB();
            }

            @Override
            public void onDelete(int deleted, Profile pc) {
                // A count of 0 means the database removed nothing, for example for a profile that
                // was never saved, so the list is left as it is.
                if(deleted != 0) {
                    adapter.remove(pc.id);
                }
            }
        });
    }
}
