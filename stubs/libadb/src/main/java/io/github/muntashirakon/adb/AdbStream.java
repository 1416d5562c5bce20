// Replacement of the libadb-android class of the same name (see AbsAdbConnectionManager).
package io.github.muntashirakon.adb;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/** One ADB service stream, e.g. a shell command: its output is read, its input written. */
public final class AdbStream implements Closeable {
    private static final byte[] END = new byte[0];

    private final AdbConnection connection;
    private final int localId;
    private volatile int remoteId;
    private volatile boolean closed;
    private final CountDownLatch opened = new CountDownLatch(1);
    private final Semaphore writeAck = new Semaphore(0);
    final LinkedBlockingQueue<byte[]> incoming = new LinkedBlockingQueue<>();

    AdbStream(AdbConnection connection, int localId) {
        this.connection = connection;
        this.localId = localId;
    }

    boolean awaitOpen(long timeoutMs) throws InterruptedException {
        return opened.await(timeoutMs, TimeUnit.MILLISECONDS) && !closed;
    }

    void onOkay(int remote) {
        if (remoteId == 0) {
            remoteId = remote;
            opened.countDown();
        } else {
            writeAck.release();
        }
    }

    void onData(byte[] data) {
        incoming.offer(data);
    }

    void onClosed() {
        closed = true;
        opened.countDown();
        writeAck.release();
        incoming.offer(END);
    }

    public boolean isClosed() {
        return closed;
    }

    public AdbInputStream openInputStream() {
        return new AdbInputStream(this);
    }

    public AdbOutputStream openOutputStream() {
        return new AdbOutputStream(this);
    }

    void write(byte[] data, int offset, int length) throws IOException {
        int at = offset;
        while (at < offset + length) {
            if (closed) {
                throw new IOException("Stream closed");
            }
            int n = Math.min(connection.maxPayload, offset + length - at);
            connection.send(AdbConnection.WRTE, localId, remoteId, Arrays.copyOfRange(data, at, at + n));
            try {
                writeAck.acquire();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("interrupted", e);
            }
            at += n;
        }
    }

    byte[] take() throws IOException {
        try {
            byte[] chunk = incoming.take();
            if (chunk == END) {
                incoming.offer(END);
                return null;
            }
            return chunk;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted", e);
        }
    }

    @Override
    public void close() throws IOException {
        if (!closed) {
            closed = true;
            connection.send(AdbConnection.CLSE, localId, remoteId, new byte[0]);
            connection.forget(localId);
            incoming.offer(END);
        }
    }
}
