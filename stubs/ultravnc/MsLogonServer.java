// Stand-in for an UltraVNC server with MS-Logon (security type -6), which cannot be had here.
// A small RFB server: it offers -6 in the 3.3 form, checks one username and password, sends
// ServerInit with the given size, then records each KeyEvent, PointerEvent and ClientCutText
// (a line each) and can send ServerCutText. It draws no screen.
//   java -cp target/classes ultravnc.MsLogonServer PORT USER PASS [WIDTH HEIGHT]
package ultravnc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MsLogonServer {

    /** What arrived, a line each: "key down 0x61", "key up 0x61", "pointer 1 10 20", "cut text". */
    public final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    private final ServerSocket server;
    private final String user, pass;
    private final int width, height;
    private final boolean echo;
    private volatile DataOutputStream client;

    public MsLogonServer(int port, String user, String pass, int width, int height, boolean echo) throws IOException {
        server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        this.user = user;
        this.pass = pass;
        this.width = width;
        this.height = height;
        this.echo = echo;
        Thread t = new Thread(this::serve, "ms-logon-server");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
        if (client != null) client.close();
    }

    public void sendCutText(String text) throws IOException {
        byte[] t = text.getBytes("ISO-8859-1");
        synchronized (this) {
            client.write(new byte[]{3, 0, 0, 0});
            client.writeInt(t.length);
            client.write(t);
            client.flush();
        }
    }

    private void record(String line) {
        events.add(line);
        if (echo) System.out.println(line);
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                session(new DataInputStream(s.getInputStream()), new DataOutputStream(s.getOutputStream()));
            } catch (IOException e) {
                record("closed " + e.getMessage());
            }
        }
    }

    private void session(DataInputStream in, DataOutputStream out) throws IOException {
        out.write("RFB 003.004\n".getBytes("US-ASCII"));
        in.readFully(new byte[12]);
        out.writeInt(-6);

        SecureRandom random = new SecureRandom();
        BigInteger mod = BigInteger.probablePrime(62, random);
        BigInteger gen = BigInteger.valueOf(5);
        BigInteger priv = new BigInteger(60, random).add(BigInteger.ONE);
        out.write(bytes8(gen));
        out.write(bytes8(mod));
        out.write(bytes8(gen.modPow(priv, mod)));
        out.flush();

        byte[] pub = new byte[8], userBuf = new byte[256], passBuf = new byte[64];
        in.readFully(pub);
        in.readFully(userBuf);
        in.readFully(passBuf);
        byte[] key = bytes8(new BigInteger(1, pub).modPow(priv, mod));
        boolean ok = user.equals(text(decrypt(key, userBuf))) && pass.equals(text(decrypt(key, passBuf)));
        out.writeInt(ok ? 0 : 1);
        out.flush();
        record(ok ? "logon " + user : "logon refused");
        if (!ok) return;

        // The shared flag is ignored, but sessions run one at a time anyway, since serve finishes
        // one connection before accepting the next.
        in.readUnsignedByte(); // ClientInit
        out.writeShort(width);
        out.writeShort(height);
        out.write(new byte[]{32, 24, 0, 1, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255, 16, 8, 0, 0, 0, 0});
        byte[] name = "MS-Logon stand-in".getBytes("US-ASCII");
        out.writeInt(name.length);
        out.write(name);
        out.flush();
        client = out;

        while (true) {
            int type = in.readUnsignedByte();
            switch (type) {
                // SetPixelFormat is read and ignored. This stub keeps its own pixel format, unlike
                // an RFB server, which then sends pixels in the client's format.
                case 0: in.readFully(new byte[19]); break;
                case 2: in.readUnsignedByte(); in.readFully(new byte[4 * in.readUnsignedShort()]); break;
                // FramebufferUpdateRequest is read and dropped, so no FramebufferUpdate ever
                // follows, unlike an RFB server, which answers requests with updates.
                case 3: in.readFully(new byte[9]); break;
                case 4: {
                    boolean down = in.readUnsignedByte() != 0;
                    in.readUnsignedShort();
                    record("key " + (down ? "down" : "up") + " 0x" + Integer.toHexString(in.readInt()));
                    break;
                }
                case 5: {
                    int mask = in.readUnsignedByte();
                    int x = in.readUnsignedShort();
                    record("pointer " + mask + " " + x + " " + in.readUnsignedShort());
                    break;
                }
                case 6: {
                    in.readFully(new byte[3]);
                    byte[] t = new byte[in.readInt()];
                    in.readFully(t);
                    record("cut " + new String(t, "ISO-8859-1"));
                    break;
                }
                default:
                    throw new IOException("unknown message " + type);
            }
        }
    }

    private static byte[] bytes8(BigInteger v) {
        byte[] b = v.toByteArray(), r = new byte[8];
        int n = Math.min(8, b.length);
        System.arraycopy(b, b.length - n, r, 8 - n, n);
        return r;
    }

    private static String text(byte[] b) throws IOException {
        int n = 0;
        while (n < b.length && b[n] != 0) n++;
        return new String(b, 0, n, "ISO-8859-1");
    }

    private static byte[] decrypt(byte[] key, byte[] data) throws IOException {
        byte[] k = new byte[8];
        for (int i = 0; i < 8; i++) k[i] = (byte) (Integer.reverse(key[i] & 0xff) >>> 24);
        try {
            Cipher c = Cipher.getInstance("DES/CBC/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DES"), new IvParameterSpec(key));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        int w = args.length > 4 ? Integer.parseInt(args[3]) : 1280;
        int h = args.length > 4 ? Integer.parseInt(args[4]) : 800;
        MsLogonServer s = new MsLogonServer(Integer.parseInt(args[0]), args[1], args[2], w, h, true);
        System.out.println("MS-Logon stand-in on 127.0.0.1:" + s.getPort());
        Thread.currentThread().join();
    }
}
