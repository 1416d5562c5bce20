/*
 * Moves the MapLibre camera for one position update and redraws the route line or restyles the map
 * only when their inputs change. It reads the map and style from the owning VectorMapGrabber and
 * keeps comparison keys there (renderer, lastFlag, features), so repeated calls with the same
 * layer flags, night result or route skip that work. It then derives camera padding from the
 * settings' margin rectangle, moves the camera, counts the move in pendingChecks and records the
 * screen anchor of the target. If the map or style is not set yet, it does nothing.
 */
package app.map.grab;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.android.style.sources.Source;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.LineString;
import org.maplibre.geojson.Point;

import app.download.CrashReporter;
import app.geocoding.LatLng2;
import app.sidesheet.MapUtils;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;

public final class CameraMoveTask implements Runnable {
    /**
     * A time on the elapsedRealtime clock; run subtracts it from the current time and logs a
     * warning when more than 150 ms have passed.
     */
    public final long startTime;
    public final VectorMapGrabber owner;
    public final List key;
    public final MapSettings config;
    public final List route;
    public final boolean follow;
    public final LatLng2 pos;
    public final float zoomDelta;
    public final float bearing;

    public CameraMoveTask(long startTime, VectorMapGrabber owner, List key, MapSettings config, List route, boolean follow, LatLng2 pos, float zoomDelta, float bearing) {
        this.startTime = startTime;
        this.owner = owner;
        this.key = key;
        this.config = config;
        this.route = route;
        this.follow = follow;
        this.pos = pos;
        this.zoomDelta = zoomDelta;
        this.bearing = bearing;
    }

