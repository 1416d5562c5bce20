// Part of the replacement of libadb-android (stubs/libadb), which no registry serves: one ADB
// connection. Messages are six little-endian ints (command, arg0, arg1, length, byte sum, command
// xor 0xffffffff) and the payload. The device may answer CNXN with STLS (TLS with the app's key
// and certificate, as wireless debugging does) or with AUTH (RSA token signing, as adb over TCP).
package io.github.muntashirakon.adb;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bouncycastle.tls.TlsFatalAlert;
import org.bouncycastle.tls.TlsFatalAlertReceived;

final class AdbChannel {
    static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f, OKAY = 0x59414b4f,
            CLSE = 0x45534c43, WRTE = 0x45545257, STLS = 0x534c5453;
    static final int VERSION = 0x01000001, STLS_VERSION = 0x01000000, MAX_PAYLOAD = 1024 * 1024;
    private static final int AUTH_TOKEN = 1, AUTH_SIGNATURE = 2, AUTH_RSAPUBLICKEY = 3;
    // DER prefix of a SHA-1 DigestInfo: adbd checks the token's signature as a SHA-1 digest.
    private static final byte[] SHA1_DIGEST_INFO = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02,
            0x1a, 0x05, 0x00, 0x04, 0x14};

    private final Socket socket;
    private InputStream in;
    private OutputStream out;
    private final Map<Integer, AdbStream> streams = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private volatile boolean alive;

    private AdbChannel(Socket socket) throws IOException {
        this.socket = socket;
        this.in = socket.getInputStream();
        this.out = socket.getOutputStream();
    }

    /** Sends CNXN and answers STLS or AUTH until the device's CNXN arrives. */
    static AdbChannel open(Socket socket, PrivateKey key, Certificate certificate, String deviceName) throws IOException {
        AdbChannel channel = new AdbChannel(socket);
        try {
            channel.handshake(key, certificate, deviceName);
        } catch (IOException | RuntimeException e) {
            channel.close();
            throw e;
        }
        return channel;
    }

    private void handshake(PrivateKey key, Certificate certificate, String deviceName) throws IOException {
        send(CNXN, VERSION, MAX_PAYLOAD, "host::\0".getBytes(StandardCharsets.UTF_8));
        boolean tls = false, signed = false;
        while (true) {
            int[] header = new int[6];
            byte[] data;
            try {
                data = read(header);
            } catch (TlsFatalAlertReceived | TlsFatalAlert | EOFException | SocketException e) {
                // After STLS the device ends the session when it does not know the app's key.
                if (tls) throw new AdbPairingRequiredException("the device refused the app's key; pair first", e);
                throw e;
            }
            switch (header[0]) {
                case STLS:
                    send(STLS, STLS_VERSION, 0, new byte[0]);
                    AdbTls session;
                    try {
                        session = AdbTls.connect(in, out, key, certificate);
                    } catch (TlsFatalAlertReceived | TlsFatalAlert | EOFException | SocketException e) {
                        throw new AdbPairingRequiredException("the device refused the app's key; pair first", e);
                    }
                    in = session.in();
                    out = session.out();
                    tls = true;
                    break;
                case AUTH:
                    if (header[1] != AUTH_TOKEN) throw new IOException("unexpected AUTH " + header[1]);
                    if (!signed) {
                        send(AUTH, AUTH_SIGNATURE, 0, sign(key, data));
                        signed = true;
                    } else {
                        // The key is unknown: offer it, and the device asks its user.
                        String text = PairingAuth.adbPublicKey((RSAPublicKey) certificate.getPublicKey(), deviceName) + "\0";
                        send(AUTH, AUTH_RSAPUBLICKEY, 0, text.getBytes(StandardCharsets.UTF_8));
                    }
                    break;
                case CNXN:
                    alive = true;
                    Thread reader = new Thread(this::readLoop, "adb-reader");
                    reader.setDaemon(true);
                    reader.start();
                    return;
                default:
                    throw new IOException(String.format("unexpected message %08x during the handshake", header[0]));
            }
        }
    }

    private static byte[] sign(PrivateKey key, byte[] token) throws IOException {
        try {
            Signature signature = Signature.getInstance("NONEwithRSA", PairingAuth.BC);
            signature.initSign(key);
            signature.update(SHA1_DIGEST_INFO);
            signature.update(token);
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    boolean isAlive() {
        return alive && !socket.isClosed();
    }

    AdbStream openStream(String destination) throws IOException {
        if (!isAlive()) throw new IOException("not connected");
        AdbStream stream = new AdbStream(this, nextId.getAndIncrement());
        streams.put(stream.localId, stream);
        send(OPEN, stream.localId, 0, (destination + "\0").getBytes(StandardCharsets.UTF_8));
        stream.awaitOpen();
        return stream;
    }

    void forget(AdbStream stream) {
        streams.remove(stream.localId);
    }

    private void readLoop() {
        int[] header = new int[6];
        try {
            while (alive) {
                byte[] data = read(header);
                AdbStream stream = streams.get(header[2]);
                switch (header[0]) {
                    case OKAY:
                        if (stream != null) stream.onOkay(header[1]);
                        break;
                    case WRTE:
                        if (stream != null) stream.onData(data);
                        send(OKAY, header[2], header[1], new byte[0]);
                        break;
                    case CLSE:
                        if (stream != null) {
                            streams.remove(header[2]);
                            stream.onClose();
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (IOException e) {
            // The connection is gone; the streams below end.
        }
        close();
    }

    synchronized void send(int command, int arg0, int arg1, byte[] data) throws IOException {
        int sum = 0;
        for (byte b : data) sum += b & 0xFF;
        ByteBuffer message = ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        message.putInt(command).putInt(arg0).putInt(arg1).putInt(data.length).putInt(sum).putInt(~command).put(data);
        out.write(message.array());
        out.flush();
    }

    private byte[] read(int[] header) throws IOException {
        DataInputStream input = new DataInputStream(in);
        byte[] raw = new byte[24];
        input.readFully(raw);
        ByteBuffer buffer = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 6; i++) header[i] = buffer.getInt();
        if (header[5] != ~header[0] || header[3] < 0 || header[3] > MAX_PAYLOAD) throw new IOException("bad ADB message");
        byte[] data = new byte[header[3]];
        input.readFully(data);
        return data;
    }

    void close() {
        alive = false;
        try {
            socket.close();
        } catch (IOException ignored) {
            // Already closed.
        }
        for (AdbStream stream : streams.values()) stream.onClose();
        streams.clear();
    }
}
