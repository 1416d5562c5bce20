// Part of the replacement of libadb-android (stubs/libadb), which no registry serves: one ADB
// stream (OPEN / OKAY / WRTE / CLSE) of a connection, e.g. "shell:<command>".
package io.github.muntashirakon.adb;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayDeque;

public class AdbStream implements Closeable {
    private final AdbChannel channel;
    final int localId;
    private int remoteId;
    private boolean closed;
    private final ArrayDeque<byte[]> received = new ArrayDeque<>();

    AdbStream(AdbChannel channel, int localId) {
        this.channel = channel;
        this.localId = localId;
    }

    public AdbInputStream openInputStream() {
        return new AdbInputStream(this);
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    @Override
    public void close() throws IOException {
        int remote;
        synchronized (this) {
            if (closed) return;
            closed = true;
            remote = remoteId;
            notifyAll();
        }
        channel.forget(this);
        if (remote != 0) channel.send(AdbChannel.CLSE, localId, remote, new byte[0]);
    }

    /** Waits until the device accepts (OKAY) or refuses (CLSE) the stream. */
    synchronized void awaitOpen() throws IOException {
        try {
            while (remoteId == 0 && !closed) wait();
        } catch (InterruptedException e) {
            throw new InterruptedIOException("waiting for the stream to open");
        }
        if (remoteId == 0) throw new IOException("Stream open actively rejected by remote peer");
    }

    synchronized void onOkay(int remote) {
        if (remoteId == 0) remoteId = remote;
        notifyAll();
    }

    synchronized void onData(byte[] data) {
        received.addLast(data);
        notifyAll();
    }

    synchronized void onClose() {
        closed = true;
        notifyAll();
    }

    /** The next piece of output, or null once the stream is closed and everything was read. */
    synchronized byte[] take() throws IOException {
        try {
            while (received.isEmpty() && !closed) wait();
        } catch (InterruptedException e) {
            throw new InterruptedIOException("reading the stream");
        }
        return received.pollFirst();
    }
}
