/*
 * A network callback that hands each available network to the function given at construction. It
 * runs BikeTask.SEARCH_BIKE whenever a network is lost or none becomes available.
 */
package app.bike;

import android.net.ConnectivityManager;
import android.net.Network;
import app.lambdas.IndexedCallback;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {

    public final Function1 onNetworkAvailable;

    public final Function0 onNetworkLost;

    public NetworkWatcher(IndexedCallback onNetworkAvailable) {
        this.onNetworkAvailable = onNetworkAvailable;
        // Loss and unavailability share this one action, which is fixed here rather than passed
        // in.
        this.onNetworkLost = BikeTask.SEARCH_BIKE;
    }

    @Override
    public final void onAvailable(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        this.onNetworkAvailable.invoke(network);
    }

    @Override
    public final void onLost(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        this.onNetworkLost.invoke();
    }

    @Override
    public final void onUnavailable() {
        this.onNetworkLost.invoke();
    }
}
