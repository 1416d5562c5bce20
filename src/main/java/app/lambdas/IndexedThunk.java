/*
 * Runs one job per instance, picked by android, with cloudSyncLauncher cast to the type that job
 * needs; every branch returns Unit. Job 7 collects a shell log tail and the connection state into
 * a dialog. Job 8 handles a dropped dash link: it stops the connection and, when a title is stored
 * and no start is pending, marks one as pending and starts ScreenRecoveryTask on a new thread.
 * Jobs 10 and 11 run the same drain loop over two encoders, differing only in wait time, sink
 * arguments and the counters job 11 updates.
 */
package app.lambdas;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.media.MediaCodec;
import android.os.PowerManager;
import android.util.Log;

import app.bike.BikeConnection;
import app.bike.BikeState;
import app.bike.MapEncoder;
import app.bike.MirrorEncoder;
import app.bike.ScreenRecoveryTask;
import app.bike.DashOverlay;
import app.connector.AdbKeyManager;
import app.connector.ConnectorDialogs;
import kotlin.concurrent.ThreadsKt;
import app.download.CrashReporter;
import app.download.TrackingTask;
import app.sidesheet.MapUtils;

import kotlin.Result;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import kotlin.ResultKt;
import kotlin.concurrent.ThreadsKt;

/**
 * The bike-engine jobs that R8 had merged into app.ui.BackgroundTask, picked by android: 7 gathers
 * the remote control's support detail, 8 handles the dash command connection dropping, 10 drains the
 * external-mirror encoder, 11 drains the map video encoder.
 */
public final class IndexedThunk extends Lambda implements Function0 {
    /**
     * Job selector; values other than 7, 8, 10 and 11 do nothing.
     */
    public final int android;
    /**
     * The job's subject: an Activity for 7, a BikeConnection for 8, a MirrorEncoder for 10 and a
     * MapEncoder for 11.
     */
    public final Object cloudSyncLauncher;

    public IndexedThunk(int i, Object obj) {
        super(0);
        this.android = i;
        this.cloudSyncLauncher = obj;
    }

