/*
 * Hosts the remote-desktop screen with a left menu drawer, a right hotkey drawer, a main view
 * fragment and a view-less VNC fragment. onCreate loads the saved settings into static state and
 * wires the fragments together. Connection events from VncFragment arrive through vncListener,
 * which updates the screen-on flag, the drawers and the view. Lifecycle callbacks pause the
 * stream, reconnect or open the menu, and show an ongoing notification only while the activity is
 * stopped and a session is connected.
 */
package nine.controller.activity;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import nine.controller.R;
import nine.controller.view.ViewFragment;
import nine.material.Device;
import nine.material.Utils;
import nine.material.vending.StoreActivity;
import nine.viewer.hotkey.HotkeyDrawerFragment;
import nine.viewer.hotkey.KeyManager;
import nine.viewer.hotkey.ModPref;
import nine.viewer.manager.VncFragment;
import nine.viewer.pc.MenuDrawerFragment;
import nine.viewer.pc.PcPref;
import nine.viewer.settings.AppPref;

public class MainActivity extends AppCompatActivity {

    /**
     * Preference key that onConnected sets to false after the first successful connection.
     */
    public final static String KEY_FIRSTTIME_SETUP = "firsttime_setup";

    DrawerLayout drawer ;
    MenuDrawerFragment drawerMenu;
    HotkeyDrawerFragment drawerHotkey;
    VncFragment fragVNC;
    ViewFragment fragView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the layout inflates
        // with it; init also runs first so the settings are loaded before any fragment is created.
        Utils.Resource.SetThemeFullscreen(this);

        init();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (Device.IsAbove(Build.VERSION_CODES.LOLLIPOP))
            getWindow().setStatusBarColor(Color.BLACK);

        drawer = findViewById(R.id.drawer);
        drawer.addDrawerListener(drawerListener);

        drawerMenu = new MenuDrawerFragment();
        drawerMenu.setDrawerLayout(drawer);
        drawerHotkey = new HotkeyDrawerFragment();
        drawerHotkey.setDrawerLayout(drawer);

