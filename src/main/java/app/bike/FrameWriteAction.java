package app.bike;

import I1.q_2;
import J1.l_2;

/**
 * Three-argument callback that passes a byte array and two ints to the current connection's
 * sendFrame. Both mode values take the same path.
 */
public final class FrameWriteAction extends l_2 implements q_2 {
    public static final FrameWriteAction SEND_FRAME = new FrameWriteAction(3, 0);
    public static final FrameWriteAction SEND_FRAME_ALT = new FrameWriteAction(3, 1);
    public final int mode;

    public FrameWriteAction(int arity, int mode) {
        super(arity);
        this.mode = mode;
    }

    @Override
    public final Object j(Object obj, Integer first, Integer second) {
        switch (this.mode) {
            case 0:
                byte[] data = (byte[]) obj;
                int firstValue = first.intValue();
                int secondValue = second.intValue();
                BikeConnection2 connection = BikeController.connection;
                // With no connection the frame is dropped and the call still returns normally.
                if (connection != null) {
                    connection.sendFrame(firstValue, secondValue, data);
                    break;
                }
                break;
            default:
                byte[] data2 = (byte[]) obj;
                int firstValue2 = first.intValue();
                int secondValue2 = second.intValue();
                BikeConnection2 connection2 = BikeController.connection;
                if (connection2 != null) {
                    connection2.sendFrame(firstValue2, secondValue2, data2);
                    break;
                }
                break;
        }
        return v1.i.a;
    }
}
