/*
 * Holds a command number, a payload and a flag telling whether a checksum matched, with
 * value-style toString, equals and hashCode.
 */
package protocol;


import java.util.Arrays;
import kotlin.jvm.internal.Intrinsics;

public final class Frame {
    public final int cmd;
    public final byte[] payload;
    public final boolean checksumOk;

    public Frame(int cmd, byte[] payload, boolean checksumOk) {
        this.cmd = cmd;
        this.payload = payload;
        this.checksumOk = checksumOk;
    }

    @Override
    public final String toString() {
        // Arrays.toString prints the payload bytes as signed numbers, so 0xFE appears as -2.
        return "Frame(cmd=" + cmd + ", payload=" + Arrays.toString(payload) + ", checksumOk=" + checksumOk + ")";
    }

    @Override
    public final int hashCode() {
        int hashCode = Integer.hashCode(cmd);
        // The hash reads the payload's contents but equals compares the array reference, so two
        // frames with equal content in distinct arrays hash alike yet are unequal.
        hashCode = (hashCode * 31) + Arrays.hashCode(payload);
        int result = (hashCode * 31) + Boolean.hashCode(checksumOk);
        return result;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Frame)) {
            return false;
        }
        Frame otherFrame = (Frame) other;
        if (cmd != otherFrame.cmd) {
            return false;
        }
        // Payloads are compared by reference, not by content
        return Intrinsics.areEqual(payload, otherFrame.payload) && checksumOk == otherFrame.checksumOk;
    }
}
