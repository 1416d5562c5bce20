// Replacement of the libadb-android class of the same name (the library is not served by any
// registry): the members the app calls, over the ADB protocol (AdbConnection).
package io.github.muntashirakon.adb;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.io.Closeable;
import java.net.InetAddress;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Connection to the device's adbd, authenticated with the key and certificate the subclass gives.
 * One connection at a time; connecting again while connected keeps the open one.
 */
public abstract class AbsAdbConnectionManager implements Closeable {
    private volatile AdbConnection connection;
    private int api;

    public abstract PrivateKey getPrivateKey();

    public abstract Certificate getCertificate();

    public abstract String getDeviceName();

    public void setApi(int api) {
        this.api = api;
    }

    public int getApi() {
        return api;
    }

    public boolean isConnected() {
        AdbConnection c = connection;
        return c != null && c.isConnected();
    }

    /** Connects to adbd at host:port; true once the device accepted the connection. */
    public synchronized boolean connect(String host, int port) throws Exception {
        if (isConnected()) {
            return true;
        }
        AdbConnection c = new AdbConnection(host, port, getPrivateKey(), getCertificate(), getDeviceName());
        c.connect();
        connection = c;
        return c.isConnected();
    }

    /** Connects on this device, at the port wireless debugging announces (_adb-tls-connect._tcp). */
    public boolean connectTls(Context context, long timeoutMillis) throws Exception {
        NsdManager nsd = context.getSystemService(NsdManager.class);
        if (nsd == null) {
            return false;
        }
        LinkedBlockingQueue<NsdServiceInfo> found = new LinkedBlockingQueue<>();
        NsdManager.DiscoveryListener listener = new NsdManager.DiscoveryListener() {
            @Override public void onStartDiscoveryFailed(String type, int code) {}
            @Override public void onStopDiscoveryFailed(String type, int code) {}
            @Override public void onDiscoveryStarted(String type) {}
            @Override public void onDiscoveryStopped(String type) {}
            @Override public void onServiceLost(NsdServiceInfo info) {}

            @Override
            public void onServiceFound(NsdServiceInfo info) {
                nsd.resolveService(info, new NsdManager.ResolveListener() {
                    @Override public void onResolveFailed(NsdServiceInfo i, int code) {}

                    @Override
                    public void onServiceResolved(NsdServiceInfo i) {
                        found.offer(i);
                    }
                });
            }
        };
        nsd.discoverServices("_adb-tls-connect._tcp", NsdManager.PROTOCOL_DNS_SD, listener);
        try {
            NsdServiceInfo info = found.poll(timeoutMillis, TimeUnit.MILLISECONDS);
            if (info == null) {
                return false;
            }
            InetAddress address = info.getHost();
            return connect(address != null ? address.getHostAddress() : "127.0.0.1", info.getPort());
        } finally {
            try {
                nsd.stopServiceDiscovery(listener);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /** Opens a service stream, e.g. "shell:ls". */
    public AdbStream openStream(String destination) throws Exception {
        AdbConnection c = connection;
        if (c == null || !c.isConnected()) {
            throw new IllegalStateException("not connected");
        }
        return c.open(destination);
    }

    public synchronized void disconnect() throws Exception {
        AdbConnection c = connection;
        connection = null;
        if (c != null) {
            c.close();
        }
    }

    @Override
    public void close() {
        try {
            disconnect();
        } catch (Exception ignored) {
        }
    }
}
