/*
 * Builds framed byte messages. Every frame starts with the four 0xFE bytes of HEADER, then a
 * command byte, a big-endian two-byte length and one byte holding the sum of those two length
 * bytes. buildFrame wraps any payload and appends a one-byte sum. buildDataFrame puts bulk data
 * behind a 32-byte little-endian info block and pads it to 32-byte blocks. encodeTexts builds a
 * payload of length-prefixed UTF-8 texts.
 */
package protocol;

import kotlin.text.Charsets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class FrameCodec {
    public static final byte[] HEADER = {-2, -2, -2, -2};

    /**
     * Frame is 9 + len bytes, ending with the low byte of the sum of every byte from cmd through
     * the payload's end. Example: cmd 0x10 with payload {1,2} gives length bytes 0,2,2 and sum
     * 0x10+0+2+2+1+2 = 0x17. Only bits 8 to 15 of len are kept, so a payload over 65535 bytes
     * carries a wrapped length.
     */
    public static final byte[] buildFrame(int cmd, byte[] payload) {
        Intrinsics.checkNotNullParameter(payload, "payload");
        int len = payload.length;
        int len0 = len & 0xFF;
        int len1 = (len >> 8) & 0xFF;
        byte[] frame = new byte[9 + len];

        ArraysKt.copyInto(HEADER, frame, 0, 0, HEADER.length);

        int off = 4;

        frame[off++] = (byte)cmd;
        frame[off++] = (byte)len1;
        frame[off++] = (byte)len0;
        frame[off++] = (byte)((len1 + len0) & 0xFF);

        ArraysKt.copyInto(payload, frame, off, 0, payload.length);
        off += len;

        int checksumStart = 4;
        int checksumEnd = off;
        int sum = 0;
        for (int i = checksumStart; i < checksumEnd; i++) {
            sum += frame[i] & 0xFF;
        }

        // sum byte
        frame[off++] = (byte)(sum & 0xFF);

        return frame;
    }

    /**
     * Encode the non-null texts as UTF-8, each cut to at most 255 bytes,
     * as one length byte per text followed by the text bytes.
     */
    public static final byte[] encodeTexts(String t0, String title, String text) {
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(text, "text");

        // t0 may be null and is then dropped, so the result holds two or three length bytes; title
        // and text must be non-null.
        List fields = CollectionsKt.listOfNotNull(new String[]{t0, title, text});

        ArrayList fieldBytesList = new ArrayList(CollectionsKt.collectionSizeOrDefault(fields, 10));
        Iterator it = fields.iterator();

        while (it.hasNext()) {
            Object next = it.next();
            String s = (String) next;

            Intrinsics.checkNotNullParameter(s, "s");

            byte[] bytes = s.getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");

            byte[] field = bytes;
            int len = bytes.length;
            // Example: 300 bytes with a continuation byte at index 255 and a lead byte at index
            // 254 give end 254, keeping bytes 0 to 253.
            if (len > 0xFF) {
                // Cut before a UTF-8 lead byte so no character is split
                int end = 0xFF;
                while (end > 0 && (bytes[end] & 0xC0) == 0x80) {
                    end--;
                }
                byte[] r0 = new byte[end];
                System.arraycopy(bytes, 0, r0, 0, end);
                field = r0;
            }

            fieldBytesList.add(field);
        }

        // Write the length bytes, then the field contents
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        it = fieldBytesList.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            byte[] field = (byte[]) next;
            // write(int) keeps only the low byte, and every field here is at most 255 bytes.
            // Example: null, "Hi", "abc" give 2,3,H,i,a,b,c.
            out.write(field.length);
        }

        it = fieldBytesList.iterator();
        while (it.hasNext()) {
            Object next = it.next();
            byte[] field = (byte[]) next;
            try {
                out.write(field);
            } catch (IOException e) {
                // This write overload declares IOException through OutputStream, so the exception
                // is rethrown unchecked through sneakyThrow.
                throw sneakyThrow(e);
            }
        }

        byte[] buffer = out.toByteArray();
        Intrinsics.checkNotNullExpressionValue(buffer, "toByteArray(...)");

        return buffer;
    }

    /**
     * Mask bits 4, 8, 16 and 32 reset trailer, width, m and hash to 0 or false whatever was
     * passed; other bits are not read. The output is 8 frame bytes, a 32-byte info block, then the
     * data zero-padded to alignedLen.
     */
    public static final byte[] buildDataFrame(byte[] data, int header, int trailer, int width, int m, boolean hash, int mask) {
        int i = 0xFFFF;
        if ((mask & 4) != 0) { trailer = 0; }
        if ((mask & 8) != 0) { width = 0; }
        if ((mask & 16) != 0) { m = 0; }
        if ((mask & 32) != 0) { hash = false; }

        Intrinsics.checkNotNullParameter(data, "data");
        // Example: 40 data bytes give alignedLen 64 and len32 3, the data blocks plus one for the
        // info block; empty data gives 0 and 1, a 40-byte frame.
        int alignedLen = ((data.length + 31) / 32) * 32;
        int len32 = ((alignedLen + 32) / 32);

        byte[] output = new byte[32 + alignedLen + 8];
        ArraysKt.copyInto(HEADER, output, 0, 0, HEADER.length);

        int off = 4;

        output[off++] = (byte)0x1D; // 0x1D = 29

        int hi8 = len32 >> 8;
        int lo8 = len32 & 0xFF;

        output[off++] = (byte)hi8;
        output[off++] = (byte)lo8;
        output[off++] = (byte)(((hi8 + lo8) & 0xFF));

        // computing the checksum
        int checksumAccum = 0;
        // Unlike buildFrame, this sum covers only the data, only its low 16 bits are stored, and
        // no checksum byte is appended at the end.
        for (int i2 = 0; i2 < data.length; i2++) {
            checksumAccum += data[i2] & 0xFF;
        }
        // 32-byte little-endian info block after the 8-byte frame header
        var ongBufferFromArray = ByteBuffer.wrap(output, off, 32).order(ByteOrder.LITTLE_ENDIAN);
        ongBufferFromArray.putInt(data.length);
        ongBufferFromArray.putShort((short) (checksumAccum & i));
        ongBufferFromArray.put((byte) 0);
        ongBufferFromArray.put((byte) trailer);

        if (!hash) {
            ongBufferFromArray.putInt(header);
        }

        // Width and m are written only when width is positive and hash is false; otherwise their
        // bytes stay zero.
        if (width > 0) {
            if (!hash) {
                ongBufferFromArray.putShort((short) (width & 0xFFFF));
                ongBufferFromArray.putShort((short) (m & 0xFFFF));
            }
        }

        off += 32;

        ArraysKt.copyInto(data, output, off, 0, data.length);

        return output;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
