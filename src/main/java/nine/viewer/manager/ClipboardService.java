/*
 * Runs as a foreground service that watches the device clipboard and forwards each change as text
 * to the connected remote desktop through InputManager. Start runs it only while the
 * background-copy setting is on and a session is connected, otherwise it stops it. SendText can
 * also be called directly for a manual paste, which toasts on failure and then triggers a paste
 * shortcut.
 */
package nine.viewer.manager;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import nine.controller.activity.MainActivity;
import nine.material.Device;
import nine.material.Utils;
import nine.viewer.hotkey.BasicShortkey;
import nine.viewer.pc.PcPref;

public class ClipboardService extends Service
{
    /**
     * Obtained in onCreate and reused by the listener; onDestroy checks it for null before
     * unregistering.
     */
    private ClipboardManager clipboard;

    @Override
    public void onCreate()
    {
        super.onCreate();

        clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        clipboard.addPrimaryClipChangedListener(clipboardListener);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (clipboard != null)
            clipboard.removePrimaryClipChangedListener(clipboardListener);

        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Not bindable; it is only started and stopped through Start and Stop.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // On Android O and later, a service started with startForegroundService must call
        // startForeground soon after; 169 is the notification id. START_NOT_STICKY means the
        // system does not recreate it after killing it.
        startForeground(169, MainActivity.CreateNotification(this));
        return START_NOT_STICKY;
    }

    ////////////////////////////////////////////////////////
    //public helper
    public static void Start(Context c)
    {
        // Start doubles as a toggle: calling it after the setting turns off or the session ends
        // stops the service.
        if (PcPref.BgCopy && VncFragment.IsConnected())
        {
            Intent i = new Intent(c, ClipboardService.class);

            if (Device.IsAbove(Build.VERSION_CODES.O))
                c.startForegroundService(i);
            else
                c.startService(i);
        }
        else Stop(c);
    }

    public static void Stop(Context c)
    {
        Intent i = new Intent(c, ClipboardService.class);
        c.stopService(i);
    }

    public static void SendText(Context c, boolean showToast)
    {
        SendText(c, showToast, null);
    }

    /**
     * Uses the given manager when the service calls it, otherwise fetches one from the context.
     */
    private static void SendText(Context c, boolean showToast, ClipboardManager clipboard)
    {
        if (c == null) return;

        if (clipboard == null)
            clipboard = (ClipboardManager) c.getSystemService(CLIPBOARD_SERVICE);

        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || !clipboard.hasPrimaryClip())
        {
            if (showToast)
                Utils.Toast(c, "Empty clipboard");
            return;
        }

        CharSequence value = "";
        // Takes the first item with non-empty text, so a clip whose first item is an image but
        // whose second is text still sends the second.
        for (int idx=0; idx < clip.getItemCount(); idx++)
        {
            CharSequence text = clip.getItemAt(idx).getText();
            if (text != null && text.length() > 0)
            {
                value = text;
                break;
            }
        }

        // value starts as "", so this also catches a clip whose items all lack text.
        if (value == null || value.length() == 0)
        {
            if (showToast)
                Utils.Toast(c, "Invalid clipboard");
            return;
        }

        //now send input
        InputManager.SendText(value.toString());

        // Only the manual path (showToast true) triggers the paste shortcut; the listener passes
        // false, so background copies only send the text.
        if (showToast)
            BasicShortkey.Paste();
    }

    ////////////////////////////////////////////////////////
    //private helper
    private ClipboardManager.OnPrimaryClipChangedListener clipboardListener = new ClipboardManager.OnPrimaryClipChangedListener()
    {
        @Override
        public void onPrimaryClipChanged()
        {
            SendText(ClipboardService.this, false, clipboard);
        }
    };
}