        fragView = new ViewFragment();
        fragVNC = new VncFragment();
        fragVNC.setVncListener(vncListener);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.drawerLeft, drawerMenu);
        ft.replace(R.id.drawerRight, drawerHotkey);
        ft.replace(R.id.container, fragView, "main");
        // The VNC fragment is added without a container, so it has no view and serves only as the
        // connection holder, found by the tag "vnc".
        ft.add(fragVNC, "vnc");
        ft.commit();

        setUIListener();

        // A relaunch started by onActivityResult carries "restart", and the same intent is handed
        // back as the result.
        if (getIntent().getBooleanExtra("restart", false))
            setResult(Activity.RESULT_OK, getIntent());
    }

    private void init()
    {
        // Each of these loads preferences into static fields, which the rest of this class reads,
        // such as AppPref.Fullscreen and PcPref.AutoConnect.
        KeyManager.InitKeysNameValue();
        AppPref.SetAPPSettings(this);
        PcPref.SetVNCSettings(this, StoreActivity.PremiumUserLvl(this));
        ModPref.SetModifierValue(this, VncFragment.GetOS());
        ModPref.SetModifierName(this, VncFragment.GetOS());
        Device.InitScreenSize(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // With auto-connect on, the last session is resumed. Otherwise the menu drawer opens, but
        // only when no session is active, so the user can pick a host.
        if (PcPref.AutoConnect)
        {
            fragVNC.connectToLastSession();
        }
        else if (!VncFragment.IsConnected())
        {
            drawer.openDrawer(Gravity.START);
        }
        removeNotification();
    }

    @Override
    protected void onStop() {
        super.onStop();
        showNotification();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Device.Fullscreen(this, AppPref.Fullscreen);
    }

    @Override
    protected void onPause() {
        // The stream is turned off before super.onPause; onConfigurationChanged also turns it off
        // after the screen size is measured again.
        VncFragment.EnableStream(false);
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        Device.InitScreenSize(this);
        VncFragment.EnableStream(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 100 with a "restart" extra rebuilds the activity so that new settings take
        // effect. Every other result, including request 100 without that extra, goes to the menu
        // drawer.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK && data != null)
        {
            if (data.getBooleanExtra("restart", false))
            {
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("restart", true);
                setResult(Activity.RESULT_OK, intent);
                startActivity(intent);
                finish();
            }
            else
            {
                drawerMenu.onActivityResult(requestCode, resultCode, data);
            }
        }
        else
        {
            drawerMenu.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        Device.Fullscreen(this, AppPref.Fullscreen);

        // Back closes an open left drawer first, then an open right drawer. If neither is open and
        // the view fragment does not consume the press, the menu opens.
        if (drawer.isDrawerOpen(Gravity.START))
        {
            drawer.closeDrawer(Gravity.START);
        }
        else if (drawer.isDrawerOpen(Gravity.END))
        {
            drawer.closeDrawer(Gravity.END);
        }
        else if (!fragView.onBackpress())
        {
            drawer.openDrawer(Gravity.START);
        }
    }

    private DrawerLayout.SimpleDrawerListener drawerListener = new DrawerLayout.SimpleDrawerListener()
    {
        @Override
        public void onDrawerOpened(View drawerView)
        {
            // The drawers are told apart by their container ids, so each fragment gets only its
            // own open and close events.
            if (drawerView.getId() == R.id.drawerLeft)
            {
                drawerMenu.onOpen();
            }
            else if (drawerView.getId() == R.id.drawerRight)
            {
                drawerHotkey.onOpen();
            }
        }

        @Override
        public void onDrawerClosed(View drawerView)
        {
            if (drawerView.getId() == R.id.drawerLeft)
            {
                drawerMenu.onClose();
            }
            else if (drawerView.getId() == R.id.drawerRight)
            {
                drawerHotkey.onClose();
            }
        }
    };

    private VncFragment.VncListener vncListener = new VncFragment.VncListener()
    {
        public void onConnected()
        {
            // The screen is kept on only while connected. onDisconnected clears the flag.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            drawerMenu.closeDrawer();
            fragView.onConnected();

            // Marks first-time setup as done.
            PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putBoolean(KEY_FIRSTTIME_SETUP, false).apply();
        }

        public void onDisconnected()
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Both drawers are unlocked so the user can reach the menu again while disconnected.
            drawerMenu.lockDrawer(false);
            drawerHotkey.lockDrawer(false);

            drawerMenu.onOpen();

            fragView.onDisconnected();
        }
    };

    private void setUIListener()
    {
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
            new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    setFullscreen(visibility);
                }
            });
    }

    private void setFullscreen(int visibility)
    {
        // Runs only when the system bars have become visible again. Fullscreen is then applied
        // again if the full keyboard is showing or the fullscreen setting is on.
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
            Device.Fullscreen(this, fragView.isFullKeyShow() || AppPref.Fullscreen);
    }

    public void openDrawerMenu()
    {
        if (drawerMenu != null)
        {
            drawerMenu.openDrawer();
        }
    }

    public void openDrawerHotkey()
    {
        if (drawerHotkey != null)
        {
            drawerHotkey.openDrawer();
        }
    }

    /**
     * Drawers can be locked only while connected. For example, when connected with lock false and
     * ScrollLeftEdge true, the left drawer locks and the right one follows ScrollRightEdge. When
     * disconnected, both are unlocked whatever the arguments.
     */
    public void lockDrawer(boolean lock)
    {
        if (drawerMenu != null)
        {
            drawerMenu.lockDrawer(VncFragment.IsConnected() && (lock || AppPref.ScrollLeftEdge));
        }

        if (drawerHotkey != null)
        {
            drawerHotkey.lockDrawer(VncFragment.IsConnected() && (lock || AppPref.ScrollRightEdge));
        }
    }

    private void showNotification()
    {
        // Shows the notification only when BgCopy is off and a session is connected. It uses id
        // 169, the same id that removeNotification cancels.
        if (!PcPref.BgCopy && VncFragment.IsConnected())
        {
            Notification notification = CreateNotification(this);
            NotificationManagerCompat.from(this).notify(169, notification);
        }
    }

    private void removeNotification()
    {
        // When BgCopy is on, this class neither posts nor cancels the notification.
        if (PcPref.BgCopy)
            return;
        NotificationManagerCompat.from(this).cancel(169);
    }

    /**
     * Public and static, so it can build the notification without this activity. It makes sure the
     * "vnc" channel exists before the builder refers to it.
     */
    public static Notification CreateNotification(Context context)
    {
        createNotificationChannel(context);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "vnc");

        builder.setSmallIcon(R.drawable.ic_stat_remote);
        builder.setColor(ContextCompat.getColor(context, R.color.ColorPrimary));

        builder.setContentTitle("VNC connected \ud83d\udd0c");
        builder.setContentText(VncFragment.GetLabel());

        builder.setPriority(NotificationCompat.PRIORITY_LOW);

        // Tapping the notification launches StartActivity as a fresh task. FLAG_UPDATE_CURRENT
        // keeps one PendingIntent for request code 100 and updates its extras.
        Intent intent = new Intent(context, StartActivity.class);
        intent.setAction("nine.viewer.ACTION_CONTENT");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);

        return builder.build();
    }

    private static void createNotificationChannel(Context context)
    {
        // Notification channels exist only from Android O, so earlier versions skip this step.
        if (Device.Below(Build.VERSION_CODES.O))
            return;

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel is created only if it is missing, so repeated calls leave the existing
        // channel and the user's changes to it as they are.
        if (manager != null && manager.getNotificationChannel("vnc") == null)
        {
            NotificationChannel channel = new NotificationChannel("vnc", "VNC connected", NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.enableVibration(false);
            channel.enableLights(false);
            channel.setShowBadge(true);

            manager.createNotificationChannel(channel);
        }
    }
}
