package nine.viewer.vnc.rfb;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The client side of the RFB protocol (RFC 6143) with the TightVNC security type (16) and
 * UltraVNC's MS-Logon (-6). Only what a remote control needs: no framebuffer is decoded.
 * Messages are written whole under one lock, because the session thread and InputManager's
 * thread both write.
 */
public class RfbProto {

    public static final int SEC_INVALID = 0, SEC_NONE = 1, SEC_VNC_AUTH = 2, SEC_TIGHT = 16, SEC_MS_LOGON = -6;

    private static final int TUNNEL_NONE = 0;

    public int framebufferWidth, framebufferHeight;

    private final Socket sock;
    private final DataInputStream is;
    private final OutputStream os;

    /** The minor version both sides speak: 3, 7 or 8. */
    private int minor;
    private boolean tightSecurity;
    /** Bytes of one pixel in the format that writeSetPixelFormat asked for. */
    private int bytesPerPixel;
    private BigInteger dhGen, dhMod, dhResp;

    public RfbProto(String host, int port) throws IOException {
        sock = new Socket(host, port);
        sock.setTcpNoDelay(true);
        is = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
        os = sock.getOutputStream();
    }

    public void close() {
        try {
            sock.close();
        } catch (IOException ignored) {
        }
    }

    ////////////////////////////////////////////////////////
    //handshake

    /** Reads "RFB xxx.yyy\n" and keeps the version that the reply will name. */
    public void readVersionMsg() throws IOException {
        byte[] b = new byte[12];
        is.readFully(b);
        String msg = new String(b, "US-ASCII");
        if (!msg.matches("RFB \\d{3}\\.\\d{3}\n"))
            throw new IOException("Not a VNC server");
        int major = Integer.parseInt(msg.substring(4, 7));
        int serverMinor = Integer.parseInt(msg.substring(8, 11));
        // 3.7 and 3.8 are taken as they are; every other version (3.3, UltraVNC's 3.4, 3.6, 4.1,
        // 5.0) is spoken as 3.3, as RFC 6143 says.
        minor = major == 3 && (serverMinor == 7 || serverMinor == 8) ? serverMinor : 3;
    }

    public void writeVersionMsg() throws IOException {
        write(String.format("RFB 003.%03d\n", minor).getBytes("US-ASCII"));
    }

    /**
     * Returns the security type taken. Tight (16) is taken when asked for and offered, then VNC
     * authentication, then none. A 3.3 server names the type itself, MS-Logon among them.
     */
    public int negotiateSecurity(int tight) throws IOException {
        if (minor == 3) {
            int type = is.readInt();
            if (type == SEC_INVALID)
                throw new IOException(readString());
            return type;
        }

        int count = is.readUnsignedByte();
        if (count == 0)
            throw new IOException(readString());
        boolean[] offered = new boolean[256];
        for (int i = 0; i < count; i++)
            offered[is.readUnsignedByte()] = true;

        int type;
        if (tight == 1 && offered[SEC_TIGHT]) type = SEC_TIGHT;
        else if (offered[SEC_VNC_AUTH]) type = SEC_VNC_AUTH;
        else if (offered[SEC_NONE]) type = SEC_NONE;
        else if (offered[SEC_TIGHT]) type = SEC_TIGHT;
        else throw new IOException("No supported security type");

        write(new byte[]{(byte) type});
        tightSecurity = type == SEC_TIGHT;
        return type;
    }

    ////////////////////////////////////////////////////////
    //Tight security

    private static final int[] KNOWN_AUTH = {SEC_NONE, SEC_VNC_AUTH};

    /**
     * The client knows one tunnel (NOTUNNEL) and two authentication schemes (none and VNC
     * authentication); those are what setupTunneling and negotiateAuthenticationTight answer
     * with.
     */
    public void initCapabilities() {
        tightSecurity = true;
    }

    public void setupTunneling() throws IOException {
        int count = is.readInt();
        if (count > 0) {
            skipCapabilities(count);
            writeInt(TUNNEL_NONE);
        }
    }

