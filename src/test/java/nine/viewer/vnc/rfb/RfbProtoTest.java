/*
 * Tests RfbProto's version reply and its failure paths against ScriptedServer. ScriptedServer is a
 * loopback thread that accepts one connection, writes a fixed byte script and records everything
 * the client sends until the client closes. script builds those bytes, and handshake connects and
 * exchanges versions. Each test then drives further protocol steps and checks either the exception
 * message or the bytes the server recorded.
 */
package nine.viewer.vnc.rfb;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The protocol's error paths against a scripted server on loopback. */
public class RfbProtoTest {

    /** Sends the script, then keeps what the client wrote until it closes. */
    private static class ScriptedServer extends Thread {
        /**
         * Port 0 takes any free port, which handshake reads back. Backlog 1 is enough for the
         * single connection each server gets.
         */
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        private final byte[] script;

        ScriptedServer(byte[] script) throws IOException {
            this.script = script;
            start();
        }

        @Override
        public void run() {
            try (Socket s = server.accept()) {
                s.getOutputStream().write(script);
                InputStream in = s.getInputStream();
                // Bytes are copied one at a time under the lock until the client closes the socket
                // or reading fails.
                for (int b; (b = in.read()) >= 0; ) synchronized (received) { received.write(b); }
            } catch (IOException ignored) {
            }
        }

        String reply() throws InterruptedException {
            // Waits a fixed 200 ms, so it sees only what the client has sent by then.
            Thread.sleep(200);
            synchronized (received) { return new String(received.toByteArray()); }
        }
    }

    private static byte[] script(Object... parts) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        for (Object p : parts) {
            // Strings are written as ISO-8859-1 bytes and Integers as 4 big-endian bytes (security
            // types, results and length prefixes). Anything else must be a byte[].
            if (p instanceof String) d.write(((String) p).getBytes("ISO-8859-1"));
            else if (p instanceof Integer) d.writeInt((Integer) p);
            else d.write((byte[]) p);
        }
        return b.toByteArray();
    }

    /** Connects and exchanges versions. */
    private static RfbProto handshake(ScriptedServer server) throws IOException {
        RfbProto rfb = new RfbProto("127.0.0.1", server.server.getLocalPort());
        rfb.readVersionMsg();
        rfb.writeVersionMsg();
        return rfb;
    }

    @Test
    public void answersWithTheHighestVersionBothKnow() throws Exception {
        // Each pair is the version the server sends and the reply expected. 3.8 and 3.7 are echoed
        // back, while 3.16 and 3.6 both get 3.3.
        for (String[] c : new String[][]{{"RFB 003.008\n", "RFB 003.008\n"}, {"RFB 003.007\n", "RFB 003.007\n"},
                {"RFB 003.016\n", "RFB 003.003\n"}, {"RFB 003.006\n", "RFB 003.003\n"}}) {
            ScriptedServer server = new ScriptedServer(script(c[0]));
            RfbProto rfb = handshake(server);
            assertEquals(c[1], server.reply());
            rfb.close();
        }
    }

    @Test
    public void aServerOfAnotherMajorVersionIsSpokenToAs33() throws Exception {
        // After the version, the server sends security type 1 as a 4-byte int. Then comes
        // ServerInit: width 20, height 10, a 16-byte pixel format and a 4-byte name.
        ScriptedServer server = new ScriptedServer(script("RFB 005.000\n", 1, new byte[]{0, 20, 0, 10}, new byte[16], 4, "Five"));
        RfbProto rfb = handshake(server);
        assertEquals(1, rfb.negotiateSecurity(0));
        rfb.authenticateNone();
        rfb.writeClientInit();
        rfb.readServerInit();
        assertEquals(20, rfb.framebufferWidth);
        rfb.writeKeyEvent(0x61, 0, true);
        // The client writes version 3.3, then ClientInit's shared flag 1. Then comes KeyEvent:
        // type 4, down 1, two padding bytes and key 0x61 as a 4-byte int. No security type byte is
        // sent, because in 3.3 the server chooses it.
        assertEquals("RFB 003.003\n\1\4\1\0\0\0\0\0a", server.reply());
        rfb.close();
    }

    @Test
    public void aServerThatOffersNoSecurityTypeFailsWithItsReason() throws Exception {
        // A type count of 0 is followed by a 4-byte length and the reason text.
        ScriptedServer server = new ScriptedServer(script("RFB 003.008\n", new byte[]{0}, 8, "Too many"));
        RfbProto rfb = handshake(server);
        try {
            rfb.negotiateSecurity(0);
            fail();
        } catch (IOException e) {
            assertEquals("Too many", e.getMessage());
        }
    }

    @Test
    public void aBadSecurityResultThrowsWithTheReasonWhereTheVersionHasOne() throws Exception {
        byte[] challenge = new byte[16];
        // Offers types 1 and 2, sends a 16-byte challenge, then SecurityResult 1 (failed) with a
        // 13-byte reason.
        ScriptedServer v38 = new ScriptedServer(script("RFB 003.008\n", new byte[]{2, 1, 2}, challenge, 1, 13, "Wrong secret!"));
        RfbProto rfb = handshake(v38);
        assertEquals(2, rfb.negotiateSecurity(0));
        try {
            rfb.authenticateVNC("secret");
            fail();
        } catch (IOException e) {
            assertEquals("Authentication failed: Wrong secret!", e.getMessage());
        }
        // The client wrote its version, the type it took and the 16-byte DES response.
        assertEquals(12 + 1 + 16, v38.reply().length());

        // In 3.3 the type comes as an int and the failed result carries no reason, so the message
        // has nothing after it.
        ScriptedServer v33 = new ScriptedServer(script("RFB 003.003\n", 2, challenge, 1));
        rfb = handshake(v33);
        assertEquals(2, rfb.negotiateSecurity(0));
        try {
            rfb.authenticateVNC("secret");
            fail();
        } catch (IOException e) {
            assertEquals("Authentication failed", e.getMessage());
        }
    }
}
