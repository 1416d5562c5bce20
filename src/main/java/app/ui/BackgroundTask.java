package app.ui;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.media.MediaCodec;
import android.os.PowerManager;
import android.util.Log;

import androidx.lifecycle.U_2;
import androidx.lifecycle.d0_2;

import app.bike.BikeConnection;
import app.bike.BikeState;
import app.bike.MapEncoder;
import app.bike.MirrorEncoder;
import app.bike.MirrorRenderer;
import app.bike.ScreenRecoveryTask;
import app.bike.UiThread;
import app.compat.SettingsScreen;
import app.connector.AdbKeyManager;
import app.connector.WirelessAdbHelper;
import app.dashride.util.DashRideUtils;
import app.download.CrashReporter;
import app.download.TrackingTask;
import app.sidesheet.MapUtils;

import collections.ByteUtils;
import core.Results;
import core.UnitValue;
import errors.ErrorText;
import functions.Thunk;
import runtime.Checks;
import runtime.LambdaBase;
import text.StringUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One Thunk class for several unrelated actions: android picks the case, and cloudSyncLauncher is
 * cast to whatever type that case needs.
 * The command-client drop (8) and the two encoder drains (10, 11) stand in app.lambdas.IndexedThunk;
 * the ViewBuilder of MaintActivity (2) and RidesActivity (3) in app.ui.ActivityAction.
 */
public final class BackgroundTask extends LambdaBase implements Thunk {
    public final int android;
    public final Object cloudSyncLauncher;

    public BackgroundTask(int i, Object obj) {
        super(0);
        this.android = i;
        this.cloudSyncLauncher = obj;
    }

    @Override
    public final Object invoke() {
        Object objInvoke;
        switch (this.android) {
            case 0:
                MainScreenController controller = (MainScreenController) this.cloudSyncLauncher;
                try {
                    // A failure in setUp is caught and not rethrown, so the UI action below still
                    // runs.
                    AdbKeyManager.holder.setUp(controller.activity);
                } catch (Throwable th0) {
                    MapUtils.wrapException(th0);
                }
                controller.activity.runOnUiThread(new ControllerAction(controller, 1));
                return UnitValue.INSTANCE;
            case 1:
                MapScreenController mapScreen = (MapScreenController) this.cloudSyncLauncher;
                mapScreen.binding.map.post(new DispatchRunnable(1, mapScreen));
                return UnitValue.INSTANCE;
            case 4:
                ((SettingsScreen) this.cloudSyncLauncher).updateSummary();
                return UnitValue.INSTANCE;
            case 5:
                return (List) this.cloudSyncLauncher;
            case 6:
                return U_2.g((d0_2) this.cloudSyncLauncher);
            case 7:
                Activity activity = (Activity) this.cloudSyncLauncher;
                try {
                    // Shell command with a 6000 ms limit; if it fails, the error text goes into
                    // the report in place of the log.
                    objInvoke = AdbKeyManager.holder.runCommand(activity, "tail -n 60 /data/local/tmp/dashride_proj.log; echo; echo depuracion=$(settings get global adb_wifi_enabled); dumpsys power | grep -m1 mWakefulness", 6000L);
                } catch (Throwable th) {
                    objInvoke = MapUtils.wrapException(th);
                }
                Throwable readError = Results.exceptionOf(objInvoke);
                String serverLog = readError != null ? "(no se pudo leer: " + readError + ")" : (String) objInvoke;
                PowerManager powerManager = (PowerManager) activity.getSystemService(PowerManager.class);
                boolean mirroring = BikeConnection.isMirroring();
                // Stays null when the PowerManager service is unavailable, and then shows as
                // "null" in the report.
                Boolean interactive = powerManager != null ? Boolean.valueOf(powerManager.isInteractive()) : null;
                String strDiag = BikeConnection.getDiagnostics();
                // The server log is clipped to 2500 before it goes into the message.
                String logTail = StringUtils.clip(2500, serverLog);
                WirelessAdbHelper.showMessage(activity, "Detalle listo", "Toca «Enviar detalle por WhatsApp» para mandarlo al soporte.", "Paso: la imagen no se ve en el tablero (sin corte).\nTransmitiendo: " + mirroring + ", pantalla encendida: " + interactive + "\n" + strDiag + "\n\nRegistro del servidor:\n" + logTail, false, 48);
                return UnitValue.INSTANCE;
            case 9:
                MirrorRenderer renderer = (MirrorRenderer) this.cloudSyncLauncher;
                // One-element array so the task posted to the renderer's handler can hand its
                // result back to this thread.
                int[][] iArr = new int[1][];
                CountDownLatch countDownLatch = new CountDownLatch(1);
                renderer.handler.post(new LatchedTask(renderer, iArr, countDownLatch, 21));
                try {
                    // Waits at most 2 seconds. If the latch times out, iArr[0] is still null and
                    // null is returned.
                    countDownLatch.await(2L, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw sneakyThrow(e);
                }
                // The InterruptedException above is rethrown unchecked, because invoke declares no
                // checked exceptions.
                return iArr[0];
            default:
                return ((Iterable) this.cloudSyncLauncher).iterator();
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