    @Override
    public final void run() {
        long startTime = this.startTime;
        VectorMapGrabber vectorMapGrabber = this.owner;
        List key = this.key;
        MapSettings mapSettings = this.config;
        List route = this.route;
        boolean follow = this.follow;
        LatLng2 pos = this.pos;
        float zoomDelta = this.zoomDelta;
        float bearing = this.bearing;
        long delay = SystemClock.elapsedRealtime() - startTime;
        if (delay > 150) {
            String str = "hilo principal ocupado " + delay + " ms antes de mover el mapa";
            CrashReporter.logLine('W', "Tiron", str);
            Log.w("Tiron", str, null);
        }
        MapLibreMap map = vectorMapGrabber.mapLibreMap;
        // Without a map or loaded style nothing is recorded, not even lastFeatures, so the next
        // task repeats every step.
        if (map == null)
            return;
        Style style = vectorMapGrabber.mapStyle;
        if (style == null)
            return;
        vectorMapGrabber.lastFeatures = key;
        Pair layers = new Pair(mapSettings.buildings3d, mapSettings.pois);
        // Layer visibility is reapplied only when the (buildings3d, pois) pair differs from the
        // pair last applied.
        if (!Objects.equals(vectorMapGrabber.renderer, layers)) {
            vectorMapGrabber.renderer = layers;
            float[] zoomScales = MapSettings.zoomScales;
            MapUtils.applyLayerVisibility(style, mapSettings);
        }
        boolean night = MapSettings.isNightMode(mapSettings);
        // The theme is reapplied only when the night result changes, so in automatic mode it flips
        // on the first camera move after the hour crosses 18:00 or 6:00.
        if (!Objects.equals(vectorMapGrabber.lastFlag, night)) {
            vectorMapGrabber.lastFlag = night;
            MapThemes.applyTheme(style, night);
        }
        // Resumen de la ruta: tamaño, un extremo y el otro redondeado, para no redibujarla sin cambios
        List summary;
        if (route != null) {
            Integer size = route.size();
            Object lastItem = CollectionsKt.lastOrNull(route);
            LatLng2 firstPoint = (LatLng2) CollectionsKt.firstOrNull(route);
            Pair rounded;
            if (firstPoint != null) {
                // Scaling by 50000 and rounding keeps steps of 1/50000 degree, about 2.2 m of
                // latitude: 40.416775 gives 2020838.75, rounded to 2020839, so smaller shifts of
                // this point do not redraw the line.
                Long roundedLat = Math.round(firstPoint.lat * 50000.0);
                Long roundedLon = Math.round(firstPoint.lon * 50000.0);
                rounded = new Pair(roundedLat, roundedLon);
            } else {
                rounded = null;
            }
            summary = CollectionsKt.listOf(size, lastItem, rounded);
        } else {
            summary = null;
        }
        if (!Objects.equals(summary, vectorMapGrabber.features)) {
            // The summary is stored before the source lookup, so if the route source is absent,
            // the same route is not tried again until its summary changes.
            vectorMapGrabber.features = summary;
            // Solo se dibujan los primeros 2 km de la ruta
            if (route != null) {
                int size = route.size();
                double distance = 0.0;
                for (int i = 1; i < size; i++) {
                    LatLng2 prev = (LatLng2) route.get(i - 1);
                    LatLng2 next = (LatLng2) route.get(i);
                    double nextLat = next.lat;
                    double prevLat = prev.lat;
                    double dLon = (next.lon - prev.lon) * 111320.0;
                    // Flat-earth segment length: 111320 m per degree, with the longitude
                    // difference scaled by the cosine of the earlier point's latitude, added to
                    // the running total.
                    distance = Math.hypot(Math.cos(Math.toRadians(prevLat)) * dLon, (nextLat - prevLat) * 111320.0) + distance;
                    if (distance > 2000.0) {
                        // The point that crosses 2000 m is kept: with points 1 km apart the total
                        // first exceeds 2000 at i = 3, giving subList(0, 4), four points and 3 km
                        // of line.
                        route = route.subList(0, i + 1);
                        break;
                    }
                }
            } else {
                route = null;
            }
            Source source = style.getSource("route-src");
            GeoJsonSource geoJsonSource;
            if (source instanceof GeoJsonSource) {
                geoJsonSource = (GeoJsonSource) source;
            } else {
                geoJsonSource = null;
            }
            if (geoJsonSource != null) {
                Feature feature;
                // Fewer than two points produce an empty LineString, which clears any line drawn
                // before.
                if (route != null && route.size() >= 2) {
                    ArrayList<Point> points = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(route, 10));
                    for (LatLng2 point : (List<LatLng2>) route) {
                        points.add(Point.fromLngLat(point.lon, point.lat));
                    }
                    feature = Feature.fromGeometry(LineString.fromLngLats(points));
                } else {
                    feature = Feature.fromGeometry(LineString.fromLngLats(CollectionsKt.emptyList()));
                }
                geoJsonSource.setGeoJson(feature);
            }
        }
        RectF marginRect = mapSettings.marginRect(vectorMapGrabber.width, vectorMapGrabber.height);
        double width = marginRect.width();
        double height = marginRect.height();
        double top = marginRect.top;
        boolean arrowCenter = mapSettings.arrowCenter;
        // Top padding moves the target down: for a 1000 px tall margin area at top 0 with no
        // bottom padding, follow gives 500 and puts the target at y 750, while arrowCenter keeps
        // it at the area's center.
        double paddingTop = height * (arrowCenter ? 0.0d : follow ? 0.5d : 0.3d) + top;
        double shift;
        if (follow && !arrowCenter) {
            shift = width * 0.2d;
        } else {
            shift = 0.0d;
        }
        double left = marginRect.left;
        boolean bannerRight = mapSettings.bannerRight;
        // The 20% sideways shift goes into left padding, or into right padding when bannerRight is
        // set; at width 1000 with no margins, the target x becomes 600 or 400.
        double paddingLeft = left + (bannerRight ? 0.0d : shift);
        double paddingRight = vectorMapGrabber.width - marginRect.right + (!bannerRight ? 0.0d : shift);
        double paddingBottom = vectorMapGrabber.height - marginRect.bottom;
        // Counts camera moves since the last frame; FrameListener logs this count on a long gap
        // and resets it to 0.
        vectorMapGrabber.pendingChecks++;
        // Zoom is the configured zoom when following and 0.6 less otherwise, plus zoomDelta; the
        // defaults give 16.6 and 16.0.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                .target(new LatLng(pos.lat, pos.lon)).zoom((follow ? mapSettings.zoom : mapSettings.zoom - 0.6d) + zoomDelta).bearing(bearing).tilt(mapSettings.tilt)
                .padding(paddingLeft, paddingTop, paddingRight, paddingBottom).build()));
        double half = 2;
        // The anchor is the center of the area left after padding, which is where the camera
        // target is drawn, for example (600, 750) with the figures above.
        vectorMapGrabber.anchor = new PointF((float) ((vectorMapGrabber.width - paddingLeft - paddingRight) / half + paddingLeft), (float) ((vectorMapGrabber.height - paddingTop - paddingBottom) / half + paddingTop));
    }
}
