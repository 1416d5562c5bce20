/*
 * Runs one wireless debugging pairing attempt with the code the user typed, then reports the
 * outcome and finishes the broadcast's pending result. It pairs with the local host on the given
 * port through the manager from AdbKeyManager.holder. On success it records the paired state in
 * the "conector" preferences and, when hasDebugPermission allows, connects and runs a shell
 * command granting this package WRITE_SECURE_SETTINGS. Whatever the outcome, it stops any running
 * service discovery, clears the stored listener and posts a notification with the result.
 */
package app.connector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.util.Log;

import app.dashride.util.DashRideUtils;
import app.download.CrashReporter;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

public final class PairingTask extends Lambda implements Function0 {
    public final Context context;
    public final int port;
    public final String pairingCode;
    /**
     * The pending result of an asynchronous broadcast must be finished once; invoke does this as
     * its very last step.
     */
    public final BroadcastReceiver.PendingResult result;

    public PairingTask(Context context, int port, String pairingCode, BroadcastReceiver.PendingResult result) {
        super(0);
        this.context = context;
        this.port = port;
        this.pairingCode = pairingCode;
        this.result = result;
    }

    @Override
    public final Object invoke() {
        Object pairResult;
        ConnectorDialogs wirelessAdbHelper = AdbKeyManager.holder;
        Context ctx = this.context;
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        int port = this.port;
        String code = this.pairingCode;
        Intrinsics.checkNotNullParameter(code, "code");
        try {
            // The code is trimmed of surrounding whitespace. Any throw becomes a Result.Failure,
            // so the cleanup below still runs.
            pairResult = wirelessAdbHelper.getManager(ctx).pair("127.0.0.1", port, StringsKt.trim((CharSequence) code).toString());
        } catch (Throwable th) {
            pairResult = ResultKt.createFailure(th);
        }
        Throwable pairError = pairResult instanceof Result.Failure ? ((Result.Failure) pairResult).exception : null;
        if (pairError != null) {
            CrashReporter.logLine('W', "DashAdb", "vincular — " + pairError);
            Log.w("DashAdb", "vincular", pairError);
        }
        // A failed pairing attempt counts as not paired
        boolean ok = (Boolean) (pairResult instanceof Result.Failure ? Boolean.FALSE : pairResult);
        if (ok) {
            // Clears the in-progress pairing flag only on success.
            AdbKeyManager.pairing = false;
            this.context.getSharedPreferences("conector", 0).edit().putBoolean("vinculado", true).apply();
            if (ConnectorDialogs.hasDebugPermission(this.context)) {
                Object grantResult;
                try {
                    wirelessAdbHelper.connect(this.context);
                    grantResult = wirelessAdbHelper.runShell(this.context, "pm grant " + this.context.getPackageName() + " android.permission.WRITE_SECURE_SETTINGS", 8000L);
                } catch (Throwable th2) {
                    grantResult = ResultKt.createFailure(th2);
                }
                Throwable grantError = grantResult instanceof Result.Failure ? ((Result.Failure) grantResult).exception : null;
                // A failed grant is only logged; the pairing still counts as successful and the
                // success message is shown.
                if (grantError != null) {
                    CrashReporter.logLine('W', "DashAdb", "permiso — " + grantError);
                    Log.w("DashAdb", "permiso", grantError);
                }
            }
        }
        Context ctx2 = this.context;
        Intrinsics.checkNotNullParameter(ctx2, "ctx");
        ServiceDiscoveryListener listener = DashRideUtils.store;
        if (listener != null) {
            try {
                // Discovery is stopped regardless of outcome. Errors, such as those for a listener
                // that is no longer registered, are swallowed.
                ctx2.getSystemService(NsdManager.class).stopServiceDiscovery(listener);
            } catch (Throwable th3) {
                ResultKt.createFailure(th3);
            }
        }
        // Cleared even when stopping failed, so a later pairing does not find a stale listener.
        DashRideUtils.store = null;
        if (!ok) {
            // Only a failed pairing is reported through CrashReporter.
            CrashReporter.report("Pantalla apagada", "Falló la vinculación con el código de 6 números", "");
        }
        String msg = ok ? "¡Listo! DashRide quedó vinculado. Vuelve a DashRide para terminar." : "No se pudo vincular. Toca otra vez «Vincular dispositivo con código» en Ajustes y escribe el código nuevo.";
        DashRideUtils.showConnectorNotification(this.context, msg);
        this.result.finish();
        return Unit.INSTANCE;
    }
}
