package app.dashride.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import protocol.Frame;

/**
 * Splits the byte stream read from the dash into frames (FE FE FE FE cmd len_h len_l cks payload
 * pcks). Bytes of an incomplete frame are kept in buffer until the next read.
 */
public final class FrameParser {
    public final int kind;
    public byte[] buffer = new byte[0];

    public FrameParser(int kind) {
        this.kind = kind;
    }

    /** Appends the first count bytes of data and returns every complete frame now in the buffer. */
    public final List<Frame> parse(int count, byte[] data) {
        byte[] joined = Arrays.copyOf(buffer, buffer.length + count);
        System.arraycopy(data, 0, joined, buffer.length, count);
        buffer = joined;
        List<Frame> frames = new ArrayList<>();
        while (true) {
            int start = indexOfSync();
            if (start < 0) {
                // A sync run may be split across two reads, so the last 3 bytes are kept.
                if (buffer.length > 3) {
                    buffer = Arrays.copyOfRange(buffer, buffer.length - 3, buffer.length);
                }
                break;
            }
            if (start > 0) {
                buffer = Arrays.copyOfRange(buffer, start, buffer.length);
            }
            // The smallest frame is 9 bytes: the header and pcks with an empty payload.
            if (buffer.length < 9) {
                break;
            }
            int high = buffer[5] & 0xFF;
            int low = buffer[6] & 0xFF;
            int check = buffer[7] & 0xFF;
            // A bad header check means a false sync: one byte is dropped and the search goes on.
            if (((high + low) & 0xFF) != check) {
                buffer = Arrays.copyOfRange(buffer, 1, buffer.length);
                continue;
            }
            int dataLength = (high << 8) | low;
            int frameLength = 9 + dataLength;
            if (buffer.length < frameLength) {
                break;
            }
            int sumAt = 8 + dataLength;
            int expected = 0;
            for (int i = 4; i < sumAt; i++) {
                expected += buffer[i] & 0xFF;
            }
            frames.add(new Frame(buffer[4] & 0xFF, Arrays.copyOfRange(buffer, 8, sumAt),
                    (buffer[sumAt] & 0xFF) == (expected & 0xFF)));
            buffer = Arrays.copyOfRange(buffer, frameLength, buffer.length);
        }
        return frames;
    }

    private int indexOfSync() {
        for (int i = 0; i + 3 < buffer.length; i++) {
            if (buffer[i] == (byte) 0xFE && buffer[i + 1] == (byte) 0xFE && buffer[i + 2] == (byte) 0xFE
                    && buffer[i + 3] == (byte) 0xFE) {
                return i;
            }
        }
        return -1;
    }
}