    /** Returns 1 (none) or 2 (VNC authentication), the first that both know. */
    public int negotiateAuthenticationTight() throws IOException {
        int count = is.readInt();
        if (count == 0)
            return SEC_NONE;

        int taken = 0;
        for (int i = 0; i < count; i++) {
            int code = is.readInt();
            is.skipBytes(12);
            for (int known : KNOWN_AUTH)
                if (code == known && (taken == 0 || code < taken))
                    taken = code;
        }
        if (taken == 0)
            throw new IOException("No supported authentication scheme");
        writeInt(taken);
        return taken;
    }

    private void skipCapabilities(int count) throws IOException {
        is.skipBytes(count * 16);
    }

    ////////////////////////////////////////////////////////
    //authentication

    public void authenticateNone() throws IOException {
        if (minor >= 8)
            readSecurityResult();
    }

    /** The challenge is encrypted with DES under the password's first 8 bytes. */
    public void authenticateVNC(String pass) throws IOException {
        byte[] challenge = new byte[16];
        is.readFully(challenge);
        byte[] key = new byte[8];
        byte[] p = pass.getBytes("ISO-8859-1");
        System.arraycopy(p, 0, key, 0, Math.min(8, p.length));
        write(des("DES/ECB/NoPadding", key, null, challenge));
        readSecurityResult();
    }

    /** MS-Logon: generator, modulus and the server's public value, 8 bytes each. */
    public void prepareDH() throws IOException {
        dhGen = readUnsigned64();
        dhMod = readUnsigned64();
        dhResp = readUnsigned64();
    }

    /**
     * Sends the client's public value, then the username (256 bytes) and password (64 bytes),
     * each DES-CBC encrypted under the shared value with that value as the IV.
     */
    public void authenticateDH(String user, String pass) throws IOException {
        BigInteger priv = new BigInteger(62, new SecureRandom()).mod(dhMod.subtract(BigInteger.ONE)).add(BigInteger.ONE);
        byte[] pub = toBytes8(dhGen.modPow(priv, dhMod));
        byte[] key = toBytes8(dhResp.modPow(priv, dhMod));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(pub);
        out.write(des("DES/CBC/NoPadding", key, key, padded(user, 256)));
        out.write(des("DES/CBC/NoPadding", key, key, padded(pass, 64)));
        write(out.toByteArray());
        readSecurityResult();
    }

    private void readSecurityResult() throws IOException {
        int result = is.readInt();
        if (result == 0)
            return;
        if (minor >= 8)
            throw new IOException("Authentication failed: " + readString());
        throw new IOException(result == 2 ? "Too many authentication failures" : "Authentication failed");
    }

    ////////////////////////////////////////////////////////
    //initialisation

    public void writeClientInit() throws IOException {
        write(new byte[]{1}); // shared
    }

    /** Size, pixel format and name; after Tight security also the interaction capabilities. */
    public void readServerInit() throws IOException {
        framebufferWidth = is.readUnsignedShort();
        framebufferHeight = is.readUnsignedShort();
        is.skipBytes(16);
        readString();
        if (tightSecurity) {
            int server = is.readUnsignedShort();
            int client = is.readUnsignedShort();
            int encodings = is.readUnsignedShort();
            is.skipBytes(2);
            skipCapabilities(server + client + encodings);
        }
    }

