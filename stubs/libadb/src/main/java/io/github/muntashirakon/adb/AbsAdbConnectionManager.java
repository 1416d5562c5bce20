// Replaces io.github.muntashirakon.adb.AbsAdbConnectionManager of libadb-android, which no registry
// serves, with the members the app calls: an ADB client that authenticates with the subclass's key
// and certificate (app/connector/AdbKeyManager), pairs with wireless debugging's 6-digit code,
// connects over TLS and opens streams such as "shell:<command>".
package io.github.muntashirakon.adb;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public abstract class AbsAdbConnectionManager implements Closeable {
    private static final int PAIRING_VERSION = 1, SPAKE2_MSG = 0, PEER_INFO = 1, MAX_PAIRING_PAYLOAD = 2 * 8192;
    private static final int PEER_INFO_SIZE = 8192, ADB_RSA_PUB_KEY = 0;
    private static final int TIMEOUT_MS = 10_000;

    private volatile int api;
    private volatile AdbChannel channel;

    protected abstract PrivateKey getPrivateKey();

    protected abstract Certificate getCertificate();

    protected abstract String getDeviceName();

    /**
     * The level is only stored and returned in this stub, and nothing here reads it;
     * libadb-android instead passes it to the connection it builds.
     */
    public void setApi(int api) {
        this.api = api;
    }

    public int getApi() {
        return api;
    }

    public boolean isConnected() {
        AdbChannel current = channel;
        return current != null && current.isAlive();
    }

    /** Connects to adbd at host:port; true once the device has accepted the connection. */
    public boolean connect(String host, int port) throws IOException, InterruptedException {
        if (isConnected()) return true;
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(TIMEOUT_MS);
            AdbChannel opened = AdbChannel.open(socket, getPrivateKey(), getCertificate(), getDeviceName());
            socket.setSoTimeout(0);
            channel = opened;
            return true;
        } catch (IOException | RuntimeException e) {
            socket.close();
            throw e;
        }
    }

    /**
     * Finds this device's wireless debugging through its mDNS announcement (_adb-tls-connect._tcp)
     * and connects to it; false when nothing is announced within the time.
     */
    public boolean connectTls(Context context, long timeoutMillis) throws IOException, InterruptedException {
        NsdManager nsd = context.getSystemService(NsdManager.class);
        AtomicReference<NsdServiceInfo> resolved = new AtomicReference<>();
        CountDownLatch found = new CountDownLatch(1);
        NsdManager.DiscoveryListener listener = new NsdManager.DiscoveryListener() {
            @Override public void onServiceFound(NsdServiceInfo info) {
                nsd.resolveService(info, new NsdManager.ResolveListener() {
                    @Override public void onServiceResolved(NsdServiceInfo info) {
                        resolved.compareAndSet(null, info);
                        found.countDown();
                    }

                    @Override public void onResolveFailed(NsdServiceInfo info, int error) {
                    }
                });
            }

            @Override public void onStartDiscoveryFailed(String type, int error) {
                found.countDown();
            }

            @Override public void onStopDiscoveryFailed(String type, int error) {
            }

            @Override public void onDiscoveryStarted(String type) {
            }

            @Override public void onDiscoveryStopped(String type) {
            }

            @Override public void onServiceLost(NsdServiceInfo info) {
            }
        };
        nsd.discoverServices("_adb-tls-connect._tcp", NsdManager.PROTOCOL_DNS_SD, listener);
        try {
            found.await(timeoutMillis, TimeUnit.MILLISECONDS);
        } finally {
            try {
                nsd.stopServiceDiscovery(listener);
            } catch (RuntimeException ignored) {
                // Discovery had already ended.
            }
        }
        NsdServiceInfo info = resolved.get();
        if (info == null) return false;
        String host = info.getHost() != null ? info.getHost().getHostAddress() : "127.0.0.1";
        return connect(host, info.getPort());
    }

    /**
     * Pairs with wireless debugging's "pair with code" service at host:port: TLS, SPAKE2 on the code,
     * then the app's public key goes to the device and the device's identity comes back. Throws when
     * the device refuses the code.
     */
    public boolean pair(String host, int port, String pairingCode) throws Exception {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            AdbTls tls = AdbTls.connect(socket.getInputStream(), socket.getOutputStream(), getPrivateKey(), getCertificate());
            byte[] code = pairingCode.getBytes(StandardCharsets.UTF_8);
            byte[] exported = tls.exportedKeyingMaterial();
            byte[] password = ByteBuffer.allocate(code.length + exported.length).put(code).put(exported).array();
            PairingAuth auth = new PairingAuth(true, password);
            OutputStream out = tls.out();
            InputStream in = tls.in();
            writePacket(out, SPAKE2_MSG, auth.message());
            auth.processPeerMessage(readPacket(in, SPAKE2_MSG));
            byte[] peerInfo = new byte[PEER_INFO_SIZE];
            peerInfo[0] = ADB_RSA_PUB_KEY;
            byte[] publicKey = PairingAuth.adbPublicKey((RSAPublicKey) getCertificate().getPublicKey(), getDeviceName())
                    .getBytes(StandardCharsets.UTF_8);
            System.arraycopy(publicKey, 0, peerInfo, 1, Math.min(publicKey.length, PEER_INFO_SIZE - 2));
            writePacket(out, PEER_INFO, auth.encrypt(peerInfo));
            byte[] theirs;
            try {
                theirs = readPacket(in, PEER_INFO);
            } catch (IOException e) {
                // The device drops the connection when our message does not decrypt.
                throw new IOException("pairing refused by the device: wrong pairing code", e);
            }
            try {
                auth.decrypt(theirs);
            } catch (GeneralSecurityException e) {
                throw new IOException("pairing failed: the device's answer does not decrypt", e);
            }
            return true;
        }
    }

    private static void writePacket(OutputStream out, int type, byte[] payload) throws IOException {
        ByteBuffer packet = ByteBuffer.allocate(6 + payload.length);
        packet.put((byte) PAIRING_VERSION).put((byte) type).putInt(payload.length).put(payload);
        out.write(packet.array());
        out.flush();
    }

    private static byte[] readPacket(InputStream in, int expectedType) throws IOException {
        DataInputStream input = new DataInputStream(in);
        int version = input.readUnsignedByte();
        int type = input.readUnsignedByte();
        int size = input.readInt();
        if (version != PAIRING_VERSION || type != expectedType || size <= 0 || size > MAX_PAIRING_PAYLOAD) {
            throw new IOException("bad pairing packet (version " + version + ", type " + type + ")");
        }
        byte[] payload = new byte[size];
        input.readFully(payload);
        return payload;
    }

    /** Opens a stream such as "shell:<command>"; throws when the device refuses it. */
    public AdbStream openStream(String destination) throws IOException, InterruptedException {
        AdbChannel current = channel;
        if (current == null || !current.isAlive()) throw new IOException("not connected");
        return current.openStream(destination);
    }

    public void disconnect() throws IOException {
        AdbChannel current = channel;
        channel = null;
        if (current != null) current.close();
    }

    @Override
    public void close() throws IOException {
        disconnect();
    }
}
