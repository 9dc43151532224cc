/*
 * Feeds made-up touch and key events into the connected screen's pointer area and soft-key view,
 * then checks the pointer lines the server records. settings() turns every gesture option off
 * before each test, and tests turn single AppPref flags on to show a gesture acts only when set.
 * touch() and touch2() build one- and two-finger MotionEvents with given event times. Lines read
 * "pointer mask x y": mask 1 is left, 4 right, 8 and 16 the wheel, 0 all released, at a position
 * that starts at 400,300.
 */
package nine.controller;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;

import java.util.concurrent.TimeUnit;

import nine.viewer.settings.AppPref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Gestures on the touch area, as ViewFragment hands them on, and what reaches the server. */
public class TouchpadTest extends Connected {

    private View area;

    @Before
    public void settings() {
        area = main.activity.findViewById(R.id.pointerArea);
        // Chained assignments set every listed option to false.
        AppPref.ScrollTwoFinger = AppPref.ScrollLeftEdge = AppPref.ScrollRightEdge = false;
        AppPref.RightClickEdge = AppPref.SwipeTopEdge = AppPref.ScrollVolKey = false;
    }

    /** What arrived, repeats of one line counted once. */
    private String all() throws InterruptedException {
        java.util.List<String> lines = new java.util.ArrayList<>();
        for (String l; (l = server.events.poll(500, TimeUnit.MILLISECONDS)) != null; )
            if (lines.isEmpty() || !lines.get(lines.size() - 1).equals(l)) lines.add(l);
        return lines.toString();
    }

