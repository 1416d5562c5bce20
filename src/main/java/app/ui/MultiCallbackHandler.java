/*
 * Serves as a callback for several interfaces. a() ignores the contents of its map and starts
 * location updates plus, on its first run, the dash loop thread. b() forwards a transition event
 * to one listener method chosen by value.
 */
package app.ui;

import java.util.Map;

import app.bike.BikeConnection;
import app.bike.BikeTasks;
import app.dashride.util.DashRideUtils;

public final class MultiCallbackHandler implements c.b_2, h1.z_2, n0.t_2 {
    public final int value;

    public MultiCallbackHandler(int i) {
        this.value = i;
    }

    @Override
    public void a(Object it) {
        Map map = (Map) it;
        J1.k_2.e(map, "it");
        // Location updates are requested on every call, unlike the loop thread.
        BikeConnection.instance.startLocationUpdates();
        // The dash loop thread is started only once.
        if (!BikeConnection.dashLoopStarted) {
            BikeConnection.dashLoopStarted = true;
            DashRideUtils.startThread(false, "dash-loop", BikeTasks.dashLoop, 23);
        }
    }

    @Override
    public void b(n0.s_2 listener, n0.u_2 transition, boolean reverse) {
        // Values 3 to 6 each pick one listener method. Any other value falls to c(), and reverse
        // is never used.
        switch (this.value) {
            case 3:
                listener.a(transition);
                return;
            case 4:
                listener.d(transition);
                return;
            case 5:
                listener.f(transition);
                return;
            case 6:
                listener.b();
                return;
            default:
                listener.c();
                return;
        }
    }
}
