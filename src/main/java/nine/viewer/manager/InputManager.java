/*
 * Sends mouse, key and clipboard events to a remote desktop over an RfbProto connection, tracking
 * the pointer position locally. Init starts a dedicated thread and Close ends it; every send is
 * posted to that thread, so writes run one at a time in the order they were posted. Pointer state
 * is a shared static PointF that callers move with TranslateMouse or SetMousePositionFromView
 * before calling a click method. The pointerEnable flag gates position changes and button events
 * but not scrolling, keys or text.
 */
package nine.viewer.manager;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.IOException;

import nine.viewer.vnc.rfb.RfbProto;

public class InputManager
{
    ////////////////////////////////////////////////////////
    //pointer button masks
    private static final int MOUSE_BUTTON_UP       = 0;
    private static final int MOUSE_LEFT_DOWN       = 1;
    private static final int MOUSE_MIDDLE_DOWN     = 2;
    private static final int MOUSE_RIGHT_DOWN      = 4;
    private static final int MOUSE_SCROLL_UP       = 8;
    private static final int MOUSE_SCROLL_DOWN     = 16;

    /**
     * Set by Init and used as the inclusive upper bounds when clamping the pointer.
     */
    public static int ScreenWidth;
    public static int ScreenHeight;

    ////////////////////////////////////////////////////////
    //private
    private static boolean pointerEnable;
    private static RfbProto rfb;
    private static PointF mouse;
    private static Handler handler;

    ////////////////////////////////////////////////////////
    //init
    public static void Init(RfbProto proto, int w, int h)
    {
        HandlerThread ht = new HandlerThread("InputThread");
        ht.start();
        handler = new Handler(ht.getLooper());

        rfb = proto;

        ScreenWidth = w;
        ScreenHeight = h;

        // The pointer starts at the screen centre, e.g. 1920x1080 gives (960, 540).
        mouse = new PointF(w/2f, h/2f);
    }

    /**
     * rfb is cleared first, so any runnable that still runs skips its write; quitting the Looper
     * drops messages not yet handled. mouse keeps its last position.
     */
    public static void Close()
    {
        rfb = null;
        ScreenWidth = 0;
        ScreenHeight = 0;

        try
        {
            if (handler != null)
                handler.getLooper().quit(); // an interrupt does not end a Looper thread
        }
        catch (Exception e) {}

        handler = null;
    }

    ////////////////////////////////////////////////////////
    //mouse helper
    public static boolean SetPointerEnable(boolean enable)
    {
        // Returns the new value, so it can be used inline in a condition.
        return pointerEnable = enable;
    }

    public static boolean IsPointerEnable()
    {
        return pointerEnable;
    }

    /**
     * Sets the pointer directly and then calls TranslateMouse(0, 0) only to clamp it, e.g. x = -5
     * becomes 0; no event is sent.
     */
    public static void SetMousePositionFromView(float x, float y)
    {
        if (mouse != null && pointerEnable)
        {
            float[] p = new float[]{x, y};
            new Matrix().mapPoints(p);

            mouse.x = p[0];
            mouse.y = p[1];

            TranslateMouse(0f, 0f);
        }
    }

    /**
     * The delta is subtracted, so dx = 10 from x = 100 gives 90; the result is clamped to [0,
     * ScreenWidth] and [0, ScreenHeight].
     */
    public static void TranslateMouse(float dx, float dy)
    {
        if (mouse != null && pointerEnable)
        {
            //move
            mouse.x -= dx;
            mouse.y -= dy;

            //clamp x
            if (mouse.x < 0f)
                mouse.x = 0f;
            else if (mouse.x > InputManager.ScreenWidth)
                mouse.x = InputManager.ScreenWidth;

            //clamp y
            if (mouse.y < 0f)
                mouse.y = 0f;

            else if (mouse.y > InputManager.ScreenHeight)
                mouse.y = InputManager.ScreenHeight;
        }
    }

    /**
     * Mask 0 at the current position moves the remote pointer with no button held, which also
     * releases a button left down by Drag.
     */
    public static void Hover()
    {
        MouseEvent(MOUSE_BUTTON_UP);
    }

    /**
     * Posts a left press with no release, so the button stays down on the server until a later
     * event sends mask 0.
     */
    public static void Drag()
    {
        MouseEvent(MOUSE_LEFT_DOWN);
    }

    public static void Click()
    {
        // The press and release are posted to the same thread in order, so the server always sees
        // down before up.
        MouseEvent(MOUSE_LEFT_DOWN);

        //important
        MouseEvent(MOUSE_BUTTON_UP);
    }

    /**
     * Posts four events: down, up, down, up.
     */
    public static void DoubleClick()
    {
        Click();
        Click();
    }

    public static void MiddleClick()
    {
        MouseEvent(MOUSE_MIDDLE_DOWN);

        //important
        MouseEvent(MOUSE_BUTTON_UP);
    }

    public static void RightClick()
    {
        MouseEvent(MOUSE_RIGHT_DOWN);

        //important
        MouseEvent(MOUSE_BUTTON_UP);
    }

    /**
     * Not gated by pointerEnable, unlike the click methods.
     */
    public static void Scroll(final boolean isUp)
    {
        if (handler == null)
            return;

        handler.post(new Runnable()
         {
            public void run()
            {
                int keys = isUp ? MOUSE_SCROLL_UP : MOUSE_SCROLL_DOWN;
                try
                {
                    if (rfb != null)
                    {
                        //release buttons first, then press and release the wheel button
                        rfb.writePointerEvent((int)mouse.x, (int)mouse.y, 0, MOUSE_BUTTON_UP);

                        // One wheel notch is a press of the wheel button followed by its release.
                        rfb.writePointerEvent((int)mouse.x, (int)mouse.y, 0, keys);
                        rfb.writePointerEvent((int)mouse.x, (int)mouse.y, 0, MOUSE_BUTTON_UP);
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * mouse is read when the runnable runs, not when it is posted, so a move made in between is
     * sent with the newer position.
     */
    private static void MouseEvent(final int btn)
    {
        if (!pointerEnable)
            return;

        if (handler == null)
            return;

        handler.post(new Runnable()
        {
            public void run()
            {
                try
                {
                    if (rfb != null)
                        rfb.writePointerEvent((int)mouse.x, (int)mouse.y, 0, btn);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    ////////////////////////////////////////////////////////
    //text helper
    public static void KeyTap(final int key)
    {
        KeyPress(key);
        KeyRelease(key);
    }

    /**
     * The key value is passed to writeKeyEvent unchanged.
     */
    public static void KeyPress(final int value)
    {
        if (handler == null)
            return;

        handler.post(new Runnable()
        {
            public void run()
            {
                try
                {
                    if (rfb != null)
                        rfb.writeKeyEvent(value, 0, true);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void KeyRelease(final int value)
    {
        if (handler == null)
            return;

        handler.post(new Runnable()
        {
            public void run()
            {
                try
                {
                    if (rfb != null)
                        rfb.writeKeyEvent(value, 0, false);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends an RFB ClientCutText message, which hands the text to the server's clipboard rather
     * than typing it.
     */
    public static void SendText(final String text)
    {
        if (handler == null)
            return;

        handler.post(new Runnable()
        {
            public void run()
            {
                try
                {
                    if (rfb != null)
                        rfb.writeClientCutText(text);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }
}
