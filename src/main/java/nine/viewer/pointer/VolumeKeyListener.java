package nine.viewer.pointer;

import android.view.KeyEvent;
import android.view.View;

import nine.viewer.manager.InputManager;
import nine.viewer.settings.AppPref;

/**
 * Volume up and down scroll up and down while AppPref.ScrollVolKey is on, and are then consumed.
 * Otherwise they, and every other key, are left to the system.
 */
public class VolumeKeyListener implements View.OnKeyListener {

    public boolean isVolumeKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (!isVolumeKey(keyCode) || !AppPref.ScrollVolKey)
            return false;

        // One step per press; the release is consumed too so the system does not see half a key.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
            InputManager.Scroll(keyCode == KeyEvent.KEYCODE_VOLUME_UP);
        return true;
    }
}
