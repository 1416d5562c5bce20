/*
 * Adapts BikeConnection2.sendFrame to a three-argument Kotlin function taking the data bytes and
 * two ints. Both shared instances, SEND_FRAME and SEND_FRAME_ALT, forward to whatever connection
 * BikeConnection currently holds. They do nothing when that connection is null and return Unit
 * either way.
 */
package app.bike;

import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

public final class FrameWriteAction extends Lambda implements Function3 {
    public static final FrameWriteAction SEND_FRAME = new FrameWriteAction(3, 0);
    public static final FrameWriteAction SEND_FRAME_ALT = new FrameWriteAction(3, 1);
    public final int mode;

    public FrameWriteAction(int arity, int mode) {
        super(arity);
        this.mode = mode;
    }

    @Override
    public final Object invoke(Object obj, Object first, Object second) {
        switch (this.mode) {
            case 0:
                byte[] data = (byte[]) obj;
                int firstValue = ((Integer) first).intValue();
                int secondValue = ((Integer) second).intValue();
                BikeConnection2 connection = BikeConnection.connection;
                if (connection != null) {
                    connection.sendFrame(firstValue, secondValue, data);
                    break;
                }
                break;
            default:
                byte[] data2 = (byte[]) obj;
                int firstValue2 = ((Integer) first).intValue();
                int secondValue2 = ((Integer) second).intValue();
                BikeConnection2 connection2 = BikeConnection.connection;
                if (connection2 != null) {
                    connection2.sendFrame(firstValue2, secondValue2, data2);
                    break;
                }
                break;
        }
        return Unit.INSTANCE;
    }
}