    @Override
    public final Object invoke() {
        switch (this.android) {
            case 7: {
                Object objInvoke;
                Activity activity = (Activity) this.cloudSyncLauncher;
                try {
                    // Any throwable from the shell call becomes a Result.Failure, so the dialog
                    // still opens, with an error note in place of the log.
                    objInvoke = AdbKeyManager.holder.runShell(activity, "tail -n 60 /data/local/tmp/dashride_proj.log; echo; echo depuracion=$(settings get global adb_wifi_enabled); dumpsys power | grep -m1 mWakefulness", 6000L);
                } catch (Throwable th) {
                    objInvoke = ResultKt.createFailure(th);
                }
                Throwable readError = objInvoke instanceof Result.Failure ? ((Result.Failure) objInvoke).exception : null;
                // serverLog holds either the command output or a "(no se pudo leer: …)" line that
                // carries the error.
                String serverLog = readError != null ? "(no se pudo leer: " + readError + ")" : (String) objInvoke;
                PowerManager powerManager = (PowerManager) activity.getSystemService(PowerManager.class);
                boolean mirroring = BikeConnection.isMirroring();
                // Without a PowerManager, the dialog shows null for the screen state.
                Boolean interactive = powerManager != null ? Boolean.valueOf(powerManager.isInteractive()) : null;
                String strDiag = BikeConnection.getDiagnostics();
                // Only the last 2500 characters of the output are kept; for example, a
                // 4000-character log loses its first 1500.
                String logTail = StringsKt.takeLast(serverLog, 2500);
                // The message joins the mirroring flag, the screen state, the BikeConnection
                // diagnostics and the log tail, in that order.
                ConnectorDialogs.showMessage(activity, "Detalle listo", "Toca «Enviar detalle por WhatsApp» para mandarlo al soporte.", "Paso: la imagen no se ve en el tablero (sin corte).\nTransmitiendo: " + mirroring + ", pantalla encendida: " + interactive + "\n" + strDiag + "\n\nRegistro del servidor:\n" + logTail, false, 48);
                return Unit.INSTANCE;
            }
            case 8:
                BikeConnection connection = (BikeConnection) this.cloudSyncLauncher;
                // The pending flag is cleared and TrackingTask(3) is posted on the overlay handler
                // first, whether or not a client is still set.
                BikeConnection.pendingRef.setValue(Boolean.FALSE);
                DashOverlay.handler.post(new TrackingTask(3));
                // If client is already null, the job ends after those two steps.
                if (BikeConnection.client != null) {
                    // If the user asked for the stop, or the link drops while not mirroring, the
                    // job only clears the client and stops; no recovery starts.
                    if (BikeConnection.userStopped || !BikeConnection.state.getValue().mirroring) {
                        BikeConnection.client = null;
                        connection.stopConnection();
                    } else {
                        Context context = BikeConnection.appContext;
                        // appContext must be set before this job runs. If it is not, the
                        // uninitialized-property error propagates out of invoke().
                        if (context == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("app");
                            throw null;
                        }
                        PowerManager powerManager2 = (PowerManager) context.getSystemService(PowerManager.class);
                        Context context2 = BikeConnection.appContext;
                        if (context2 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("app");
                            throw null;
                        }
                        KeyguardManager keyguardManager = (KeyguardManager) context2.getSystemService(KeyguardManager.class);
                        // The drop time is formatted as HH:mm:ss with Locale.US, so the digits are
                        // ASCII whatever the device locale; for example, "Se cortó a las
                        // 14:05:09".
                        String str = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
                        Boolean boolValueOf = powerManager2 != null ? Boolean.valueOf(powerManager2.isInteractive()) : null;
                        Boolean boolValueOf2 = keyguardManager != null ? Boolean.valueOf(keyguardManager.isKeyguardLocked()) : null;
                        BikeConnection.pendingText = "Se cortó a las " + str + " (pantalla encendida: " + boolValueOf + ", bloqueado: " + boolValueOf2 + ")";
                        // The client is cleared before stopConnection(), as in the branch above.
                        BikeConnection.client = null;
                        connection.stopConnection();
                        String str2 = BikeConnection.pendingTitle;
                        if (StringsKt.isBlank(str2) || BikeConnection.pendingStart) {
                            BikeConnection.setStatus("Se cortó la pantalla del tablero. Toca el botón morado otra vez.");
                        } else {
                            // pendingStart is set before the thread starts, so a second drop while
                            // it stays true takes the branch above and starts no second
                            // ScreenRecoveryTask. The data-bar loop in IndexedTask also runs only
                            // while this flag is true.
                            BikeConnection.pendingStart = true;
                            BikeConnection.setStatus("Se cortó la pantalla del tablero. Reconectando sola…");
                            // Kotlin's thread() starts the thread at once, not as a daemon, with
                            // no class loader or name and the default priority; the task receives
                            // the stored title.
                            ThreadsKt.thread(true, false, null, null, -1, new ScreenRecoveryTask(str2, 0));
                        }
                    }
                }
                return Unit.INSTANCE;
            case 10:
                MirrorEncoder encoder = (MirrorEncoder) this.cloudSyncLauncher;
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                // The loop exits when running turns false, or when a codec call throws
                // IllegalStateException, as it does once the codec is stopped or released.
                while (encoder.running) {
                    int iDequeueOutputBuffer;
                    ByteBuffer outputBuffer;
                    try {
                        // Each wait lasts at most 50000 µs, which keeps the running check
                        // responsive. A negative index goes straight to the next wait without a
                        // release.
                        iDequeueOutputBuffer = encoder.codec.dequeueOutputBuffer(bufferInfo, 50000L);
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
                            // The stored copy replaces any earlier one. Nothing is sent for this
                            // buffer, but it is still released below.
                            bArr = null;
                        } else if ((i2 & 1) != 0) {
                            byte[] bArr2 = encoder.pendingBuffer;
                            if (bArr2 == null) {
                                bArr2 = new byte[0];
                            }
                            // If no setup data has been stored yet, the key frame is sent by
                            // itself. For example, 25 setup bytes and a 6000-byte key frame give
                            // 6025 bytes.
                            bArr = ArraysKt.plus(bArr2, bArr);
                        }
                        if (bArr != null) {
                            try {
                                // Each frame is sent with the encoder's width and height. A send
                                // exception is logged and the loop keeps draining.
                                encoder.frameSink.invoke(bArr, encoder.width, encoder.height);
                            } catch (Exception e) {
                                String suffix = " — " + e;
                                if (suffix == null) {
                                    suffix = "";
                                }
                                CrashReporter.logLine('W', "ExternalMirror", "envío".concat(suffix));
                                Log.w("ExternalMirror", "envío", e);
                            }
                        }
                    }
                    // Every dequeued buffer is released, empty or not. A failed release is
                    // dropped, so the loop can still check running.
                    try {
                        encoder.codec.releaseOutputBuffer(iDequeueOutputBuffer, false);
                    } catch (Throwable th2) {
                        ResultKt.createFailure(th2);
                    }
                }
                return Unit.INSTANCE;
            case 11:
                MapEncoder mapEncoder = (MapEncoder) this.cloudSyncLauncher;
                MediaCodec.BufferInfo bufferInfo2 = new MediaCodec.BufferInfo();
                while (mapEncoder.running) {
                    int iDequeueOutputBuffer2;
                    ByteBuffer outputBuffer3;
                    try {
                        // The same drain as job 10, but with a 20000 µs (20 ms) wait and a
                        // one-argument sink.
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
                        if ((i3 & 2) != 0) {
                            mapEncoder.pendingBuffer = bArr3;
                            bArr3 = null;
                        } else if ((i3 & 1) != 0) {
                            byte[] bArr4 = mapEncoder.pendingBuffer;
                            if (bArr4 == null) {
                                bArr4 = new byte[0];
                            }
                            bArr3 = ArraysKt.plus(bArr4, bArr3);
                        }
                        if (bArr3 != null) {
                            try {
                                mapEncoder.frameSink.invoke(bArr3);
                                // frameIndex counts sent frames, and lastFrameTime grows by each
                                // frame's byte count. Neither changes when the sink throws.
                                mapEncoder.frameIndex++;
                                mapEncoder.lastFrameTime += (long) bArr3.length;
                            } catch (Exception e2) {
                                String suffix2 = " — " + e2;
                                if (suffix2 == null) {
                                    suffix2 = "";
                                }
                                CrashReporter.logLine('W', "MapVideo", "envío".concat(suffix2));
                                Log.w("MapVideo", "envío", e2);
                            }
                        }
                    }
                    // As in job 10, every dequeued buffer is released and release errors are
                    // ignored.
                    try {
                        mapEncoder.codec.releaseOutputBuffer(iDequeueOutputBuffer2, false);
                    } catch (Throwable th3) {
                        ResultKt.createFailure(th3);
                    }
                }
                return Unit.INSTANCE;
            // Unknown selectors return Unit without touching cloudSyncLauncher.
            default:
                return Unit.INSTANCE;
        }
    }
}
