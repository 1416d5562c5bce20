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
import app.util.StringUtils;
import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Mode 0 starts navigation to the place. Other modes compute a preview route and store it in
 * shared state.
 */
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
        BikeConnection bikeConnection = BikeConnection.instance;
        Place place = this.request;
        LatLng2 latLng2 = BikeConnection.lastPos;
        // Without a position nothing is computed and the status asks the user to wait.
        if (latLng2 == null) {
          BikeConnection.setStatus("Sin GPS: espera a tener ubicación");
        } else {
          try {
            Float f = null;
            GpsFix gpsFix = BikeConnection.lastGpsFix;
            // A heading is passed only above speed 3.0. The filtered heading wins; the GPS bearing
            // is used when there is no tracker or it has no heading.
            if (gpsFix != null && gpsFix.speed > 3.0f) {
              OrientationTracker orientationTracker = BikeConnection.headingFilter;
              f = orientationTracker != null ? orientationTracker.heading :
                  gpsFix.bearing;
              if (f == null) {
                f = gpsFix.bearing;
              }
            }
            RouteData b = RouteCalculator.calculate(latLng2, place.position, f);
            // Trip figures reset only when no route was active, so a reroute keeps the running
            // trip.
            if (BikeConnection.navigator == null) {
              BikeConnection.tripStart = System.currentTimeMillis();
              BikeConnection.tripDistance = 0.0d;
              BikeConnection.maxSpeed = 0.0f;
              BikeConnection.lastFix = null;
              BikeConnection.arrivalText = null;
            }
            BikeConnection.navigator = new ActiveRoute(b, place.position);
            bikeConnection.onRouteChanged();
            BikeConnection.lastAlertTime = System.currentTimeMillis();
            BikeConnection.offRouteSince = 0L;
            BikeConnection.setStatus(null);
            DashRideUtils.startThread$default(false, null, ConnectorDialogs.onRouteReady, 31);
          } catch (Exception e) {
            String c = StringUtils.prefixMessage(" — ", e);
            CrashReporter.logLine('W', "Bike", "route".concat(c != null ? c : ""));
            Log.w("Bike", "route", e);
            // Unknown-host, timeout and refused-connection errors are logged but not reported.
            if (!(e instanceof UnknownHostException) && !(e instanceof SocketTimeoutException) && !(e instanceof ConnectException)) {
              String m =
                  "No se pudo calcular la ruta: ".concat(e.getClass().getSimpleName());
              String stackTraceString = Log.getStackTraceString(e);
              Intrinsics.checkNotNullExpressionValue(stackTraceString, "getStackTraceString(...)");
              CrashReporter.report("Navegación", m, R1.i.V0(1500, stackTraceString));
            }
            BikeConnection.lastAlertTime = System.currentTimeMillis();
            // The second argument tells the message whether a previous route is still active.
            BikeConnection.setStatus(BikeConnection.networkErrorMessage(e, BikeConnection.navigator != null));
          }
        }
        return Unit.INSTANCE;
      default:
        LatLng2 latLng22 = BikeConnection.lastPos;
        if (latLng22 == null) {
          while (true) {
            Object c2 = BikeConnection.state.c();
            if (BikeConnection.state.b(c2,
                BikeState.copy((BikeState) c2, null, false, false, false, null, null, "Esperando tu ubicación GPS…", null, false, null, 0.0f, null, null, null,
                    false, null, null, false, null, 507839))) {
              break;
            }
          }
        } else {
          Object p;
          try {
            p = RouteCalculator.calculate(latLng22, this.request.position, null);
          } catch (Throwable th) {
            p = MapUtils.wrapException(th);
          }
          Place place2 = this.request;
          if (!(p instanceof Result.Failure)) {
            RouteData routeData = (RouteData) p;
            while (true) {
              Object c3 = BikeConnection.state.c();
              BikeState bikeState = (BikeState) c3;
              // The route is stored only if the preview place is still the one requested. If the
              // user picked another place meanwhile, the state is written back unchanged.
              if (Intrinsics.areEqual(bikeState.previewPlace, place2)) {
                bikeState =
                    BikeState.copy(bikeState, null, false, false, false, null, null, null, null, false, null, 0.0f, null, routeData, null,
                        false, null, null, false, null, 503807);
              }
              if (BikeConnection.state.b(c3, bikeState)) {
                break;
              }
            }
          }
          // On failure the error text replaces the state message.
          Throwable exceptionOrNull = v1.e_2.a(p);
          if (exceptionOrNull != null) {
            while (true) {
              Object c4 = BikeConnection.state.c();
              BikeState bikeState2 = (BikeState) c4;
              if (BikeConnection.state.b(c4, BikeState.copy(bikeState2, null, false, false, false, null, null,
                  BikeConnection.networkErrorMessage(exceptionOrNull, false), null, false, null, 0.0f, null, null, null, false, null, null, false, null,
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
