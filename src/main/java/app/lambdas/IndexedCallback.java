/*
 * Runs one of two callbacks picked by reifiedKind, each casting target and its argument to its own
 * types. Kind 5 wraps a byte array in a data frame and writes it to a BikeConnection2. Kind 6
 * records the joined Network and starts a thread that connects the BikeDevice. Other kinds do
 * nothing, and every path returns Unit.
 */
package app.lambdas;

import android.net.Network;

import app.bike.BikeConnection;
import app.bike.BikeConnection2;
import app.dashride.util.DashRideUtils;
import app.pairing.BikeDevice;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import protocol.FrameCodec;
import kotlin.concurrent.ThreadsKt;

/**
 * The bike-engine callbacks that R8 had merged into app.ui.MultiCaseLambda: kind 5 sends one map
 * video packet to a dash connection, kind 6 connects to the bike once its Wi-Fi network is joined.
 */
public final class IndexedCallback extends Lambda implements Function1 {

    /**
     * Decides the type target must have: a BikeConnection2 for kind 5, a BikeDevice for kind 6.
     */
    public final int reifiedKind;
    public final Object target;

    public IndexedCallback(int reifiedKind, Object target) {
        super(1);
        this.reifiedKind = reifiedKind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object arg) {
        switch (reifiedKind) {
            case 5: {
                byte[] data = (byte[]) arg;
                Intrinsics.checkNotNullParameter(data, "data");
                BikeConnection2 connection = (BikeConnection2) target;
                // Throws NullPointerException when target is null, before any frame is built.
                connection.getClass();
                connection.write(FrameCodec.buildDataFrame(data, 0, 2, 0, 0, true, 24));
                return Unit.INSTANCE;
            }
            case 6: {
                Network network = (Network) arg;
                Intrinsics.checkNotNullParameter(network, "net");
                // Kept in a static field, so it outlives this single callback.
                BikeConnection.network = network;
                // IndexedTask kind 3 calls BikeConnection.connect with this device and network on
                // the new thread, off the callback's own thread.
                ThreadsKt.thread(true, false, null, null, -1, new IndexedTask((BikeDevice) target, 3, network));
                return Unit.INSTANCE;
            }
            default:
                return Unit.INSTANCE;
        }
    }
}
