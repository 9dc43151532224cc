package nine.controller;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import nine.viewer.hotkey.Hotkey;
import nine.viewer.manager.VncFragment;
import nine.viewer.pc.Profile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the app keeps databases and the session in statics, which outlive
 * Robolectric's fresh application of each test, so they are cleared around every test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpinnerShadow.class)
public abstract class AppTest {

    @Before
    public void clearStatics() throws Exception {
        VncFragment.EndSession();
        for (Class<?> c : new Class<?>[]{Profile.DB.class, Hotkey.DB.class})
            for (String name : new String[]{"db", "mInstance"})
                setStatic(c, name, null);
        setStatic(nine.viewer.hotkey.KeyManager.class, "instance", null);
    }

    @After
    public void endSession() {
        VncFragment.EndSession();
    }

    protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper until the condition holds, as other threads post their results. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) return;
            Thread.sleep(20);
        }
        assertTrue("timed out waiting for " + what, false);
    }
}
