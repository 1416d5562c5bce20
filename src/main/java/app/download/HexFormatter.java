/*
 * One-argument function that renders a number as the two hex digits of its low byte. FIRST, SECOND
 * and THIRD are shared instances with kinds 0, 1 and 2.
 */
package app.download;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import java.util.Arrays;

public final class HexFormatter extends Lambda implements Function1 {
    public final int kind;

    public static final HexFormatter FIRST = new HexFormatter(1, 0);

    public static final HexFormatter SECOND = new HexFormatter(1, 1);

    public static final HexFormatter THIRD = new HexFormatter(1, 2);

    public HexFormatter(int i, int i2) {
        // The 1 passed to Lambda is the function's arity.
        super(i);
        this.kind = i2;
    }

    // Every variant formats a byte as two lowercase hex digits.
    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                // byteValue keeps only the low 8 bits, and %x prints a negative byte as unsigned,
                // so 300 gives "2c" and -1 gives "ff".
                return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(((Number) obj).byteValue())}, 1));
            case 1:
                return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(((Number) obj).byteValue())}, 1));
            default:
                return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(((Number) obj).byteValue())}, 1));
        }
    }
}
