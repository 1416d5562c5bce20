// Part of the replacement of libadb-android (see AbsAdbConnectionManager).
package io.github.muntashirakon.adb;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * One ADB connection: the CNXN handshake (upgraded to TLS when adbd asks with STLS, as wireless
 * debugging does, or answered with a signed token when it asks with AUTH), then streams multiplexed
 * with OPEN, OKAY, WRTE and CLSE messages. A reader thread dispatches the device's messages.
 */
final class AdbConnection implements Closeable {
    static final int CNXN = 0x4e584e43;
    static final int AUTH = 0x48545541;
    static final int OPEN = 0x4e45504f;
    static final int OKAY = 0x59414b4f;
    static final int CLSE = 0x45534c43;
    static final int WRTE = 0x45545257;
    static final int STLS = 0x534c5453;
    private static final int VERSION = 0x01000001;
    private static final int STLS_VERSION = 0x01000000;
    private static final int MAX_PAYLOAD = 1024 * 1024;
    /** DigestInfo prefix of a SHA-1 digest, which adbd expects in front of the token it signs. */
    private static final byte[] SHA1_PREFIX = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a,
            0x05, 0x00, 0x04, 0x14};

    private final String host;
    private final int port;
    private final PrivateKey key;
    private final Certificate certificate;
    private final String deviceName;
    private final Map<Integer, AdbStream> streams = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private Socket socket;
    private DataInputStream input;
    private OutputStream output;
    private volatile boolean connected;
    int maxPayload = 4096;

    AdbConnection(String host, int port, PrivateKey key, Certificate certificate, String deviceName) {
        this.host = host;
        this.port = port;
        this.key = key;
        this.certificate = certificate;
        this.deviceName = deviceName;
    }

    boolean isConnected() {
        return connected;
    }

    void connect() throws Exception {
        Socket s = new Socket();
        s.setTcpNoDelay(true);
        s.connect(new InetSocketAddress(host, port), 5000);
        s.setSoTimeout(10000);
        socket = s;
        input = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        output = new BufferedOutputStream(s.getOutputStream());
        send(CNXN, VERSION, MAX_PAYLOAD, ("host::" + deviceName + "\0").getBytes(StandardCharsets.UTF_8));
        boolean signed = false;
        while (true) {
            Message m = read();
            if (m.command == STLS) {
                send(STLS, STLS_VERSION, 0, new byte[0]);
                upgradeToTls();
            } else if (m.command == AUTH && m.arg0 == 1 && !signed) {
                // Token to sign (type 1); the answer is the signature (type 2).
                send(AUTH, 2, 0, sign(m.data));
                signed = true;
            } else if (m.command == AUTH) {
                throw new IOException("adbd no acepta la llave de este equipo");
            } else if (m.command == CNXN) {
                maxPayload = Math.max(256, Math.min(m.arg1, MAX_PAYLOAD));
                break;
            }
        }
        s.setSoTimeout(0);
        connected = true;
        Thread reader = new Thread(this::readLoop, "adb-reader");
        reader.setDaemon(true);
        reader.start();
    }

    private void upgradeToTls() throws Exception {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null);
        store.setKeyEntry("adb", key, new char[0], new Certificate[] {certificate});
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, new char[0]);
        // adbd's certificate is self-signed by the device; the pairing already vouched for it.
        TrustManager trustAll = new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String type) {}
            @Override public void checkServerTrusted(X509Certificate[] chain, String type) {}
            @Override public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext tls = SSLContext.getInstance("TLSv1.3");
        tls.init(keys.getKeyManagers(), new TrustManager[] {trustAll}, null);
        SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(socket, host, port, true);
        secure.setUseClientMode(true);
        secure.startHandshake();
        socket = secure;
        input = new DataInputStream(new BufferedInputStream(secure.getInputStream()));
        output = new BufferedOutputStream(secure.getOutputStream());
    }

    private byte[] sign(byte[] token) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, key);
        byte[] digestInfo = new byte[SHA1_PREFIX.length + token.length];
        System.arraycopy(SHA1_PREFIX, 0, digestInfo, 0, SHA1_PREFIX.length);
        System.arraycopy(token, 0, digestInfo, SHA1_PREFIX.length, token.length);
        return rsa.doFinal(digestInfo);
    }

    AdbStream open(String destination) throws Exception {
        int local = nextId.getAndIncrement();
        AdbStream stream = new AdbStream(this, local);
        streams.put(local, stream);
        send(OPEN, local, 0, (destination + "\0").getBytes(StandardCharsets.UTF_8));
        if (!stream.awaitOpen(10000)) {
            streams.remove(local);
            throw new IOException("adbd rechazó " + destination);
        }
        return stream;
    }

    void forget(int local) {
        streams.remove(local);
    }

    synchronized void send(int command, int arg0, int arg1, byte[] data) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        int sum = 0;
        for (byte b : data) {
            sum += b & 0xFF;
        }
        header.putInt(command).putInt(arg0).putInt(arg1).putInt(data.length).putInt(sum).putInt(~command);
        output.write(header.array());
        output.write(data);
        output.flush();
    }

    private Message read() throws IOException {
        byte[] header = new byte[24];
        input.readFully(header);
        ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        Message m = new Message(b.getInt(), b.getInt(), b.getInt());
        int length = b.getInt();
        m.data = new byte[length];
        input.readFully(m.data);
        return m;
    }

    private void readLoop() {
        try {
            while (connected) {
                Message m = read();
                AdbStream stream = streams.get(m.arg1);
                if (stream == null) {
                    continue;
                }
                if (m.command == OKAY) {
                    stream.onOkay(m.arg0);
                } else if (m.command == WRTE) {
                    stream.onData(m.data);
                    send(OKAY, m.arg1, m.arg0, new byte[0]);
                } else if (m.command == CLSE) {
                    stream.onClosed();
                    streams.remove(m.arg1);
                }
            }
        } catch (IOException e) {
            closeQuietly();
        }
    }

    private void closeQuietly() {
        connected = false;
        for (AdbStream s : streams.values()) {
            s.onClosed();
        }
        streams.clear();
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void close() {
        closeQuietly();
    }

    private static final class Message {
        final int command;
        final int arg0;
        final int arg1;
        byte[] data;

        Message(int command, int arg0, int arg1) {
            this.command = command;
            this.arg0 = arg0;
            this.arg1 = arg1;
        }
    }
}
