// Replacement of the libadb-android class of the same name (see AbsAdbConnectionManager).
package io.github.muntashirakon.adb;

import java.io.IOException;
import java.io.OutputStream;

/** Input sent to the service on an AdbStream. */
public final class AdbOutputStream extends OutputStream {
    private final AdbStream stream;

    AdbOutputStream(AdbStream stream) {
        this.stream = stream;
    }

    @Override
    public void write(int b) throws IOException {
        stream.write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        stream.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }
}
