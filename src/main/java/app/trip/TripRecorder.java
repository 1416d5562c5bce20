package app.trip;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import app.bike.BikeConnection;
import app.bike.BikeState;
import app.download.LicenseRemote;
import app.download.TrackingTask;
import app.geocoding.LatLng2;

import java.io.File;
import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;

import protocol.VehicleData;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;

/**
 * Estado del recorrido en curso. La sesión empieza con startTrip (tripStartTime) y
 * scheduleStop programa su parada a los 5 min. onSample guarda siempre el último estado
 * del vehículo y, dentro de la sesión, odómetro, barras de gasolina, rpm y velocidad máximas.
 */
public final class TripRecorder {

  // Monitor compartido con LocationTracker.
  public static final TripRecorder INSTANCE = new TripRecorder();

  /**
   * Bound to the main looper, so stopTask and the task posted by startTrip run on the main thread.
   */
  public static final Handler mainHandler = new Handler(Looper.getMainLooper());
  public static final TrackingTask stopTask = new TrackingTask(1);
  public static final LocationTracker locationListener = new LocationTracker();
  public static final ArrayList<GpsPoint> points = new ArrayList<>();

  public static Context app;

  public static boolean active = false;
  public static long tripStartTime = 0L;

  public static double distanceKm = 0.0;
  public static long movingTimeMs = 0L;

  public static float maxSpeed = 0f;

  public static Double maxSpeedLat = null;

  public static Double maxSpeedLon = null;

  // Telemetría observada durante la sesión:

  public static Integer maxRpm = null;

  public static Float fuelStart = null;

  public static Float fuelEnd = null;

  public static Integer gasIni = null;

  public static Integer gasFin = null;

  public static Location lastLocation = null;

  public static Location lastAccurateLocation = null;
  public static long lastPointTime = 0L;

  public static long lastSaveTime = 0L;
  public static long lastSnapshotTime = 0L;

  /** Empieza la sesión si no había una y cancela la parada programada. */
  public final synchronized void startTrip(Context ctx) {
    Intrinsics.checkNotNullParameter(ctx, "ctx");
    app = ctx.getApplicationContext();
    // A pending stop is cancelled first, so a resumed session is not ended by an earlier
    // scheduleStop.
    mainHandler.removeCallbacks(stopTask);
    if (tripStartTime == 0L) {
      // Set only once per session. It also serves as the Ride id and as the zero point for profile
      // seconds.
      tripStartTime = System.currentTimeMillis();
      LicenseRemote.logInfo("Recorrido", "empieza");
    }
    mainHandler.post(new TrackingTask(2));
  }

  /** Programa la parada de la sesión a los 5 min; cada llamada reinicia la cuenta. */
  public final synchronized void scheduleStop() {
    if (tripStartTime == 0L) return; // sin sesión.
    mainHandler.removeCallbacks(stopTask);
    // 5 * 60_000 = 300000 ms. Each call restarts the countdown.
    mainHandler.postDelayed(stopTask, 5 * 60_000L);
  }

  /**
   * Cada ~10 s guarda el último estado del vehículo (los datos que falten se toman del
   * estado guardado). Dentro de la sesión, además registra odómetro inicial/final,
   * barras de gasolina inicial/final, rpm máxima y velocidad máxima.
   */
  public final synchronized void onSample(Context ctx, VehicleData v) {
    Intrinsics.checkNotNullParameter(ctx, "ctx");
    app = ctx.getApplicationContext();
    long now = System.currentTimeMillis();
    // Snapshot writes are throttled to at most one per 10 s, whether or not a session is running.
    if (now - lastSnapshotTime > 10_000L) {
      lastSnapshotTime = now;
      Location loc = lastLocation != null ? lastLocation : lastAccurateLocation;
      // Posición informada por la conexión con la moto, si no hay GPS.
      LatLng2 pos = BikeConnection.state.getValue().position;
      // The previous snapshot fills whatever this sample lacks, so a partial reading does not lose
      // known values.
      FuelSnapshot prev = VehicleStore.loadSnapshot(app);
      Double lat;
      if (loc != null) {
        lat = loc.getLatitude();
      } else if (pos != null) {
        lat = pos.lat;
      } else {
        lat = prev != null ? prev.lat : null;
      }
      Double lon = loc != null ? Double.valueOf(loc.getLongitude())
          : pos != null ? Double.valueOf(pos.lon) : prev != null ? prev.lon : null;
      VehicleStore.saveSnapshot(app, new FuelSnapshot(
          now,
          v.odometerKm != null ? v.odometerKm : (prev != null ? prev.odometer : null),
          v.tripAKm != null ? v.tripAKm : (prev != null ? prev.tankA : null),
          v.tripBKm != null ? v.tripBKm : (prev != null ? prev.tankB : null),
          v.fuelBars != null ? v.fuelBars : (prev != null ? prev.fuel : null),
          v.voltage != null ? v.voltage : (prev != null ? prev.voltage : null),
          lat,
          lon));
    }
    if (tripStartTime == 0L) return;

    Number num = v.odometerKm;
    // Zero or negative odometer readings are ignored. fuelStart and fuelEnd hold the first and
    // latest valid odometer readings of the session.
    Float odoReal = num != null && (float) num.doubleValue() > 0f
        ? Float.valueOf((float) num.doubleValue())
        : null;
    if (odoReal != null) {
      float odo = (float) odoReal.floatValue();
      if (fuelStart == null) fuelStart = odo;
      fuelEnd = odo;
    }
    num = v.fuelBars;
    if (num != null) {
      int barras = (int) num.intValue();
      if (gasIni == null) gasIni = barras;
      gasFin = barras;
    }
    num = v.rpm;
    if (num != null) {
      int rpm = (int) num.intValue();
      int current = maxRpm != null ? maxRpm : 0;
      if (rpm > current) maxRpm = rpm;
    }
    Integer kmh = v.speedKmh;
    if (kmh != null) {
      // Only speeds from 1 to 250 that beat the current maximum are taken. The position comes from
      // lastLocation and is null when there is no GPS fix.
      Float spd = kmh.intValue() >= 1 && kmh.intValue() <= 250 && (float) kmh.intValue() > maxSpeed
          ? Float.valueOf((float) kmh.intValue())
          : null;
      if (spd != null) {
        maxSpeed = (float) spd.floatValue();
        Location loc = lastLocation;
        maxSpeedLat = loc != null ? loc.getLatitude() : null;
        Location loc2 = lastLocation;
        maxSpeedLon = loc2 != null ? loc2.getLongitude() : null;
      }
    }
  }

