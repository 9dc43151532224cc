/*
 * Runs one VNC (RFB) client connection on its own thread and reports progress through a
 * SessionListener. setup fills the connection fields that run later reads, so it is called before
 * start. run goes through connect (version and security handshake), init (client/server init,
 * pixel format, desktop size), then process, which loops reading server messages. Framebuffer
 * updates are read past without drawing; only cut text is forwarded. The rfb field is shared by
 * run, close and the screen-update helper thread, and close setting it to null is one way the read
 * loop ends.
 */
package nine.viewer.vnc;

import android.os.Bundle;

import java.io.IOException;

import nine.viewer.manager.InputManager;
import nine.viewer.vnc.rfb.RfbProto;

public class Session extends  Thread{
    private RfbProto rfb;
    private SessionListener listener;
    private String ip;
    private String pass;
    private String port;
    private String label;
    private String username;
    /**
     * Starts false in setup and gates requestScreenUpdate, so no framebuffer request is sent until
     * setEnableScreenUpdate(true).
     */
    private boolean enableScreenUpdate;

    public Session(String name){
        super(name);
    }

    public void setup(SessionListener listener, Bundle bundle){
        enableScreenUpdate = false;
        this.listener = listener;
        this.ip = bundle.getString("ip");
        this.pass = bundle.getString("pass");
        this.label = bundle.getString("label");
        this.port = bundle.getString("port");
        this.username = bundle.getString("username");

        if(label == null || label.length() == 0)
            label = "" + ip;

        // 5900 is the standard RFB port for display 0.
        if(port == null || port.length() == 0)
            port = "5900";

        listener.onConnecting("Connecting " + label + "\n[" + ip + ":" + port +  "]");
    }

    /**
     * Passing true interrupts the session thread first, so the read loop stops and run's error
     * handler sees isInterrupted() and skips onInterrupted.
     */
    public void close(boolean runOnThisThread){
        if(runOnThisThread) {
            interrupt();
        }
        if(rfb != null) {
            rfb.close();
            rfb = null;
        }
        InputManager.Close();
    }

    @Override
    public void run() {
        super.run();
        try {
            if (connect()) {
                init();
                process();
            } else {
                // connect returns false only when the server asks for a password and pass is
                // empty.
                listener.onRequirePassword(label);
            }
        }catch (InterruptedException interruptedException){
            interruptedException.printStackTrace();
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            e.printStackTrace();
            close(false);
            // An interrupt from close(true) makes the resulting I/O failure expected, so the
            // listener is told only about unrequested failures.
            if(!isInterrupted()) {
                listener.onInterrupted(e);
            }
        }
    }

    private boolean connect() throws Exception{
        rfb = new RfbProto(ip, Integer.parseInt(port));

        rfb.readVersionMsg();
        rfb.writeVersionMsg();
        // A non-empty username sends 1 to negotiateSecurity, otherwise 0.
        int tight = username.length() > 0 ? 1 : 0;


        int secType = rfb.negotiateSecurity(tight);
        int authType;
        // 16: Tight security, -6: DH security
        if (secType == RfbProto.SEC_TIGHT) {
            rfb.initCapabilities();
            rfb.setupTunneling();
            authType = rfb.negotiateAuthenticationTight();
        } else if (secType == RfbProto.SEC_MS_LOGON) {
            rfb.prepareDH();
            authType = 17;
        } else {
            authType = secType;
        }
        // 1: no authentication, 2: VNC password, 17: DH user/password
        switch (authType) {
            case RfbProto.SEC_NONE:
                rfb.authenticateNone();
                break;

            case RfbProto.SEC_VNC_AUTH:
                // An empty password ends the handshake early so the listener can ask for one
                // rather than sending it.
                if(pass.equals(""))
                    return false;
                else
                    rfb.authenticateVNC(pass);
                break;

            case 17:
                if(pass.equals(""))
                    return false;
                else
                    rfb.authenticateDH(username, pass);
                break;

            default:
                throw new Exception("Unknown authentication scheme " + authType);
        }
        return true;
    }
    private void init() throws OutOfMemoryError, IOException{
        rfb.writeClientInit();
        rfb.readServerInit();

        // Read in RFB SetPixelFormat order: 32 bits per pixel, depth 24, true colour, 255 per
        // channel, red at shift 16, green 8, blue 0, so one pixel reads as 0xRRGGBB.
        rfb.writeSetPixelFormat(
                32,
                24,
                false,
                true,
                255,
                255,
                255,
                16,
                8,
                0,
                false);

        int rfbWidth = rfb.framebufferWidth;
        int rfbHeight = rfb.framebufferHeight;

        // A zero or negative size from the server stops the session before any listener or input
        // setup.
        if(rfbWidth <= 0 || rfbHeight <= 0) {
            throw new IOException("Screen size error");
        }

        listener.onKnowDesktopSize(rfbWidth, rfbHeight);
        InputManager.Init(rfb, rfbWidth, rfbHeight);
    }
    private void process() throws Exception{
            requestScreenUpdate(false);

        listener.onConnected(label);
        // Ends when the thread is interrupted or close sets rfb to null.
        while(!isInterrupted() && rfb != null) {
            readServerMessage();
        }
    }
    private  void readServerMessage() throws Exception{
        // Only message types 0 and 3 are acted on here.
        switch (rfb.readServerMessageType()) {
            case 0: // framebuffer update, read past: the screen is not shown
                rfb.skipFramebufferUpdate();
                break;
            case 3: // server cut text
                String cutText = rfb.readServerCutText();
                listener.onCopyText(cutText);
                break;
        }
    }

    private void requestScreenUpdate(boolean incremental) throws IOException{
        // Because enableScreenUpdate starts false, the call in process sends nothing unless screen
        // updates were enabled before the connection finished.
        if(rfb != null && enableScreenUpdate && isAlive())
            rfb.writeFramebufferUpdateRequest(0, 0, rfb.framebufferWidth, rfb.framebufferHeight, incremental);
    }

    public boolean isScreenUpdateEnable(){
        return enableScreenUpdate;
    }
    public void setEnableScreenUpdate(boolean enable){
        // changed is true only when updates were off, so only a false-to-true switch sends a full
        // request; true-to-true sends nothing.
        boolean changed = !enableScreenUpdate;
        enableScreenUpdate = enable;
        if(changed && enable) {
            // Keeps the network write off the caller's thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        requestScreenUpdate(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                        close(false);
                        // isInterrupted here refers to the Session thread, since the Runnable is
                        // not itself a Thread.
                        if(!isInterrupted()) {
                            listener.onInterrupted(e);
                        }

                    }
                }
            }).start();
        }
    }

    /**
     * Mostly called from the session thread; onInterrupted can also come from the screen-update
     * helper thread.
     */
    public interface SessionListener{
        void onConnecting(String connectionInfo);
        void onKnowDesktopSize(int w, int h);
        void onConnected(String sessionName);
        void onCopyText(String text);
        void onRequirePassword(String hostName);
        void onInterrupted(Exception e);
    }
}
