/*
 * Receives network service discovery events and passes each found service to a new
 * PairingResolveListener of the matching mode. Kind 0 carries a blocking queue, so resolved ports
 * flow into the queue for a waiting thread. Any other kind carries a Context, so resolving leads
 * to the pairing notification. Only a failed discovery start does more than check its argument:
 * kind 0 writes a timestamped line to the shared session log, and other kinds log a warning.
 */
package app.connector;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;

import app.download.CrashReporter;
import app.download.LicenseRemote;
import kotlin.jvm.internal.Intrinsics;

public final class ServiceDiscoveryListener implements NsdManager.DiscoveryListener {
    public final /* synthetic */ int kind;
    public final NsdManager nsdManager;
    /**
     * A queue for kind 0, a Context otherwise; it is passed unchanged to the resolver.
     */
    public final /* synthetic */ Object target;

    public ServiceDiscoveryListener(NsdManager nsdManager, Object target, int kind) {
        this.kind = kind;
        this.nsdManager = nsdManager;
        this.target = target;
    }

    @Override
    public final void onDiscoveryStarted(String serviceType) {
        switch (this.kind) {
        case 0:
            Intrinsics.checkNotNullParameter(serviceType, "t");
            return;
        default:
            Intrinsics.checkNotNullParameter(serviceType, "t");
            return;
        }
    }

    @Override
    public final void onDiscoveryStopped(String serviceType) {
        switch (this.kind) {
        case 0:
            Intrinsics.checkNotNullParameter(serviceType, "t");
            return;
        default:
            Intrinsics.checkNotNullParameter(serviceType, "t");
            return;
        }
    }

    @Override
    public final void onServiceFound(NsdServiceInfo nsdServiceInfo) {
        switch (this.kind) {
        case 0:
            Intrinsics.checkNotNullParameter(nsdServiceInfo, "i");
            PairingResolveListener listener = new PairingResolveListener(0, (LinkedBlockingQueue) this.target);
            // Each found service is resolved with its own listener, so several found services can
            // each offer a port to the queue.
            this.nsdManager.resolveService(nsdServiceInfo, listener);
            return;
        default:
            Intrinsics.checkNotNullParameter(nsdServiceInfo, "s");
            PairingResolveListener listener2 = new PairingResolveListener(1, (Context) this.target);
            this.nsdManager.resolveService(nsdServiceInfo, listener2);
            return;
        }
    }

    @Override
    public final void onServiceLost(NsdServiceInfo nsdServiceInfo) {
        switch (this.kind) {
        case 0:
            Intrinsics.checkNotNullParameter(nsdServiceInfo, "i");
            return;
        default:
            Intrinsics.checkNotNullParameter(nsdServiceInfo, "s");
            return;
        }
    }

    @Override
    public final void onStartDiscoveryFailed(String serviceType, int errorCode) {
        switch (this.kind) {
        case 0:
            Intrinsics.checkNotNullParameter(serviceType, "t");
            String msg = "anuncio: fallo al buscar (" + errorCode + ")";
            Intrinsics.checkNotNullParameter(msg, "msg");
            // Prefix with seconds elapsed since the session started
            String line = "+" + (SystemClock.elapsedRealtime() - AdbKeyManager.startTime) / 100 / 10.0 + "s " + msg;
            // The integer division by 100 truncates to tenths before dividing by 10.0. For
            // example, 12,345 ms elapsed gives 123, then 12.3, producing "+12.3s ".
            LicenseRemote.logDebug("DashAdb", line);
            // The line also goes into the shared session log, one line per event.
            AdbKeyManager.log.append(line).append('\n');
            return;
        default:
            Intrinsics.checkNotNullParameter(serviceType, "t");
            // The warning is written both to the crash reporter's log and to Logcat.
            String message = "mDNS " + errorCode;
            Intrinsics.checkNotNullParameter(message, "msg");
            CrashReporter.logLine('W', "PairingHelper", message);
            Log.w("PairingHelper", message, null);
            return;
        }
    }

    @Override
    public final void onStopDiscoveryFailed(String serviceType, int errorCode) {
        switch (this.kind) {
        case 0:
            Intrinsics.checkNotNullParameter(serviceType, "t");
            return;
        default:
            Intrinsics.checkNotNullParameter(serviceType, "t");
            return;
        }
    }
}
