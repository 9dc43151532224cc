/*
 * Runs the navigation drawer's content. It shows a PcListView of saved and discovered PCs, along
 * with New, Scan, Settings, Help and Exit controls. Tapping a PC either opens its editor, connects
 * it through the fragment tagged "vnc", or disconnects it if it is the PC already in session. The
 * list reloads and a LAN scan restarts whenever the fragment resumes, the drawer opens or Scan is
 * pressed, and onClose stops the scan. A FarmManager is created in onActivityCreated and receives
 * this fragment's resume, pause, destroy and back-press events. The drawer methods have no effect
 * until setDrawerLayout supplies the DrawerLayout.
 */
package nine.viewer.pc;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import nine.controller.R;
import nine.material.Utils;
import nine.material.common.HelpActivity;
import nine.material.farm.FarmManager;
import nine.material.settings.SettingsActivity;
import nine.viewer.manager.ClipboardService;
import nine.viewer.manager.VncFragment;

public class MenuDrawerFragment extends Fragment {

    private PcListView listPC;
    private TextView btnSetting;
    private TextView btnHelp;
    private TextView btnExit;
    private View divider;
    private ImageButton btnScan;

    private DrawerLayout drawer;
    /**
     * Created lazily in onActivityCreated, so it is null before then and every use is guarded.
     */
    private FarmManager farmManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.drawer_menu, container, false);

        divider = view.findViewById(R.id.divider);

        // Both setup calls must run before onActivityCreated, because setTheme there tints the
        // buttons and the divider found here.
        setPcButton(view);
        setMenuButton(view);

        return view;
    }

    private void setPcButton(View view) {
        listPC = view.findViewById(R.id.listPC);
        listPC.setOnItemClickListener(itemClickListener);

        TextView btnNew = view.findViewById(R.id.btnNew);
        btnNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listPC.createNewProfile();
            }
        });

        btnScan = view.findViewById(R.id.btnScan);
        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing the button lets the list spin it as a progress indicator until the scan
                // reports it is finished.
                listPC.loadPcList(btnScan);
            }
        });
    }

    private void setMenuButton(View view) {
        btnSetting = view.findViewById(R.id.btnSetting);
        btnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(getActivity() == null) return;
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                // Started from the activity with request code 100, so the result arrives in the
                // activity's onActivityResult, not in this fragment's.
                getActivity().startActivityForResult(intent, 100);
            }
        });

        btnHelp = view.findViewById(R.id.btnHelp);
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                Intent intentHelp = new Intent(getActivity(), HelpActivity.class);
                // Tells HelpActivity whether first-time setup is still pending; the flag reads as
                // true when it was never stored.
                intentHelp.putExtra("firsttime", sp.getBoolean("firsttime_setup", true));
                startActivity(intentHelp);
            }
        });

        btnExit = view.findViewById(R.id.btnExit);
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With auto-disconnect on, the session and clipboard service end before the app is
                // left.
                if(PcPref.AutoDisconnect) {
                    VncFragment.EndSession();
                    if (getActivity() != null) {
                        ClipboardService.Stop(getActivity());
                    }
                }

                // The activity finishes only when there is no FarmManager or it does not consume
                // the back event.
                if(farmManager == null || !farmManager.onBackPressed()) {
                    if(getActivity() != null)
                        ActivityCompat.finishAfterTransition(getActivity());
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTheme();

        if(farmManager == null) {
            farmManager = new FarmManager(getActivity());
        }
    }

    @SuppressWarnings("ResourceAsColor")
    private void setTheme() {
        setMenuIcon(btnSetting, R.drawable.ic_menu_settings);
        setMenuIcon(btnHelp, R.drawable.ic_menu_help);
        setMenuIcon(btnExit, R.drawable.ic_menu_exit);

        // A dark theme gets the light divider colour and a light theme gets the dark one, so the
        // divider contrasts with its background.
        int dividerColor = Utils.Resource.IsDarkTheme(getContext()) ?
                           R.color.LightDividers :
                           R.color.DarkDividers;
        divider.setBackgroundColor(ContextCompat.getColor(divider.getContext(), dividerColor));
    }

    /**
     * Tints the icon with the primary colour using SRC_ATOP, which recolours only the icon's
     * opaque pixels, and places it above the label. A missing drawable clears the top icon
     * instead.
     */
    private void setMenuIcon(TextView button, int id) {
        int activeColor = Utils.Resource.GetColor(button.getContext(), R.color.ColorPrimary);
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(activeColor, PorterDuff.Mode.SRC_ATOP);

        Drawable drawable = ContextCompat.getDrawable(button.getContext(), id);
        if (drawable != null) {
            drawable.setColorFilter(colorFilter);
        }
        button.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume clears the list, reloads it and starts a fresh scan.
        listPC.loadPcList(btnScan);

        if(farmManager != null) {
            farmManager.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if(farmManager != null) {
            farmManager.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(farmManager != null) {
            farmManager.onDestroy();
        }
    }

    public void setDrawerLayout(DrawerLayout drawer) {
        this.drawer = drawer;
    }

    public void openDrawer() {
        // The visibility checks make open and close no-ops when the drawer is already in the
        // requested state.
        if(drawer != null && !drawer.isDrawerVisible(GravityCompat.START)) {
            drawer.openDrawer(GravityCompat.START);
        }
    }

    public void closeDrawer() {
        if(drawer != null && drawer.isDrawerVisible(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
    }

    public void lockDrawer(boolean lock) {
        if(drawer == null) return;
        // Locking keeps the start drawer shut; unlocking lets the user swipe it open again.
        drawer.setDrawerLockMode(lock ?
                DrawerLayout.LOCK_MODE_LOCKED_CLOSED :
                DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.START);
    }

    public void onOpen() {
        listPC.loadPcList(btnScan);
    }

    public void onClose() {
        listPC.stopScan();
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
            // Profiles become Bundles with "ip", "port", "os" and "pass" entries, which are filled
            // with defaults below before being handed to the "vnc" fragment.
            Profile p = (Profile)listPC.getAdapter().getItem(position);

            // Nearby profiles and those of unknown OS open the editor instead of connecting.
            if (p.getOS() == Profile.OS_NEAR || p.getOS() == Profile.OS_UNKNOWN) {
                listPC.showEditDialog(p);
                return;
            }

            Bundle data = p.toBundle();
            String ip = data.getString("ip");
            if(ip == null || ip.isEmpty()) return;
            String port = data.getString("port", "");
            // A missing or empty port means the standard VNC port 5900.
            if(port == null || port.isEmpty()) port = "5900";

            if(getFragmentManager() == null) return;
            VncFragment vnc = (VncFragment) getFragmentManager().findFragmentByTag("vnc");
            // Tapping the PC that is already in session acts as a toggle: it disconnects and does
            // not reconnect.
            if(VncFragment.SamePC(ip, port)) {
                if(vnc != null) {
                    vnc.disconnect(false);
                }
                return;
            }

            // A bundle with no "os" entry reads as OS_NEAR here, and gets the default OS from
            // preferences.
            if(data.getInt("os", Profile.OS_NEAR) == Profile.OS_NEAR) {
                data.putInt("os", PcPref.DefaultOS);
            }

            if(data.getString("pass", "").isEmpty()) {
                data.putString("pass", PcPref.DefaultPassword);
            }

            if(vnc != null) {
                vnc.connect(data);
            }
        }
    };
}
