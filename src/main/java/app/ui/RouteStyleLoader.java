/*
 * Adds the ride's route and point markers to the map style once it loads. With at least two
 * points, each consecutive pair becomes a line feature carrying the average speed of its two
 * points as v. These features go into the source "ruta", drawn by a wide border layer and a
 * speed-coloured line on top. A second source, "marcas", holds the start and end points, plus the
 * maximum-speed point when the ride has both of its coordinates. activity.ride must be set before
 * the style loads, or an exception is thrown.
 */
package app.ui;

import android.graphics.Color;

import com.fenvanor.dashride.ui.RideDetailActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.trip.GpsPoint;
import app.trip.Ride;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import org.maplibre.android.maps.Style;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.CircleLayer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.LineString;
import org.maplibre.geojson.Point;

/** Carga la ruta pintada por velocidad y las marcas de inicio, fin y máxima. */
public final class RouteStyleLoader implements Style.OnStyleLoaded {

    public final RideDetailActivity activity;
    public final List points;

    public RouteStyleLoader(RideDetailActivity activity, List points) {
        this.activity = activity;
        this.points = points;
    }

    @Override
    public final void onStyleLoaded(Style s) {
        int i = RideDetailActivity.STABILITY;
        RideDetailActivity activity = this.activity;
        List pts = this.points;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        Intrinsics.checkNotNullParameter(pts, "$pts");
        Intrinsics.checkNotNullParameter(s, "s");
        // With fewer than two points there are no segments and no start and end to mark, so
        // nothing is added to the style.
        if (pts.size() >= 2) {
            // Pair each point with the following one
            Iterator it = pts.iterator();
            // Pairs are built by carrying the previous point forward: n points give n-1 pairs, so
            // 4 points give 3 segments.
            Iterable pairs;
            if (!it.hasNext()) {
                pairs = CollectionsKt.emptyList();
            } else {
                Object first = it.next();
                ArrayList zipped = new ArrayList();
                Object previous = first;
                while (it.hasNext()) {
                    Object current = it.next();
                    zipped.add(new Pair(previous, current));
                    previous = current;
                }
                pairs = zipped;
            }
            ArrayList segments = new ArrayList(CollectionsKt.collectionSizeOrDefault(pairs, 10));
            Iterator pairIterator = pairs.iterator();
            while (pairIterator.hasNext()) {
                Pair pair = (Pair) pairIterator.next();
                GpsPoint start = (GpsPoint) pair.getFirst();
                GpsPoint end = (GpsPoint) pair.getSecond();
                Feature feature = Feature.fromGeometry(LineString.fromLngLats(CollectionsKt.listOf(new Point[]{Point.fromLngLat(start.lon, start.lat), Point.fromLngLat(end.lon, end.lat)})));
                // Both ends contribute equally to v; for example, points at 30 and 50 km/h give v
                // 40.
                feature.addNumberProperty("v", (start.kmh + end.kmh) / 2);
                segments.add(feature);
            }
            s.addSource(new GeoJsonSource("ruta", FeatureCollection.fromFeatures(segments)));
            // The border is added first so it is drawn beneath the line; its width of 8 against
            // the line's 5 leaves 1.5 px of border on each side.
            s.addLayer(new LineLayer("ruta-borde", "ruta").withProperties(PropertyFactory.lineColor("#FFFFFF"), PropertyFactory.lineWidth(Float.valueOf(8.0f)), PropertyFactory.lineCap("round"), PropertyFactory.lineJoin("round")));
            // Colours are interpolated linearly on v between stops at 0, 45 and 80; v 22.5 lies
            // halfway between the first two colours, and values outside that range keep the
            // nearest end colour.
            s.addLayer(new LineLayer("ruta-linea", "ruta").withProperties(PropertyFactory.lineWidth(Float.valueOf(5.0f)), PropertyFactory.lineCap("round"), PropertyFactory.lineJoin("round"), PropertyFactory.lineColor(Expression.interpolate(Expression.linear(), Expression.get("v"), Expression.stop(Integer.valueOf(0), Expression.color(Color.parseColor("#2ECC71"))), Expression.stop(Integer.valueOf(45), Expression.color(Color.parseColor("#F1C40F"))), Expression.stop(Integer.valueOf(80), Expression.color(Color.parseColor("#E74C3C")))))));
            Feature startMarker = Feature.fromGeometry(Point.fromLngLat(((GpsPoint) CollectionsKt.first(pts)).lon, ((GpsPoint) CollectionsKt.first(pts)).lat));
            startMarker.addStringProperty("k", "ini");
            Feature endMarker = Feature.fromGeometry(Point.fromLngLat(((GpsPoint) CollectionsKt.last(pts)).lon, ((GpsPoint) CollectionsKt.last(pts)).lat));
            endMarker.addStringProperty("k", "fin");
            ArrayList markers = CollectionsKt.arrayListOf(new Feature[]{startMarker, endMarker});
            // The ride is a lateinit property; reading it before it is set throws
            // UninitializedPropertyAccessException, and the throw null line is never reached.
            Ride ride = activity.ride;
            if (ride == null) {
                Intrinsics.throwUninitializedPropertyAccessException("ride");
                throw null;
            }
            // The maximum-speed marker needs both coordinates; if either is null, only the start
            // and end markers are drawn.
            if (ride.vmaxLat != null && ride.vmaxLon != null) {
                double maxLon = ride.vmaxLon;
                Ride ride2 = activity.ride;
                if (ride2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ride");
                    throw null;
                }
                Double maxLat = ride2.vmaxLat;
                Intrinsics.checkNotNull(maxLat);
                Feature maxMarker = Feature.fromGeometry(Point.fromLngLat(maxLon, maxLat.doubleValue()));
                maxMarker.addStringProperty("k", "max");
                markers.add(maxMarker);
            }
            s.addSource(new GeoJsonSource("marcas", FeatureCollection.fromFeatures(markers)));
            // match on k gives "ini" and "max" their own colours, while any other value, "fin"
            // included, takes the default colour given first.
            s.addLayer(new CircleLayer("marcas", "marcas").withProperties(PropertyFactory.circleRadius(Float.valueOf(7.0f)), PropertyFactory.circleStrokeWidth(Float.valueOf(2.5f)), PropertyFactory.circleStrokeColor("#FFFFFF"), PropertyFactory.circleColor(Expression.match(Expression.get("k"), Expression.color(Color.parseColor("#2C3E50")), Expression.stop("ini", Expression.color(Color.parseColor("#27AE60"))), Expression.stop("max", Expression.color(Color.parseColor("#C0392B")))))));
        }
    }
}
