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

import com.fenvanor.dashride.ui.MaintActivity;
import com.fenvanor.dashride.ui.RidesActivity;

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
            case 2:
                return new ViewBuilder((MaintActivity) this.cloudSyncLauncher);
            case 3:
                return new ViewBuilder((RidesActivity) this.cloudSyncLauncher);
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
            case 8:
                BikeConnection connection = (BikeConnection) this.cloudSyncLauncher;
                // Runs when the dashboard connection drops.
                BikeConnection.flagState.setValue(null, Boolean.FALSE);
                UiThread.handler.post(new TrackingTask(3));
                // With no client there is nothing to stop, so only the flag and the posted task
                // above apply.
                if (BikeConnection.client != null) {
                    // A stop by the user, or a drop while not mirroring, ends the session without
                    // trying to recover.
                    if (BikeConnection.userStopped || !((BikeState) BikeConnection.state.current()).mirroring) {
                        BikeConnection.client = null;
                        connection.stopConnection();
                    } else {
                        Context context = BikeConnection.appContext;
                        if (context == null) {
                            Checks.throwUninitialized("app");
                            throw null;
                        }
                        PowerManager powerManager2 = (PowerManager) context.getSystemService(PowerManager.class);
                        Context context2 = BikeConnection.appContext;
                        if (context2 == null) {
                            Checks.throwUninitialized("app");
                            throw null;
                        }
                        KeyguardManager keyguardManager = (KeyguardManager) context2.getSystemService(KeyguardManager.class);
                        // The drop time and the screen and lock state are recorded for the status
                        // text, for example "Se cortó a las 14:05:09 (pantalla encendida: true,
                        // bloqueado: false)".
                        String str = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
                        Boolean boolValueOf = powerManager2 != null ? Boolean.valueOf(powerManager2.isInteractive()) : null;
                        Boolean boolValueOf2 = keyguardManager != null ? Boolean.valueOf(keyguardManager.isKeyguardLocked()) : null;
                        BikeConnection.pendingText = "Se cortó a las " + str + " (pantalla encendida: " + boolValueOf + ", bloqueado: " + boolValueOf2 + ")";
                        BikeConnection.client = null;
                        connection.stopConnection();
                        String str2 = BikeConnection.pendingTitle;
                        // Recovers on its own only when a title is known and no recovery is
                        // pending yet; otherwise the user is asked to reconnect.
                        if (StringUtils.isBlank(str2) || BikeConnection.pendingStart) {
                            BikeConnection.setStatus("Se cortó la pantalla del tablero. Toca el botón morado otra vez.");
                        } else {
                            // Set before the thread starts, so a second drop meanwhile takes the
                            // manual branch and does not start another recovery.
                            BikeConnection.pendingStart = true;
                            BikeConnection.setStatus("Se cortó la pantalla del tablero. Reconectando sola…");
                            DashRideUtils.startThread(false, null, new ScreenRecoveryTask(str2, 0), 31);
                        }
                    }
                }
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
            case 10:
                MirrorEncoder encoder = (MirrorEncoder) this.cloudSyncLauncher;
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                // Drain loop for the encoder output. It ends when running goes false, or when the
                // codec throws IllegalStateException after being stopped or released.
                while (encoder.running) {
                    int iDequeueOutputBuffer;
                    ByteBuffer outputBuffer;
                    try {
                        // MediaCodec takes the timeout in microseconds, so 50000 is 50 ms per
                        // poll.
                        iDequeueOutputBuffer = encoder.codec.dequeueOutputBuffer(bufferInfo, 50000L);
                        // A negative index means no buffer is ready, or the format or buffers
                        // changed. There is nothing to release, so it polls again.
                        if (iDequeueOutputBuffer < 0) {
                            continue;
                        }
                        outputBuffer = encoder.codec.getOutputBuffer(iDequeueOutputBuffer);
                    } catch (IllegalStateException unused) {
                        break;
                    }
                    if (outputBuffer != null && bufferInfo.size > 0) {
                        byte[] bArr = new byte[bufferInfo.size];
                        ((Buffer) outputBuffer).position(bufferInfo.offset);
                        outputBuffer.get(bArr);
                        int i2 = bufferInfo.flags;
                        // codec config data is kept and put in front of the next key frame
                        if ((i2 & 2) != 0) {
                            encoder.pendingBuffer = bArr;
                            bArr = null;
                        } else if ((i2 & 1) != 0) {
                            // A key frame with no config data seen yet is prefixed with an empty
                            // array, so it is sent unchanged.
                            byte[] bArr2 = encoder.pendingBuffer;
                            if (bArr2 == null) {
                                bArr2 = new byte[0];
                            }
                            bArr = ByteUtils.concat(bArr2, bArr);
                        }
                        // Null here means a config buffer: it is held back and never sent on its
                        // own.
                        if (bArr != null) {
                            try {
                                encoder.frameSink.sendFrame(bArr, encoder.width, encoder.height);
                            } catch (Exception e) {
                                // A failed send is only logged, and the loop goes on with the next
                                // buffer.
                                String suffix = ErrorText.suffix(" — ", e);
                                if (suffix == null) {
                                    suffix = "";
                                }
                                CrashReporter.log('W', "ExternalMirror", "envío".concat(suffix));
                                Log.w("ExternalMirror", "envío", e);
                            }
                        }
                    }
                    // Every dequeued buffer is released, even when its send failed, so the codec
                    // does not run out of output buffers.
                    try {
                        encoder.codec.releaseOutputBuffer(iDequeueOutputBuffer, false);
                    } catch (Throwable th2) {
                        MapUtils.wrapException(th2);
                    }
                }
                return UnitValue.INSTANCE;
            case 11:
                MapEncoder mapEncoder = (MapEncoder) this.cloudSyncLauncher;
                MediaCodec.BufferInfo bufferInfo2 = new MediaCodec.BufferInfo();
                while (mapEncoder.running) {
                    int iDequeueOutputBuffer2;
                    ByteBuffer outputBuffer3;
                    try {
                        // Same drain loop as case 10, but it polls every 20 ms and sends packets
                        // without dimensions.
                        iDequeueOutputBuffer2 = mapEncoder.codec.dequeueOutputBuffer(bufferInfo2, 20000L);
                        if (iDequeueOutputBuffer2 < 0) {
                            continue;
                        }
                        outputBuffer3 = mapEncoder.codec.getOutputBuffer(iDequeueOutputBuffer2);
                    } catch (IllegalStateException unused2) {
                        break;
                    }
                    if (outputBuffer3 != null && bufferInfo2.size > 0) {
                        byte[] bArr3 = new byte[bufferInfo2.size];
                        ((Buffer) outputBuffer3).position(bufferInfo2.offset);
                        outputBuffer3.get(bArr3);
                        int i3 = bufferInfo2.flags;
                        // Codec config data is kept and put in front of the next key frame, as in
                        // case 10.
                        if ((i3 & 2) != 0) {
                            mapEncoder.pendingBuffer = bArr3;
                            bArr3 = null;
                        } else if ((i3 & 1) != 0) {
                            byte[] bArr4 = mapEncoder.pendingBuffer;
                            if (bArr4 == null) {
                                bArr4 = new byte[0];
                            }
                            bArr3 = ByteUtils.concat(bArr4, bArr3);
                        }
                        if (bArr3 != null) {
                            try {
                                mapEncoder.frameSink.sendPacket(bArr3);
                                // Counted only after sendPacket returns, so failed sends do not
                                // change frameIndex or lastFrameTime.
                                mapEncoder.frameIndex++;
                                mapEncoder.lastFrameTime += (long) bArr3.length;
                            } catch (Exception e2) {
                                String suffix2 = ErrorText.suffix(" — ", e2);
                                if (suffix2 == null) {
                                    suffix2 = "";
                                }
                                CrashReporter.log('W', "MapVideo", "envío".concat(suffix2));
                                Log.w("MapVideo", "envío", e2);
                            }
                        }
                    }
                    try {
                        mapEncoder.codec.releaseOutputBuffer(iDequeueOutputBuffer2, false);
                    } catch (Throwable th3) {
                        MapUtils.wrapException(th3);
                    }
                }
                return UnitValue.INSTANCE;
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
