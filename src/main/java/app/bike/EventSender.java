/*
 * Sends one event for an AndroidAutoSession. It concatenates encodeVarint(8), the varint of the
 * timestamp and the event wrapped by lengthDelimited(3, …), then passes the bytes to sendMessage
 * with 3 and 32769. Any throwable during encoding or sending is caught and dropped, so the run
 * ends silently.
 */
package app.bike;

import app.sidesheet.MapUtils;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ResultKt;

public final class EventSender implements Runnable {
    public final AndroidAutoSession session;
    public final long timestamp;
    public final byte[] event;

    public EventSender(AndroidAutoSession session, long timestamp, byte[] event) {
        this.session = session;
        this.timestamp = timestamp;
        this.event = event;
    }

    @Override
    public final void run() {
        long timestamp = this.timestamp;
        AndroidAutoSession androidAutoSession = this.session;
        Intrinsics.checkNotNullParameter(androidAutoSession, "this$0");
        byte[] ev = this.event;
        Intrinsics.checkNotNullParameter(ev, "$ev");
        try {
            byte[] payload = ArraysKt.plus(ArraysKt.plus(AndroidAutoSession.encodeVarint(8L), AndroidAutoSession.encodeVarint(timestamp)), AndroidAutoSession.lengthDelimited(3, ev));
            androidAutoSession.sendMessage(3, 32769, payload);
        } catch (Throwable e) {
            ResultKt.createFailure(e);
        }
    }
}
