/*
 * Runnable whose kind selects one of four jobs: 0 uploads saved crash reports, 1 ends the current
 * trip, 2 starts GPS updates, and any other value stops DashOverlay. Both trip jobs work on
 * TripRecorder's static state. Ending a trip saves and logs it, removes location updates if they
 * are on, and resets every trip field. Starting turns updates on only when permission is granted
 * and they are not already running.
 */
package app.download;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.Arrays;

import app.bike.DashOverlay;
import app.sidesheet.MapUtils;
import app.trip.TripRecorder;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Result;
import kotlin.ResultKt;

public final class TrackingTask implements Runnable {
    public final int kind;

    public TrackingTask(int i) {
        this.kind = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                CrashReporter.uploadPending();
                return;
            case 1:
                // Locking TripRecorder.INSTANCE keeps other code that locks it from seeing a trip
                // that is only partly reset.
                synchronized (TripRecorder.INSTANCE) {
                    // A zero start time means no trip is running, so nothing is saved or reset.
                    if (TripRecorder.tripStartTime != 0L) {
                        long endedAt = TripRecorder.lastPointTime;
                        // The end time is the last point's time, or now when that time is 0 or
                        // less.
                        boolean saved = TripRecorder.saveTrip(endedAt <= 0L ? System.currentTimeMillis() : endedAt);
                        // Saving and logging come before the reset because this summary reads
                        // points and fuelUsed(). %.1f uses the default locale, so the decimal mark
                        // may be a comma.
                        LicenseRemote.logInfo("Recorrido", "termina: " + String.format("%.1f", Arrays.copyOf(new Object[]{Float.valueOf(TripRecorder.fuelUsed())}, 1)) + " km, " + TripRecorder.points.size() + " puntos, " + (saved ? "guardado" : "muy corto, no se guarda"));
                        if (TripRecorder.active) {
                            try {
                                Context context = TripRecorder.app;
                                if (context == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("app");
                                    throw null;
                                }
                                // A failure to remove updates is swallowed, and active is still
                                // cleared.
                                context.getSystemService(LocationManager.class).removeUpdates(TripRecorder.locationListener);
                            } catch (Throwable th) {
                                ResultKt.createFailure(th);
                            }
                            TripRecorder.active = false;
                        }
                        // Every trip field goes back to its empty value so the next trip starts
                        // from zero.
                        TripRecorder.tripStartTime = 0L;
                        TripRecorder.points.clear();
                        TripRecorder.distanceKm = 0.0d;
                        TripRecorder.lastPointTime = 0L;
                        TripRecorder.maxSpeed = 0.0f;
                        TripRecorder.lastLocation = null;
                        TripRecorder.maxSpeedLat = null;
                        TripRecorder.maxSpeedLon = null;
                        TripRecorder.maxRpm = null;
                        TripRecorder.fuelStart = null;
                        TripRecorder.fuelEnd = null;
                        TripRecorder.gasIni = null;
                        TripRecorder.gasFin = null;
                        TripRecorder.movingTimeMs = 0L;
                        TripRecorder.lastSaveTime = 0L;
                    }
                }
                return;
            case 2:
                // Skips when updates are already on, so the listener is not registered a second
                // time.
                if (!TripRecorder.active) {
                    Context context2 = TripRecorder.app;
                    if (context2 == null) {
                        // An uninitialized app throws UninitializedPropertyAccessException.
                        Intrinsics.throwUninitializedPropertyAccessException("app");
                        throw null;
                    }
                    // Without fine location permission nothing happens and active stays false.
                    if (ContextCompat.checkSelfPermission(context2, "android.permission.ACCESS_FINE_LOCATION") == 0) {
                        Object result;
                        try {
                            Context context3 = TripRecorder.app;
                            if (context3 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("app");
                                throw null;
                            }
                            // Uses the GPS provider, with updates at least 2000 ms and 5 m apart,
                            // delivered on the main looper.
                            context3.getSystemService(LocationManager.class).requestLocationUpdates("gps", 2000L, 5.0f, TripRecorder.locationListener, Looper.getMainLooper());
                            // Set only after the request succeeds, so a failed attempt leaves
                            // active false and a later run tries again.
                            TripRecorder.active = true;
                            result = Unit.INSTANCE;
                        } catch (Throwable th2) {
                            result = ResultKt.createFailure(th2);
                        }
                        Throwable error = (result instanceof Result.Failure ? ((Result.Failure) result).exception : null);
                        if (error != null) {
                            // The failure goes both to CrashReporter's buffer at level W and to
                            // the system log with its stack trace.
                            CrashReporter.logLine('W', "Recorrido", "sin GPS — " + error);
                            Log.w("Recorrido", "sin GPS", error);
                        }
                    }
                }
                return;
            default:
                // Any kind other than 0, 1 or 2 ends up here.
                DashOverlay.stop();
                return;
        }
    }
}
