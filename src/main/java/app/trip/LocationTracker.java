/*
 * Filters GPS fixes and folds them into TripRecorder's shared static trip state, holding the
 * TripRecorder.INSTANCE monitor that its synchronized methods also use. Each fix first refreshes
 * the fallback position. Only during a session is it checked for accuracy and jumps, then adds
 * distance, moving time, peak speed and a route point, with a save attempt every two minutes.
 */
package app.trip;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;

/** Suma las posiciones del GPS al recorrido en curso de TripRecorder. */
public final class LocationTracker implements LocationListener {
  @Override public final void onLocationChanged(Location l) {
    Intrinsics.checkNotNullParameter(l, "l");
    synchronized (TripRecorder.INSTANCE) {
      // A looser 100 m limit that applies even outside a session, so onSample still has a position
      // to fall back on.
      if (!l.hasAccuracy() || l.getAccuracy() < 100f) TripRecorder.lastAccurateLocation = l;
      if (TripRecorder.tripStartTime == 0) return; // fuera de sesión no se graba nada.
      if (l.hasAccuracy() && l.getAccuracy() > 30f) return;

      long now = System.currentTimeMillis();
      Location last = TripRecorder.lastLocation;
      float kmh = l.hasSpeed() ? l.getSpeed() * 3.6f : 0f;

      if (last != null) {
        float meters = last.distanceTo(l);
        long dtMs = now - TripRecorder.lastPointTime;
        // Dropped without updating lastLocation or lastPointTime: 100 m in 1 s implies 360 km/h.
        if (dtMs > 0 && meters / (dtMs / 1000f) * 3.6f > 250f) return; // salto.
        if (kmh > 5f && dtMs < 15_000) TripRecorder.movingTimeMs += dtMs;
        // lastLocation is not moved here, so small drifts keep being measured from the same anchor
        // until they add up to 8 m.
        if (meters < 8f) { // gps quieto: solo movimiento, sin ruta ni distancia.
          TripRecorder.lastPointTime = now;
          return;
        }
        TripRecorder.distanceKm += meters / 1000.0;
      }
      if (kmh > TripRecorder.maxSpeed && kmh < 250f) { // pico validado.
        TripRecorder.maxSpeed = kmh;
        TripRecorder.maxSpeedLat = l.getLatitude();
        TripRecorder.maxSpeedLon = l.getLongitude();
      }
      TripRecorder.points.add(new GpsPoint(l.getLatitude(), l.getLongitude(), kmh, now));
      TripRecorder.lastLocation = l;
      TripRecorder.lastPointTime = now;
      if (now - TripRecorder.lastSaveTime > 120_000) {
        TripRecorder.lastSaveTime = now;
        TripRecorder.saveTrip(now);
      }
    }
  }
  @Override public final void onStatusChanged(String provider, int status, Bundle extras) {}
  @Override public final void onProviderEnabled(String p) { Intrinsics.checkNotNullParameter(p, "p"); }
  @Override public final void onProviderDisabled(String p) { Intrinsics.checkNotNullParameter(p, "p"); }
}
