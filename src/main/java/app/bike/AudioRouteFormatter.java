/*
 * One Lambda class acts as several unrelated one-argument functions, and the kind field, fixed at
 * construction, picks which one. The eight static instances cover kinds 0 to 7, and any other kind
 * falls to the default branch. Kinds 0, 1, 5, 6 and 7 and the default turn their argument into
 * display text, and kind 2 only checks it. Kinds 3 and 4 react to Android Auto status and closure
 * events: they change shared static fields of BikeConnection and publish a status string into its
 * stateRef flow.
 */
package app.bike;

import android.media.AudioDeviceInfo;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;
import app.download.CrashReporter;
import app.sidesheet.MapUtils;
import kotlin.Pair;
import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.Arrays;
import java.util.Map;
import kotlin.ResultKt;
import kotlin.text.StringsKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlin.concurrent.ThreadsKt;

public final class AudioRouteFormatter extends Lambda implements Function1 {
    /**
     * Selects the branch taken by invoke; being final, it never changes after construction.
     */
    public final int kind;
    public static final AudioRouteFormatter deviceLabel = new AudioRouteFormatter(1, 0);
    public static final AudioRouteFormatter hexByte = new AudioRouteFormatter(1, 1);
    public static final AudioRouteFormatter autoState = new AudioRouteFormatter(1, 2);
    public static final AudioRouteFormatter autoStatus = new AudioRouteFormatter(1, 3);
    public static final AudioRouteFormatter autoClosed = new AudioRouteFormatter(1, 4);
    public static final AudioRouteFormatter hexByteAlt = new AudioRouteFormatter(1, 5);
    public static final AudioRouteFormatter routeText = new AudioRouteFormatter(1, 6);
    public static final AudioRouteFormatter simpleName = new AudioRouteFormatter(1, 7);

