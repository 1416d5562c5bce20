// Replacement of the libadb-android class of the same name (see AbsAdbConnectionManager).
package io.github.muntashirakon.adb;

import java.io.IOException;
import java.io.InputStream;

/** What the service writes on an AdbStream; ends when the stream closes. */
public final class AdbInputStream extends InputStream {
    private final AdbStream stream;
    private byte[] chunk;
    private int at;

    AdbInputStream(AdbStream stream) {
        this.stream = stream;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        int n = read(one, 0, 1);
        return n < 0 ? -1 : one[0] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        while (chunk == null || at >= chunk.length) {
            chunk = stream.take();
            at = 0;
            if (chunk == null) {
                return -1;
            }
        }
        int n = Math.min(len, chunk.length - at);
        System.arraycopy(chunk, at, b, off, n);
        at += n;
        return n;
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }
}
