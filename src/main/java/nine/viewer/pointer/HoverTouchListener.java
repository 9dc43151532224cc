package nine.viewer.pointer;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import nine.viewer.manager.InputManager;
import nine.viewer.settings.AppPref;

/**
 * The touchpad. One finger moves the pointer, a tap clicks, a two-finger tap right clicks, press
 * and hold then move drags, and two fingers or a finger in a scrolling edge strip scroll, one
 * step per fixed distance. AppPref's touch settings are read at each touch, as the settings
 * screen may change them.
 */
public class HoverTouchListener implements View.OnTouchListener {

    private static final float EDGE_DP = 32f, SCROLL_STEP_DP = 24f;

    private enum Mode { NONE, MOVE, DRAG, EDGE_SCROLL, TWO_FINGER }

    private final float density;
    private final int touchSlop;
    private final long holdTimeout, tapTimeout;
    /** The view that shows the remote screen, if any: a tap there puts the pointer under it. */
    private final View screenView;

    private Mode mode = Mode.NONE;
    private boolean moved, twoFingerMoved, edgeLeft, edgeRight;
    private float downX, downY, lastX, lastY, scrollY, twoX, twoY;
    private long downTime;

    public HoverTouchListener(Context context, View screenView) {
        this.screenView = screenView;
        density = context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        holdTimeout = ViewConfiguration.getLongPressTimeout();
        tapTimeout = ViewConfiguration.getDoubleTapTimeout();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return onDown(v, event);
            case MotionEvent.ACTION_POINTER_DOWN:
                if (mode != Mode.DRAG) {
                    mode = Mode.TWO_FINGER;
                    twoFingerMoved = false;
                    twoX = average(event, false);
                    scrollY = twoY = average(event, true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                onMove(event);
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                if (mode == Mode.TWO_FINGER && !twoFingerMoved && event.getEventTime() - downTime < holdTimeout)
                    InputManager.RightClick();
                // The finger that stays must not jump the pointer, and the gesture ends here.
                twoFingerMoved = true;
                return true;
            case MotionEvent.ACTION_UP:
                onUp(event);
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mode == Mode.DRAG) InputManager.Hover();
                mode = Mode.NONE;
                return true;
        }
        return true;
    }

    private boolean onDown(View v, MotionEvent event) {
        float edge = EDGE_DP * density;
        downX = lastX = event.getX();
        downY = lastY = scrollY = event.getY();
        downTime = event.getDownTime();
        moved = false;

        // A swipe from the top edge belongs to the system, which shows the bars.
        if (AppPref.SwipeTopEdge && downY < edge) {
            mode = Mode.NONE;
            return false;
        }

        edgeLeft = AppPref.ScrollLeftEdge && downX < edge;
        edgeRight = AppPref.ScrollRightEdge && downX > v.getWidth() - edge;
        mode = edgeLeft || edgeRight ? Mode.EDGE_SCROLL : Mode.MOVE;
        return true;
    }

    private void onMove(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        float step = SCROLL_STEP_DP * density;

        switch (mode) {
            case TWO_FINGER:
                if (event.getPointerCount() < 2) return;
                float avg = average(event, true);
                // Moved fingers are a swipe, not a tap, whether or not they scroll.
                if (Math.hypot(average(event, false) - twoX, avg - twoY) > touchSlop) twoFingerMoved = true;
                if (!AppPref.ScrollTwoFinger) return;
                scrollY = scrollSteps(scrollY, avg, step);
                return;

            case EDGE_SCROLL:
                if (Math.abs(y - downY) > touchSlop) moved = true;
                scrollY = scrollSteps(scrollY, y, step);
                return;

            case MOVE:
                if (!moved && Math.hypot(x - downX, y - downY) <= touchSlop) return;
                // Held still long enough before moving: the left button goes down where the pointer
                // is and stays down. The pointer moves from the next event on, as InputManager
                // reads the position only when it sends the press.
                if (!moved && event.getEventTime() - downTime >= holdTimeout) {
                    mode = Mode.DRAG;
                    moved = true;
                    InputManager.Drag();
                    return;
                }
                moved = true;
                // fall through
            case DRAG:
                InputManager.TranslateMouse(lastX - x, lastY - y);
                if (mode == Mode.DRAG) InputManager.Drag();
                else InputManager.Hover();
                lastX = x;
                lastY = y;
        }
    }

    private void onUp(MotionEvent event) {
        boolean tap = !moved && event.getEventTime() - downTime < tapTimeout;
        switch (mode) {
            case DRAG:
                InputManager.Hover();
                break;
            case EDGE_SCROLL:
                if (tap && AppPref.RightClickEdge) InputManager.RightClick();
                break;
            case MOVE:
                if (tap) {
                    if (screenView != null) InputManager.SetMousePositionFromView(event.getX(), event.getY());
                    InputManager.Click();
                }
                break;
        }
        mode = Mode.NONE;
    }

    /** Sends one scroll per step moved, up for a finger moving up; returns the new anchor. */
    private float scrollSteps(float anchor, float y, float step) {
        while (Math.abs(y - anchor) >= step) {
            boolean up = y < anchor;
            InputManager.Scroll(up);
            anchor += up ? -step : step;
        }
        return anchor;
    }

    private static float average(MotionEvent event, boolean y) {
        float sum = 0;
        int n = Math.min(2, event.getPointerCount());
        for (int i = 0; i < n; i++) sum += y ? event.getY(i) : event.getX(i);
        return sum / n;
    }
}