    public AudioRouteFormatter(int arity, int kind) {
        super(arity);
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0: {
                AudioDeviceInfo ai = (AudioDeviceInfo) obj;
                // Formats a device as its product name followed by its numeric type, the same text
                // the default branch builds for a routed device.
                return ai.getProductName() + " (tipo " + ai.getType() + ")";
            }
            case 1:
                // Formats the low eight bits as two lowercase hex digits, and a negative byte
                // prints unsigned. So 255 becomes byte -1 and prints "ff", while 10 prints "0a".
                // Kind 5 does exactly the same.
                return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(((Number) obj).byteValue())}, 1));
            case 2:
                // Only rejects a null string; no state is touched.
                Intrinsics.checkNotNullParameter((String) obj, "it");
                return Unit.INSTANCE;
            case 3: {
                String st = (String) obj;
                Intrinsics.checkNotNullParameter(st, "st");
                // Reaching the dashboard state clears the retry count that kind 4 uses. If the
                // paused flag is set, it also clears the flag and resumes music on a new daemon
                // thread named aa-musica.
                if (Intrinsics.areEqual(st, "Android Auto en el tablero")) {
                    BikeConnection.retryCount = 0;
                    if (BikeConnection.paused) {
                        BikeConnection.paused = false;
                        ThreadsKt.thread(true, true, null, "aa-musica", -1, BikeTask.RESUME_MUSIC);
                    }
                }
                MutableStateFlow<BikeState> state = BikeConnection.stateRef;
                BikeState previous;
                // Retries the compare-and-set until the status text is published.
                while (!state.compareAndSet(previous = state.getValue(),
                        BikeState.copy((BikeState) previous, null, false, false, false, null, null, null, null, false, null, 0.0F, null,
                        null, null, false, null, null, false, st, 262143))) {}
                return Unit.INSTANCE;
            }
            case 4: {
                String reason = (String) obj;
                // Handles an Android Auto closure, and reason may be null. With a null reason the
                // closure is still logged, the session ended and retryCount reset, but nothing is
                // reported, retried, paused or shown.
                String message = "Android Auto se cerró: " + reason;
                CrashReporter.logLine('W', "Bike", message);
                Log.w("Bike", message, null);
                if (reason != null) {
                    CrashReporter.report("Android Auto", "Se cerró: " + reason, BikeConnection.getDiagnostics());
                }
                long now = System.currentTimeMillis();
                AndroidAutoSession session = BikeConnection.androidAuto;
                // Music counts as playing when the session's last audio came less than 8000 ms
                // ago. With no session, the last time is taken as 0, so the test fails. Example:
                // last audio at now minus 3000 gives true; minus 9000 gives false.
                boolean musicVivo = now - (session != null ? session.getLastAudioMillis() : 0L) < 8000L;
                BikeConnection.endAndroidAuto();
                // Retries only when all of these hold: there is a reason, it is not the server-off
                // message, fewer than three retries were made, and a connection is still open.
                // Starting from 0, closures one to three retry with counts 1, 2 and 3. The fourth
                // goes to the else branch, which resets the count to 0.
                if (reason != null && !Intrinsics.areEqual(reason, "El servidor de Android Auto está apagado. Abre Android Auto, toca los tres puntos ⋮ y elige «Iniciar servidor unidad principal».") && BikeConnection.retryCount < 3 && BikeConnection.connection != null) {
                    BikeConnection.retryCount++;
                    if (musicVivo) {
                        // Marks music for resumption, which kind 3 carries out once the dashboard
                        // state comes back.
                        BikeConnection.paused = true;
                    }
                    MutableStateFlow<BikeState> state = BikeConnection.stateRef;
                    BikeState previous;
                    while (!state.compareAndSet(previous = state.getValue(),
                            BikeState.copy((BikeState) previous, null, false, false, false, null, null, null, null, false, null, 0.0F,
                            null, null, null, false, null, null, false,
                            "Reconectando Android Auto (" + BikeConnection.retryCount + ")…", 262143))) {}
                    // The reconnection check runs on its own daemon thread named aa-reconectar, so
                    // this callback does not wait for it.
                    ThreadsKt.thread(true, true, null, "aa-reconectar", -1, BikeTask.RECONNECT_CHECK);
                } else {
                    BikeConnection.retryCount = 0;
                    MutableStateFlow<BikeState> state = BikeConnection.stateRef;
                    // If there is no connection but the state's wanted flag is still set, the
                    // session is flagged to reopen later instead of retrying now. The status then
                    // says it comes back when the bike is switched on.
                    if (reason != null && !Intrinsics.areEqual(reason, "El servidor de Android Auto está apagado. Abre Android Auto, toca los tres puntos ⋮ y elige «Iniciar servidor unidad principal».") && BikeConnection.connection == null && state.getValue().wanted) {
                        BikeConnection.reopenAndroidAuto = true;
                        if (musicVivo) {
                            BikeConnection.paused = true;
                        }
                        BikeState previous;
                        while (!state.compareAndSet(previous = state.getValue(),
                                BikeState.copy((BikeState) previous, null, false, false, false, null, null, null, null, false, null,
                                0.0F, null, null, null, false, null, null, false,
                                "Android Auto vuelve al prender la moto", 262143))) {}
                    } else {
                        // A pause is recorded only when there was a reason and music was recent.
                        // The status carries the reason. On Xiaomi devices, matched
                        // case-insensitively, it adds a battery-restriction hint, except for the
                        // server-off message, which already tells the user what to do.
                        if (reason != null && musicVivo) {
                            BikeConnection.paused = true;
                        }
                        if (reason != null) {
                            BikeConnection.setStatus("Android Auto se desconectó: " + reason + ((!Intrinsics.areEqual(reason, "El servidor de Android Auto está apagado. Abre Android Auto, toca los tres puntos ⋮ y elige «Iniciar servidor unidad principal».") && StringsKt.equals(Build.MANUFACTURER, "Xiaomi", true)) ? ". En Xiaomi deja a Android Auto sin restricción de batería y con inicio automático." : ""));
                        }
                    }
                }
                return Unit.INSTANCE;
            }
            case 5:
                return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(((Number) obj).byteValue())}, 1));
            case 6: {
                Pair it = (Pair) obj;
                Intrinsics.checkNotNullParameter(it, "it");
                return it.getFirst() + " " + it.getSecond();
            }
            case 7:
                return ((Class) obj).getSimpleName();
            default: {
                // Any kind outside 0 to 7 formats a stream-type key and its AudioTrack as "label →
                // output". If getRoutedDevice throws, the failure is caught and treated as no
                // device. So key 4 with no device gives "música → sin salida"; key 5 is "voz" and
                // any other key "sistema".
                Map.Entry entry = (Map.Entry) obj;
                Intrinsics.checkNotNullParameter(entry, "<name for destructuring parameter 0>");
                Integer key = (Integer) entry.getKey();
                AudioTrack track = (AudioTrack) entry.getValue();
                Object routed;
                try {
                    routed = track.getRoutedDevice();
                } catch (Throwable e) {
                    routed = ResultKt.createFailure(e);
                }
                AudioDeviceInfo routedDevice = !(routed instanceof Result.Failure) ? (AudioDeviceInfo) routed : null;
                // A null key throws here, before any text is built.
                Intrinsics.checkNotNull(key);
                String tipo = key.intValue() != 4 ? key.intValue() != 5 ? "sistema" : "voz" : "música";
                String output;
                if (routedDevice == null || (output = routedDevice.getProductName() + " (tipo " + routedDevice.getType() + ")") == null) {
                    output = "sin salida";
                }
                return tipo + " → " + output;
            }
        }
    }
}
