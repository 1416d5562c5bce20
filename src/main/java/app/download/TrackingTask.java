package app.download;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import com.fenvanor.dashride.link.ProjectorServer;

import java.util.Arrays;

import app.bike.DashOverlay;
import app.sidesheet.MapUtils;
import app.trip.TripRecorder;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

public final class TrackingTask implements Runnable {
    public final int kind;

    public TrackingTask(int i) {
        this.kind = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                w1.e_2 logSink = CrashReporter.logger;
                CrashReporter.uploadPending();
                return;
            case 1:
                synchronized (TripRecorder.lock) {
                    if (TripRecorder.startedAt != 0L) {
                        long endedAt = TripRecorder.endedAt;
                        boolean saved = TripRecorder.saveTrip(endedAt <= 0L ? System.currentTimeMillis() : endedAt);
                        LicenseRemote.logInfo("Recorrido", "termina: " + String.format("%.1f", Arrays.copyOf(new Object[]{Float.valueOf(TripRecorder.distanceKm())}, 1)) + " km, " + TripRecorder.points.size() + " puntos, " + (saved ? "guardado" : "muy corto, no se guarda"));
                        if (TripRecorder.listening) {
                            try {
                                Context context = TripRecorder.app;
                                if (context == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("app");
                                    throw null;
                                }
                                context.getSystemService(LocationManager.class).removeUpdates(TripRecorder.locationListener);
                            } catch (Throwable th) {
                                MapUtils.wrapException(th);
                            }
                            TripRecorder.listening = false;
                        }
                        TripRecorder.startedAt = 0L;
                        TripRecorder.points.clear();
                        TripRecorder.distance = 0.0d;
                        TripRecorder.lastPointTime = 0L;
                        TripRecorder.lastSpeed = 0.0f;
                        TripRecorder.lastLocation = null;
                        TripRecorder.startLocation = null;
                        TripRecorder.startAddress = null;
                        TripRecorder.endAddress = null;
                        TripRecorder.startBattery = null;
                        TripRecorder.endBattery = null;
                        TripRecorder.bikeName = null;
                        TripRecorder.routeTitle = null;
                        TripRecorder.endedAt = 0L;
                        TripRecorder.pausedAt = 0L;
                    }
                }
                return;
            case 2:
                if (!TripRecorder.listening) {
                    Context context2 = TripRecorder.app;
                    if (context2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("app");
                        throw null;
                    }
                    if (C.i.a(context2, "android.permission.ACCESS_FINE_LOCATION") == 0) {
                        Object result;
                        try {
                            Context context3 = TripRecorder.app;
                            if (context3 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("app");
                                throw null;
                            }
                            context3.getSystemService(LocationManager.class).requestLocationUpdates("gps", 2000L, 5.0f, TripRecorder.locationListener, Looper.getMainLooper());
                            TripRecorder.listening = true;
                            result = Unit.INSTANCE;
                        } catch (Throwable th2) {
                            result = MapUtils.wrapException(th2);
                        }
                        Throwable error = v1.e_2.a(result);
                        if (error != null) {
                            w1.e_2 logSink2 = CrashReporter.logger;
                            String suffix = p2.StringUtils.f(" — ", error);
                            CrashReporter.logLine('W', "Recorrido", "sin GPS".concat(suffix == null ? "" : suffix));
                            Log.w("Recorrido", "sin GPS", error);
                        }
                    }
                }
                return;
            case 3:
                DashOverlay.stop();
                return;
            default:
                ProjectorServer.start();
                return;
        }
    }
}
