/*
 * Computes a route from the last known position to a Place, in one of two ways chosen by mode.
 * Mode 0 starts or replaces active navigation: it builds an ActiveRoute, resets trip counters when
 * no route was active, starts location updates and launches a route sync thread, and turns
 * failures into a status message. Any other mode only previews: it stores the RouteData in the
 * shared state if the preview place is unchanged, or writes an error or waiting message there
 * instead.
 */
package app.bike;

import android.util.Log;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import app.dashride.util.DashRideUtils;
import app.download.CrashReporter;
import app.geocoding.ActiveRoute;
import app.geocoding.GpsFix;
import app.geocoding.LatLng2;
import app.geocoding.OrientationTracker;
import app.geocoding.Place;
import app.geocoding.RouteCalculator;
import app.geocoding.RouteData;
import app.sidesheet.MapUtils;
import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.ResultKt;
import kotlin.concurrent.ThreadsKt;
import kotlin.text.StringsKt;

public final class RouteTask extends Lambda implements Function0 {
  public final int mode;

  public final Place request;

  public RouteTask(Place place, int mode) {
    super(0);
    this.mode = mode;
    this.request = place;
  }

  @Override
  public final Object invoke() {
    switch (this.mode) {
      case 0:
        BikeConnection bikeConnection = BikeConnection.INSTANCE;
        Place place = this.request;
        LatLng2 latLng2 = BikeConnection.lastPos;
        // With no position, nothing is computed and only a status message is set.
        if (latLng2 == null) {
          BikeConnection.setStatus("Sin GPS: espera a tener ubicación");
        } else {
          try {
            Float f = null;
            GpsFix gpsFix = BikeConnection.lastGpsFix;
            // A heading is passed only when the fix speed is above 3.0. The tracker's azimuth is
            // preferred, and the GPS bearing is used when there is no tracker or its azimuth is
            // null.
            if (gpsFix != null && gpsFix.speed > 3.0f) {
              OrientationTracker orientationTracker = BikeConnection.headingFilter;
              f = orientationTracker != null ? orientationTracker.getAzimuth() :
                  gpsFix.bearing;
              if (f == null) {
                f = gpsFix.bearing;
              }
            }
            RouteData b = RouteCalculator.calculate(latLng2, place.position, f);
            // Trip counters reset only when no route was active. A new route during navigation
            // keeps the trip's start time, distance and maximum speed.
            if (BikeConnection.navigator == null) {
              BikeConnection.tripStart = System.currentTimeMillis();
              BikeConnection.tripDistance = 0.0d;
              BikeConnection.maxSpeed = 0.0f;
              BikeConnection.lastFix = null;
              BikeConnection.arrivalText = null;
            }
            BikeConnection.navigator = new ActiveRoute(b, place.position);
            bikeConnection.startLocationUpdates();
            BikeConnection.lastRerouteMs = System.currentTimeMillis();
            BikeConnection.offRouteSinceMs = 0L;
            BikeConnection.setStatus(null);
            // Starts a new non-daemon thread that runs BikeTask.ROUTE_SYNC once the new navigator
            // is in place.
            ThreadsKt.thread(true, false, null, null, -1, BikeTask.ROUTE_SYNC);
          } catch (Exception e) {
            String c = " — " + e;
            CrashReporter.logLine('W', "Bike", "route".concat(c != null ? c : ""));
            Log.w("Bike", "route", e);
            // Host-lookup, timeout and connection failures are only logged. Other exceptions are
            // also reported, with at most the first 1500 characters of the stack trace.
            if (!(e instanceof UnknownHostException) && !(e instanceof SocketTimeoutException) && !(e instanceof ConnectException)) {
              String m =
                  "No se pudo calcular la ruta: ".concat(e.getClass().getSimpleName());
              String stackTraceString = Log.getStackTraceString(e);
              Intrinsics.checkNotNullExpressionValue(stackTraceString, "getStackTraceString(...)");
              CrashReporter.report("Navegación", m, StringsKt.take(stackTraceString, 1500));
            }
            // lastRerouteMs is recorded on failure too, just as on success.
            BikeConnection.lastRerouteMs = System.currentTimeMillis();
            // routeErrorMessage picks the text from the exception and from whether a route is
            // already active.
            BikeConnection.setStatus(BikeConnection.routeErrorMessage(e, BikeConnection.navigator != null));
          }
        }
        return Unit.INSTANCE;
      default:
        LatLng2 latLng22 = BikeConnection.lastPos;
        // With no position, the state gets a waiting message and no route is computed.
        if (latLng22 == null) {
          while (true) {
            BikeState c2 = BikeConnection.stateRef.getValue();
            // Each state write here retries compareAndSet until it wins against concurrent
            // writers.
            if (BikeConnection.stateRef.compareAndSet(c2,
                BikeState.copy(c2, null, false, false, false, null, null, "Esperando tu ubicación GPS…", null, false, null, 0.0f, null, null, null,
                    false, null, null, false, null, 507839))) {
              break;
            }
          }
        } else {
          Object p;
          try {
            p = RouteCalculator.calculate(latLng22, this.request.position, null);
          } catch (Throwable th) {
            p = ResultKt.createFailure(th);
          }
          Place place2 = this.request;
          if (!(p instanceof Result.Failure)) {
            RouteData routeData = (RouteData) p;
            while (true) {
              BikeState c3 = BikeConnection.stateRef.getValue();
              BikeState bikeState = c3;
              // The route is stored only if the previewed place still equals the requested one, so
              // a result for a place no longer previewed is discarded. In that case the state is
              // written back unchanged.
              if (Intrinsics.areEqual(bikeState.previewPlace, place2)) {
                bikeState =
                    BikeState.copy(bikeState, null, false, false, false, null, null, null, null, false, null, 0.0f, null, routeData, null,
                        false, null, null, false, null, 503807);
              }
              if (BikeConnection.stateRef.compareAndSet(c3, bikeState)) {
                break;
              }
            }
          }
          // A failed calculation replaces the state message with routeErrorMessage for a
          // non-navigating context.
          Throwable exceptionOrNull = (p instanceof Result.Failure ? ((Result.Failure) p).exception : null);
          if (exceptionOrNull != null) {
            while (true) {
              BikeState c4 = BikeConnection.stateRef.getValue();
              BikeState bikeState2 = c4;
              if (BikeConnection.stateRef.compareAndSet(c4, BikeState.copy(bikeState2, null, false, false, false, null, null,
                  BikeConnection.routeErrorMessage(exceptionOrNull, false), null, false, null, 0.0f, null, null, null, false, null, null, false, null,
                  507839))) {
                break;
              }
            }
          }
        }
        return Unit.INSTANCE;
    }
  }
}