    public void writeSetPixelFormat(int bitsPerPixel, int depth, boolean bigEndian, boolean trueColour,
                                    int redMax, int greenMax, int blueMax,
                                    int redShift, int greenShift, int blueShift, boolean greyScale) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream(20);
        DataOutputStream m = new DataOutputStream(b);
        m.writeByte(0);
        m.write(new byte[3]);
        m.writeByte(bitsPerPixel);
        bytesPerPixel = bitsPerPixel / 8;
        m.writeByte(depth);
        m.writeByte(bigEndian ? 1 : 0);
        m.writeByte(trueColour ? 1 : 0);
        m.writeShort(redMax);
        m.writeShort(greenMax);
        m.writeShort(blueMax);
        m.writeByte(redShift);
        m.writeByte(greenShift);
        m.writeByte(blueShift);
        m.write(new byte[3]);
        write(b.toByteArray());
    }

    ////////////////////////////////////////////////////////
    //client messages

    public void writeFramebufferUpdateRequest(int x, int y, int w, int h, boolean incremental) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream(10);
        DataOutputStream m = new DataOutputStream(b);
        m.writeByte(3);
        m.writeByte(incremental ? 1 : 0);
        m.writeShort(x);
        m.writeShort(y);
        m.writeShort(w);
        m.writeShort(h);
        write(b.toByteArray());
    }

    /** The keysym alone is sent; modifiers travel as key events of their own. */
    public void writeKeyEvent(int keysym, int metaState, boolean down) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream(8);
        DataOutputStream m = new DataOutputStream(b);
        m.writeByte(4);
        m.writeByte(down ? 1 : 0);
        m.writeShort(0);
        m.writeInt(keysym);
        write(b.toByteArray());
    }

    public void writePointerEvent(int x, int y, int modifiers, int buttonMask) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream(6);
        DataOutputStream m = new DataOutputStream(b);
        m.writeByte(5);
        m.writeByte(buttonMask);
        m.writeShort(x);
        m.writeShort(y);
        write(b.toByteArray());
    }

    /** Cut text is Latin-1 in RFB. */
    public void writeClientCutText(String text) throws IOException {
        byte[] t = text.getBytes("ISO-8859-1");
        ByteArrayOutputStream b = new ByteArrayOutputStream(8 + t.length);
        DataOutputStream m = new DataOutputStream(b);
        m.writeByte(6);
        m.write(new byte[3]);
        m.writeInt(t.length);
        m.write(t);
        write(b.toByteArray());
    }

    ////////////////////////////////////////////////////////
    //server messages

    public int readServerMessageType() throws IOException {
        return is.readUnsignedByte();
    }

    /** Reads past a framebuffer update. No SetEncodings is sent, so every rectangle comes raw. */
    public void skipFramebufferUpdate() throws IOException {
        is.skipBytes(1);
        int rects = is.readUnsignedShort();
        for (int i = 0; i < rects; i++) {
            is.skipBytes(4);
            int w = is.readUnsignedShort();
            int h = is.readUnsignedShort();
            int encoding = is.readInt();
            if (encoding != 0) throw new IOException("Unsupported encoding " + encoding);
            byte[] row = new byte[w * bytesPerPixel];
            for (int y = 0; y < h; y++) is.readFully(row);
        }
    }

    public String readServerCutText() throws IOException {
        is.skipBytes(3);
        return readString();
    }

    ////////////////////////////////////////////////////////
    //helpers

    private void write(byte[] message) throws IOException {
        synchronized (os) {
            os.write(message);
            os.flush();
        }
    }

    private void writeInt(int value) throws IOException {
        write(new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value});
    }

    /** A 32-bit length and that many Latin-1 bytes, as reasons, names and cut text come. */
    private String readString() throws IOException {
        byte[] b = new byte[is.readInt()];
        is.readFully(b);
        return new String(b, "ISO-8859-1");
    }

    private BigInteger readUnsigned64() throws IOException {
        byte[] b = new byte[8];
        is.readFully(b);
        return new BigInteger(1, b);
    }

    private static byte[] toBytes8(BigInteger value) {
        byte[] b = value.toByteArray();
        byte[] r = new byte[8];
        int n = Math.min(8, b.length);
        System.arraycopy(b, b.length - n, r, 8 - n, n);
        return r;
    }

    private static byte[] padded(String text, int size) throws IOException {
        byte[] b = new byte[size];
        byte[] t = text.getBytes("ISO-8859-1");
        System.arraycopy(t, 0, b, 0, Math.min(size - 1, t.length));
        return b;
    }

    /** VNC's DES takes each key byte with its bits in reverse order. */
    private static byte[] des(String transformation, byte[] key, byte[] iv, byte[] data) throws IOException {
        byte[] k = new byte[8];
        for (int i = 0; i < 8; i++)
            k[i] = (byte) (Integer.reverse(key[i] & 0xff) >>> 24);
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            SecretKeySpec spec = new SecretKeySpec(k, "DES");
            if (iv == null) cipher.init(Cipher.ENCRYPT_MODE, spec);
            else cipher.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
