package app.ui;

import android.view.View;

import com.fenvanor.dashride.ui.RideDetailActivity;

import java.util.List;

import app.trip.GpsPoint;
import kotlin.jvm.internal.Intrinsics;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.maps.OnMapReadyCallback;
import org.maplibre.android.maps.Style;

/** Dibuja la polilínea de velocidad y encuadra la cámara. */
public final class RouteMapReadyCallback implements OnMapReadyCallback {

    public final List points;
    public final MapView mapView;
    public final RideDetailActivity activity;

    public RouteMapReadyCallback(List points, MapView mapView, RideDetailActivity activity) {
        this.points = points;
        this.mapView = mapView;
        this.activity = activity;
    }

    @Override
    public final void onMapReady(MapLibreMap m) {
        int i = RideDetailActivity.STABILITY;
        List pts = this.points;
        View mv = this.mapView;
        RideDetailActivity activity = this.activity;
        Intrinsics.checkNotNullParameter(pts, "$pts");
        Intrinsics.checkNotNullParameter(mv, "$mv");
        Intrinsics.checkNotNullParameter(activity, "this$0");
        Intrinsics.checkNotNullParameter(m, "m");
        // Rotation gestures are turned off, so the user cannot rotate the route view.
        m.getUiSettings().setRotateGesturesEnabled(false);
        m.setStyle(new Style.Builder().fromUri("https://tiles.openfreemap.org/styles/liberty"), new RouteStyleLoader(activity, pts));
        // Bounds need at least two points. With fewer, the camera is left where the style places
        // it.
        if (pts.size() >= 2) {
            LatLngBounds.Builder b = new LatLngBounds.Builder();
            for (GpsPoint point : (List<GpsPoint>) pts) {
                b.include(new LatLng(point.lat, point.lon));
            }
            // Fitting bounds depends on the map view's size, so the camera move is posted to the
            // view's queue instead of running inside this callback. RouteCameraTask performs it
            // with 40 dp padding.
            mv.post(new RouteCameraTask(activity, m, b, 0));
        }
    }
}