    private void touch(int action, long time, float x, float y) {
        // Down time 0, with the given event time and no meta state.
        MotionEvent e = MotionEvent.obtain(0, time, action, x, y, 0);
        area.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Two fingers at (x1, y) and (x2, y). */
    private void touch2(int action, long time, float x1, float x2, float y) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            // Pointer ids 0 and 1 are both fingers, sharing one y.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i].x = i == 0 ? x1 : x2;
            coords[i].y = y;
        }
        // The pointer index 1 goes into the action's index bits, so POINTER_DOWN and POINTER_UP
        // refer to the second finger.
        MotionEvent e = MotionEvent.obtain(0, time, action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        area.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void oneFingerMovesThePointer() throws Exception {
        touch(MotionEvent.ACTION_DOWN, 0, 160, 200);
        // Moves map one to one: 160,200 to 140,190 is -20,-10, so 400,300 becomes 380,290; the end
        // point gives 340,250.
        touch(MotionEvent.ACTION_MOVE, 50, 140, 190);
        touch(MotionEvent.ACTION_MOVE, 100, 100, 150);
        touch(MotionEvent.ACTION_UP, 150, 100, 150);
        // The position is read as each message goes out, so moves may arrive at the same place.
        assertTrue(all().matches("\\[(pointer 0 380 290, )?pointer 0 340 250]"));
    }

    @Test
    public void aTapClicks() throws Exception {
        touch(MotionEvent.ACTION_DOWN, 0, 160, 200);
        // A 1 px drift within 80 ms still counts as a tap: a press and release at the unchanged
        // position.
        touch(MotionEvent.ACTION_UP, 80, 161, 201);
        expect("pointer 1 400 300");
        expect("pointer 0 400 300");
    }

    @Test
    public void aTwoFingerTapRightClicks() throws Exception {
        touch(MotionEvent.ACTION_DOWN, 0, 100, 200);
        // Both fingers go down and up without moving, which gives one right click and nothing
        // more.
        touch2(MotionEvent.ACTION_POINTER_DOWN, 20, 100, 200, 200);
        touch2(MotionEvent.ACTION_POINTER_UP, 60, 100, 200, 200);
        touch(MotionEvent.ACTION_UP, 80, 100, 200);
        expect("pointer 4 400 300");
        expect("pointer 0 400 300");
        expectNothing();
    }

    /** Holds InputManager's thread until the latch opens, so what a touch queues goes out after it. */
    private java.util.concurrent.CountDownLatch holdInput() throws Exception {
        // Reads InputManager's static "handler" field; the posted task blocks that handler's
        // thread until the latch opens.
        java.lang.reflect.Field f = nine.viewer.manager.InputManager.class.getDeclaredField("handler");
        f.setAccessible(true);
        java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
        ((android.os.Handler) f.get(null)).post(() -> {
            try { latch.await(); } catch (InterruptedException ignored) { }
        });
        return latch;
    }

    @Test
    public void holdThenMoveDragsFromTheStartUntilTheFingerLifts() throws Exception {
        touch(MotionEvent.ACTION_DOWN, 0, 160, 200);
        java.util.concurrent.CountDownLatch input = holdInput();
        // A move a second after the press counts as a hold; with input held, the button press goes
        // out at the start position 400,300.
        touch(MotionEvent.ACTION_MOVE, 1000, 180, 200);
        input.countDown();
        expect("pointer 1 400 300");
        // The move from 160 to 200 is +40, so the drag goes on to 440 with button 1 held and is
        // released on lift.
        touch(MotionEvent.ACTION_MOVE, 1050, 200, 200);
        touch(MotionEvent.ACTION_UP, 1100, 200, 200);
        expect("pointer 1 440 300", "pointer 0 440 300");
    }

    /** Two fingers down at (100, 300) and (200, 300), moved by (dx, dy) and lifted. */
    private void swipe2(float dx, float dy) {
        touch(MotionEvent.ACTION_DOWN, 0, 100, 300);
        touch2(MotionEvent.ACTION_POINTER_DOWN, 10, 100, 200, 300);
        touch2(MotionEvent.ACTION_MOVE, 50, 100 + dx, 200 + dx, 300 + dy);
        touch2(MotionEvent.ACTION_POINTER_UP, 100, 100 + dx, 200 + dx, 300 + dy);
        touch(MotionEvent.ACTION_UP, 120, 100 + dx, 300 + dy);
    }

    @Test
    public void twoFingersScrollWhenSetAndASwipeNeverRightClicks() throws Exception {
        // With two-finger scrolling off, a vertical swipe sends nothing and is not taken as a
        // right click.
        swipe2(0, -50);
        expectNothing();

        AppPref.ScrollTwoFinger = true;
        // Sideways is no scroll, and no tap either.
        swipe2(50, 0);
        expectNothing();

        touch(MotionEvent.ACTION_DOWN, 0, 100, 300);
        touch2(MotionEvent.ACTION_POINTER_DOWN, 10, 100, 200, 300);
        // Moving both fingers up 26 px scrolls the wheel up, mask 8.
        touch2(MotionEvent.ACTION_MOVE, 100, 100, 200, 274);
        // Moving back down the same 26 px scrolls the other way, mask 16.
        touch2(MotionEvent.ACTION_MOVE, 150, 100, 200, 300);
        expect("pointer 0 400 300");
        expect("pointer 8 400 300"); // fingers up: wheel up, then released
        expect("pointer 0 400 300", "pointer 0 400 300");
        expect("pointer 16 400 300", "pointer 0 400 300");
        touch2(MotionEvent.ACTION_POINTER_UP, 200, 100, 200, 300);
        touch(MotionEvent.ACTION_UP, 250, 100, 300);
        // Lifting after a scroll adds no right click.
        expectNothing();
    }

    @Test
    public void edgesScrollAndTapRightClicksWhenSet() throws Exception {
        // Off: the left edge is touchpad like the rest.
        touch(MotionEvent.ACTION_DOWN, 0, 10, 200);
        // A 40 px move down at x 10 moves the pointer to 400,340.
        touch(MotionEvent.ACTION_MOVE, 50, 10, 240);
        expect("pointer 0 400 340");
        touch(MotionEvent.ACTION_UP, 100, 10, 240);

        AppPref.ScrollLeftEdge = AppPref.ScrollRightEdge = true;
        touch(MotionEvent.ACTION_DOWN, 0, 10, 200);
        // With edge scrolling on, the same spot scrolls instead: moving down 30 px sends wheel
        // mask 16 at 400,340.
        touch(MotionEvent.ACTION_MOVE, 50, 10, 230);
        touch(MotionEvent.ACTION_UP, 100, 10, 230);
        expect("pointer 0 400 340");
        expect("pointer 16 400 340", "pointer 0 400 340");

        // A tap 5 px from the right edge sends nothing while only right-edge scrolling is on.
        touch(MotionEvent.ACTION_DOWN, 0, area.getWidth() - 5, 200);
        touch(MotionEvent.ACTION_UP, 50, area.getWidth() - 5, 200);
        expectNothing();
        AppPref.RightClickEdge = true;
        // With RightClickEdge set, the same tap right-clicks at 400,340.
        touch(MotionEvent.ACTION_DOWN, 0, area.getWidth() - 5, 200);
        touch(MotionEvent.ACTION_UP, 50, area.getWidth() - 5, 200);
        expect("pointer 4 400 340");
        expect("pointer 0 400 340");
    }

    @Test
    public void aSwipeFromTheTopIsLeftToTheSystemWhenSet() throws Exception {
        AppPref.SwipeTopEdge = true;
        // A swipe starting 5 px from the top is left to the system and sends nothing.
        touch(MotionEvent.ACTION_DOWN, 0, 160, 5);
        touch(MotionEvent.ACTION_MOVE, 50, 160, 100);
        touch(MotionEvent.ACTION_UP, 100, 160, 100);
        expectNothing();

        AppPref.SwipeTopEdge = false;
        touch(MotionEvent.ACTION_DOWN, 0, 160, 5);
        // With the option off it moves the pointer down 95 px, to 400,395.
        touch(MotionEvent.ACTION_MOVE, 50, 160, 100);
        expect("pointer 0 400 395");
    }

    @Test
    public void volumeKeysScrollOnlyWhenSet() throws Exception {
        View softKey = main.activity.findViewById(R.id.softKeyView);
        // Returning false leaves the volume key to the system, and nothing is sent.
        assertEquals(false, softKey.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        expectNothing();

        AppPref.ScrollVolKey = true;
        // With ScrollVolKey set, the key is consumed: volume up sends wheel mask 8 and volume down
        // mask 16, each released to 0.
        assertEquals(true, softKey.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        softKey.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        softKey.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        expect("pointer 0 400 300");
        expect("pointer 8 400 300");
        expect("pointer 0 400 300", "pointer 0 400 300");
        expect("pointer 16 400 300", "pointer 0 400 300");
    }
}
