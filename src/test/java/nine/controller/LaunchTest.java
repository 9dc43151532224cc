/*
 * Walks a first start from the launch screen through the consent screen to the main screen,
 * handing each activity's result back by hand. At the end it prints the visible texts of the main
 * screen and saves a PNG of it. Native graphics mode lets drawing into a bitmap produce real
 * pixels for the screenshot.
 */
package nine.controller;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import nine.controller.activity.MainActivity;
import nine.controller.activity.StartActivity;
import nine.material.common.ConsentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launch job, and the README's run command: it prints the texts of the main screen and saves
 * a picture of it to target/main-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest extends AppTest {

    /**
     * Prints, depth-first, the non-empty text of every shown TextView; a view that is not shown is
     * skipped along with its whole subtree.
     */
    private static void printTexts(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                printTexts(((ViewGroup) v).getChildAt(i));
    }

    private static void screenshot(View root, String file) throws Exception {
        // The bitmap takes the root's laid-out size, so the root must already be measured;
        // createBitmap rejects a width or height of zero.
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void firstStartGoesThroughConsentToTheMainScreen() throws Exception {
        final StartActivity launch = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals("v 2.3.3", ((TextView) launch.findViewById(R.id.txtVer)).getText().toString());
        final Button start = launch.findViewById(R.id.btnStart);
        // The start button gets its listener some time after setup, so the test waits for it
        // before clicking.
        waitFor("the buttons", () -> start.hasOnClickListeners());
        assertEquals("Premium", ((Button) launch.findViewById(R.id.btnStore)).getText().toString());

        start.performClick();
        Intent consentIntent = shadowOf(launch).getNextStartedActivity();
        assertEquals(ConsentActivity.class.getName(), consentIntent.getComponent().getClassName());

        // Built from the recorded intent, since Robolectric only records the start.
        ConsentActivity consent = Robolectric.buildActivity(ConsentActivity.class, consentIntent).setup().get();
        consent.findViewById(R.id.btnPA).performClick();
        assertTrue(consent.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(consent).getResultCode());

        // Robolectric does not pass results between activities, so the OK result is delivered to
        // the launch screen by hand, and that makes it start the main screen.
        shadowOf(launch).receiveResult(consentIntent, Activity.RESULT_OK, null);
        Intent mainIntent = shadowOf(launch).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), mainIntent.getComponent().getClassName());

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup();
        // Runs the queued main-thread work so the drawer and logo have settled before they are
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DrawerLayout drawer = main.get().findViewById(R.id.drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.imgLogo).getVisibility());
        assertTrue(main.get().findViewById(R.id.btnSetting).isShown());
        View root = main.get().getWindow().getDecorView();
        System.out.println("Main screen:");
        printTexts(root);
        // A relative path, so the file is written under target in the working directory.
        screenshot(root, "target/main-screen.png");

        // Back from the main screen: the launch screen now offers "Continue".
        shadowOf(launch).receiveResult(mainIntent, Activity.RESULT_CANCELED, null);
        assertEquals("Continue", start.getText().toString());
    }
}
