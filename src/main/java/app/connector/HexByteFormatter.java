/*
 * Turns a number into its low byte written as two lowercase hex digits. For example, 10 gives "0a"
 * and -1 gives "ff", because a negative byte is formatted as unsigned.
 */
package app.connector;

import java.util.Arrays;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class HexByteFormatter extends Lambda implements Function1 {
    /**
     * One shared stateless instance with arity 1.
     */
    public static final HexByteFormatter INSTANCE = new HexByteFormatter(1);

    @Override
    public final Object invoke(Object obj) {
        byte level = ((Number) obj).byteValue();
        return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(level)}, 1));
    }

    public HexByteFormatter(int i) {
        super(i);
    }
}