  // Km del recorrido: avance del odómetro del tablero si supera 0.05; si no, distancia GPS.
  public static float fuelUsed() {
    Float fuelStart = TripRecorder.fuelStart;
    Float fuelEnd = TripRecorder.fuelEnd;
    if (fuelStart != null && fuelEnd != null) {
      // Example: 1200.0 to 1215.4 gives 15.4 km. A change of 0.05 or less falls back to GPS
      // distance.
      if (fuelEnd - fuelStart > 0.05f) return fuelEnd - fuelStart;
    }
    return (float) distanceKm;
  }

  /**
   * Guarda el perfil del recorrido (id.json) y su entrada en el índice. Devuelve `true`
   * si lo guardó, `false` si tiene menos de 1 km o menos de 2 puntos.
   */
  public static boolean saveTrip(long endTime) {
    try {
      float km = fuelUsed();
      // A ride needs at least 1 km and two points, otherwise nothing is written.
      if (km < 1.0f || points.size() < 2) return false; // recorrido muy corto: no guardar
      // Si este recorrido ya se guardó, conserva su nombre y reemplaza su entrada.
      Ride existingRide = null;
      for (Ride ride : VehicleStore.loadTripRecords(app)) {
        if (ride.id == tripStartTime) {
          existingRide = ride;
          break;
        }
      }
      String name;
      // A ride saved again keeps its name, for example on the periodic saves LocationTracker
      // triggers every 2 minutes.
      if (existingRide == null || (name = existingRide.name) == null) name = "";
      // Moving time is divided by 1000 here, so the stored "mov" is in whole seconds.
      Ride r = new Ride(
          tripStartTime, endTime, name,
          km, movingTimeMs / 1000, maxSpeed, maxSpeedLat, maxSpeedLon,
          maxRpm, gasIni, gasFin, fuelStart, fuelEnd);
      Iterable snapshot = CollectionsKt.toList(points);
      // The profile file and the index rewrite both happen under VehicleStore.INSTANCE, the same
      // monitor updateMaintenance uses.
      synchronized (VehicleStore.INSTANCE) {
        // Seconds use integer division: a point 90500 ms after the start is stored as 90.
        JSONArray perfil = new JSONArray();
        for (Object o : snapshot) {
          GpsPoint p = (GpsPoint) o;
          // lat/lon a 6 decimales, kmh entero y segundos desde el inicio.
          perfil.put(new JSONArray()
              .put(Math.round(p.lat * 1e6) / 1e6)
              .put(Math.round(p.lon * 1e6) / 1e6)
              .put(Math.round(p.kmh))
              .put((p.time - r.id) / 1000));
        }
        File recDir = VehicleStore.getRecordsDir(app);
        File file = new File(recDir, r.id + ".json");
        String jsonStr = perfil.toString();
        Intrinsics.checkNotNullExpressionValue(jsonStr, "toString(...)");
        FilesKt.writeText(file, jsonStr, Charsets.UTF_8);
        ArrayList others = new ArrayList<>();
        // The index is reloaded inside the lock. The entry with this id is dropped and the new one
        // is appended, so each session has at most one entry.
        for (Ride x : VehicleStore.loadTripRecords(app)) {
          if (x.id == r.id) continue;
          others.add(x);
        }
        VehicleStore.saveTripRecords(app, (ArrayList<Ride>) CollectionsKt.plus(others, r));
      }
      return true;
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  // Relanza cualquier excepción (también las de JSON) sin declararla.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
