/*
 * Handles resolved network services in two modes chosen by kind. Kind 0 targets a blocking queue
 * and offers each resolved port to it, so a waiting thread can take the port. Any other kind
 * targets a Context: it records the port as the pairing port, logs it and posts a notification
 * asking for the six-digit code. Resolve failures are ignored in kind 0 and logged as warnings
 * otherwise.
 */
package app.connector;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;

import app.dashride.util.DashRideUtils;
import app.download.CrashReporter;
import app.download.LicenseRemote;
import kotlin.jvm.internal.Intrinsics;

public final class PairingResolveListener implements NsdManager.ResolveListener {
    public final /* synthetic */ int kind;
    /**
     * Must be a LinkedBlockingQueue for kind 0 and a Context otherwise, or the cast in
     * onServiceResolved throws ClassCastException.
     */
    public final /* synthetic */ Object target;

    public PairingResolveListener(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void onResolveFailed(NsdServiceInfo nsdServiceInfo, int i) {
        switch (this.kind) {
        case 0:
            Intrinsics.checkNotNullParameter(nsdServiceInfo, "i");
            // A kind-0 failure offers nothing, so a thread waiting on the queue gets no port from
            // this service.
            return;
        default:
            Intrinsics.checkNotNullParameter(nsdServiceInfo, "s");
            // The warning is written both to the crash reporter's log and to Logcat.
            String message = "resolver " + i;
            Intrinsics.checkNotNullParameter(message, "msg");
            CrashReporter.logLine('W', "PairingHelper", message);
            Log.w("PairingHelper", message, null);
            return;
        }
    }

    @Override
    public final void onServiceResolved(NsdServiceInfo nsdServiceInfo) {
        switch (this.kind) {
        case 0:
            Intrinsics.checkNotNullParameter(nsdServiceInfo, "i");
            // The int port is boxed so it can go into the queue.
            Integer integer = nsdServiceInfo.getPort();
            ((LinkedBlockingQueue) this.target).offer(integer);
            return;
        default:
            Intrinsics.checkNotNullParameter(nsdServiceInfo, "s");
            // The port is kept in a static field and replaces any earlier value.
            DashRideUtils.pairingPort = nsdServiceInfo.getPort();
            LicenseRemote.logDebug("PairingHelper", "puerto de vinculación " + nsdServiceInfo.getPort());
            DashRideUtils.showPairNotification((Context) this.target, "Escribe aquí el código de 6 números que muestra Android.");
            return;
        }
    }
}
