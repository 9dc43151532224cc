/*
 * Starts a VNC server binary on one X display, blocks until its RFB port accepts a connection or
 * 10 seconds pass, and can attach xev to that display to log the pointer and key events that reach
 * the root window. watch must run before events, and close stops xev before stopping the server.
 */
package nine.controller;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A Debian VNC server started inside the tests' network namespace, on loopback. */
class VncServer implements AutoCloseable {
    final int display, port;
    private final Process process;

    /** Xtigervnc with "-SecurityTypes None" or "VncAuth" (password given), or Xtightvnc. */
    VncServer(String binary, int display, String password, String... args) throws Exception {
        this.display = display;
        // RFB ports are 5900 plus the display number, so display 3 listens on 5903.
        this.port = 5900 + display;
        List<String> cmd = new ArrayList<>(Arrays.asList(binary, ":" + display, "-rfbport", "" + port, "-geometry", "1024x768"));
        // vncpasswd -f reads the password on stdin and writes its encoded form to stdout. That
        // output goes into a temp file, which -rfbauth then names.
        if (password != null) {
            File f = File.createTempFile("passwd", "");
            Process p = new ProcessBuilder("vncpasswd", "-f").start();
            try (OutputStream in = p.getOutputStream()) {
                in.write((password + "\n").getBytes());
            }
            Files.write(f.toPath(), readAll(p));
            cmd.addAll(Arrays.asList("-rfbauth", f.getPath()));
        }
        cmd.addAll(Arrays.asList(args));
        // Each server's combined output goes to target/<binary><display>.log, so servers on
        // different displays keep separate logs.
        process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File("target/" + binary + display + ".log")).start();
        long end = System.currentTimeMillis() + 10000;
        // Polls every 100 ms. The first successful connect returns, and after 10 seconds the last
        // connect failure is rethrown.
        while (true) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(100);
            }
        }
    }

    private Process xev;
    private File xevLog;

    /** From now on xev records what reaches the root window: pointer motion and keys. */
    void watch() throws Exception {
        xevLog = new File("target/xev" + display + ".log");
        ProcessBuilder pb = new ProcessBuilder("xev", "-root", "-event", "mouse", "-event", "keyboard")
                .redirectErrorStream(true).redirectOutput(xevLog);
        pb.environment().put("DISPLAY", ":" + display);
        xev = pb.start();
        Thread.sleep(500);
    }

    String events() throws IOException {
        return new String(Files.readAllBytes(xevLog.toPath()));
    }

    private static byte[] readAll(Process p) throws Exception {
        // The output is read to its end before waitFor, so a full pipe cannot stall the child
        // process.
        byte[] out = p.getInputStream().readAllBytes();
        p.waitFor();
        return out;
    }

    @Override
    public void close() throws Exception {
        if (xev != null) xev.destroy();
        process.destroy();
        process.waitFor();
    }
}
