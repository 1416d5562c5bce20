/*
 * Drives a MapLibre navigation screen from bike state snapshots. renderState takes a BikeState and
 * updates the header tint, the navigation and preview panels, the map theme and layers, the
 * GeoJSON sources for the user, route and destination, and the camera. Several fields cache the
 * last value pushed to a view or source, so each update happens only when its input changes.
 * Search text goes through searchPlaces, which shows cached results or launches a delayed
 * coroutine, and showSuggestions fills the shared adapter. selectDestination saves the chosen
 * place to recents, writes it into the shared bike state and starts routing on a worker thread.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.lifecycle.LifecycleOwnerKt;

import app.ui2.FooterBinding;
import app.bike.BikeConnection;
import app.bike.BikeState;
import app.bike.BikeTask;
import app.bike.RouteTask;
import app.bike.status.BikeStatusTracker;
import app.bike.status.Task;
import app.coroutine.Coroutines;
import app.coroutine.SearchJob;
import app.collections.CollectionUtils;
import app.collections.EmptyItems;
import app.collections.IterableUtils;
import app.collections.ListUtils;
import app.color.ColorStates;
import app.device.BikeDevice;
import app.dashride.util.DashRideUtils;
import app.geo.GeoUtils;
import app.geocoding.AddressNormalizer;
import app.geocoding.LatLng2;
import app.geocoding.Maneuver;
import app.geocoding.Maneuver2;
import app.geocoding.NavState;
import app.geocoding.Place;
import app.geocoding.PlaceSearch;
import app.geocoding.RouteData;
import app.geocoding.StringListLruCache;
import app.map.grab.MapSettings;
import app.map.grab.MapThemes;
import app.model.ValuePair;
import app.model.ValueTriple;
import app.state.AtomicState;
import app.text.StringUtils;
import app.util.UiUtils;

import com.fenvanor.dashride.ui.MainActivity;
import com.fenvanor.dashride.ui.ManeuverView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.android.style.sources.Source;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.LineString;
import org.maplibre.geojson.Point;

/** Everything the map/navigation screen shows: MapLibre map, search, route panel, bike header. */
public final class MapScreen {

    public final MainActivity activity;
    public final FooterBinding binding;
    public final BikeStatusTracker bikeStatus;
    public final Task bikeButton;
    public final Task navButton;
    public final Task scanButton;
    /**
     * Holds the at most seven places last passed to showSuggestions, together with the bias
     * position used for them.
     */
    public final RideAdapter suggestionAdapter = new RideAdapter(new MultiCaseLambda(1, this));
    public MapLibreMap map;
    public Style mapStyle;
    /**
     * Starts null, so the first render that has a style always applies a theme, because
     * Objects.equals(null, nightNow) is false.
     */
    public Boolean lastNightMode;
    /**
     * Holds the (buildings3d, pois) pair last applied to the style; it is reset to null after a
     * theme change so that layer visibility is applied again.
     */
    public ValuePair styleKey;
    /**
     * Holds the change key of the last drawn route (point count, first point, rounded last point),
     * not the points themselves; it is null when no route is drawn.
     */
    public List routePoints;
    /**
     * Holds the last location written to the destination source, so the marker is rewritten only
     * when it changes.
     */
    public LatLng2 destination;
    public LatLng2 userLocation;
    /**
     * Holds the last position written to the user source, which is separate from userLocation, the
     * value the arrow reads.
     */
    public LatLng2 shownLocation;
    public float headingOffset;
    /**
     * Holds the preview route last fitted into view, compared by reference, so each new route
     * object is fitted once.
     */
    public RouteData fittedPreview;
    /**
     * Is true at start and whenever navigating flips. While navigating it makes the camera follow
     * the user; a preview fit clears it.
     */
    public boolean needsFit = true;
    /**
     * Holds the uptime of the last follow-camera ease; 0 means none yet, and the first ease then
     * uses 250 ms.
     */
    public long lastCameraTime;
    public ValueTriple lastCameraKey;
    public boolean navigating;
    /**
     * Allows one automatic idle centering on the user; a forced render can center again after
     * that.
     */
    public boolean needsCenter = true;
    /**
     * Is set only while setSearchText changes the input from code.
     */
    public boolean suppressTextWatch;
    /**
     * Holds the pending search, which is cancelled before each new query starts.
     */
    public SearchJob searchJob;
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    public ImageView userArrow;
    /**
     * Holds the tint id last applied to the bike bar and card; it starts at 0, so the first render
     * always applies one.
     */
    public int bikeBarTint;
    /**
     * Only stores the references; the map, style and arrow fields are assigned later, and every
     * method that uses them checks for null first.
     */
    public MapScreen(MainActivity activity, FooterBinding binding, MainActionLambda bikeStatus, ActivityStepAction bikeButton, ActivityStepAction navButton, ActivityStepAction scanButton) {
        this.activity = activity;
        this.binding = binding;
        this.bikeStatus = bikeStatus;
        this.bikeButton = bikeButton;
        this.navButton = navButton;
        this.scanButton = scanButton;
    }
    /**
     * Wraps one feature, or none when given null, in a FeatureCollection JSON string; an empty
     * collection clears whatever the source showed.
     */
    public static String featureCollectionJson(Feature feature) {
        FeatureCollection fc = FeatureCollection.fromFeatures(feature != null ? DashRideUtils.singletonListOf(feature) : EmptyItems.INSTANCE);
        return fc.toJson();
    }

    /**
     * Draws an arrowhead on a 72x72 bitmap with the apex at (36,6), the outer corners at (60,62)
     * and (12,62), and the inner notch at (36,48). The 9 px white stroke is drawn first and the
     * blue fill second, so the fill covers the inner half of the stroke and leaves a white rim of
     * about 4.5 px outside the shape.
     */
    public static Bitmap createMarkerBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(72, 72, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Path teardrop = new Path();
        float s = 72f;
        teardrop.moveTo(s / 2, 6f);
        teardrop.lineTo(s - 12f, s - 10f);
        teardrop.lineTo(s / 2, s - 24f);
        teardrop.lineTo(12f, s - 10f);
        teardrop.close();

        Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
        outline.setColor(Color.WHITE);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(9f);
        outline.setStrokeJoin(Paint.Join.ROUND);
        canvas.drawPath(teardrop, outline);

        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(Color.rgb(0x1A, 0x73, 0xE8));
        canvas.drawPath(teardrop, fill);
        return bitmap;
    }

    /**
     * Clears focus first, then hides the soft keyboard using the search input's window token.
     */
    public void hideKeyboard() {
        binding.searchInput.clearFocus();
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        imm.hideSoftInputFromWindow(binding.searchInput.getWindowToken(), 0);
    }

    /**
     * Puts the place's short name in the search box, saves the place as a recent, starts location
     * updates and the frame loop, publishes the place into the shared bike state, and then starts
     * route computation.
     */
    public void selectDestination(Place place) {
        try {
            hideKeyboard();
            binding.suggestionsList.setVisibility(View.GONE);
            // Goes through setSearchText, so the input change is marked as coming from code.
            setSearchText(StringUtils.substringBefore(place.name, ','));
            // Cleared so that the preview route for the new place is fitted again.
            fittedPreview = null;
            Context ctx = activity;
            // Points picked on the map are not stored as recent places.
            if (!"Punto en el mapa".equals(place.name)) {
                // Rebuilds the recents list: the new place first, then the older recents that lie
                // more than 30 m from it, cut to 8 entries. For example, with recents A at 10 m
                // and B at 2 km, the list becomes [place, B].
                List list = DashRideUtils.singletonListOf(place);
                List recents = DashRideUtils.loadRecentPlaces(ctx);
                List others = new ArrayList();
                for (Object obj : recents) {
                    if (((double) GeoUtils.haversineDistance(((Place) obj).location, place.location)) > 30.0d) {
                        others.add(obj);
                    }
                }
                List plus = CollectionUtils.take(CollectionUtils.plus(list, others), 8);
                JSONArray arr = new JSONArray();
                for (Object item : (Iterable) plus) {
                    Place recent = (Place) item;
                    // Each entry stores the name as n, the latitude as a, the longitude as o and
                    // the kind as c.
                    JSONObject put = new JSONObject().put("n", recent.name);
                    LatLng2 latLng2 = recent.location;
                    arr.put(put.put("a", latLng2.lat).put("o", latLng2.lon).put("c", recent.kind));
                }
                ctx.getSharedPreferences("dashride_recents", 0).edit().putString("places", arr.toString()).apply();
            }
            BikeConnection.instance.startLocationUpdates();
            // A static flag makes sure the frame loop thread starts only once per process, however
            // many destinations are chosen.
            if (!BikeConnection.dashLoopStarted) {
                BikeConnection.dashLoopStarted = true;
                DashRideUtils.startThread(false, "dash-loop", BikeTask.FRAME_LOOP, 23);
            }
            AtomicState state = BikeConnection.mutableState;
            Object current;
            BikeState next;
            // Compare-and-set loop: the copy is rebuilt from the latest value until no other
            // writer has changed the state in between, so concurrent updates to other fields are
            // not lost. The copy helper takes every field not passed explicitly from current.
            do {
                current = state.getValue();
                next = BikeState.copy$default((BikeState) current, null, false, false, false, null, null, null, null, false, null, 0.0F, null,
                        null, place, true, null, null, false, null, 495551);
            } while (!state.compareAndSet(current, next));
            // Routing starts only after the state holds the place.
            DashRideUtils.startThread(false, null, new RouteTask(place, 1), 31);
        } catch (Throwable thrown) {
            // Any failure, including checked JSON errors, is rethrown unchecked.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Positions the arrow at the user's position: while following in navigation it sits centred low on the
     * map, otherwise at the position projected on the map. The rotation is the heading relative to the
     * camera bearing and the X tilt follows the camera pitch.
     */
    public void updateArrowPosition() {
        ImageView arrow = this.userArrow;
        // Returns silently until both the arrow view and the map exist.
        if (arrow == null || map == null) {
            return;
        }
        LatLng2 me = this.userLocation;
        if (me == null) {
            arrow.setVisibility(View.GONE);
            return;
        }
        // In follow mode the camera padding keeps the user at a fixed screen spot. The top padding
        // is 0.45 of the height, and the centre of the remaining area is 0.45 + 0.55/2 = 0.725 of
        // it, so a 1000 px map puts the arrow at y = 725.
        boolean focused = this.navigating && this.needsFit;
        float sx = focused ? binding.mapContainer.getWidth() / 2f : (float) map.getProjection().toScreenLocation(new LatLng(me.lat, me.lon)).x;
        float sy = focused ? binding.mapContainer.getHeight() * 0.725f : (float) map.getProjection().toScreenLocation(new LatLng(me.lat, me.lon)).y;
        // Translation is relative to the parent, so the container offset is added and half the
        // arrow size is subtracted to centre the arrow on the point.
        arrow.setTranslationX(sx + binding.mapContainer.getLeft() - arrow.getWidth() / 2f);
        arrow.setTranslationY(sy + binding.mapContainer.getTop() - arrow.getHeight() / 2f);
        // Heading is relative to the map, so with a heading of 90 and a bearing of 30 the arrow
        // turns 60 degrees.
        arrow.setRotation(this.headingOffset - ((float) map.getCameraPosition().bearing));
        // A camera tilt of 45 degrees gives the arrow an X rotation of 36 degrees.
        arrow.setRotationX(((float) map.getCameraPosition().tilt) * 0.8f);
        arrow.setVisibility(View.VISIBLE);

    }

    /**
     * Updates views that need no map first, then returns early if the style or map is missing;
     * updates to the map sources and camera follow. force lets idle centering run again with a
     * visible 600 ms animation.
     */
    public void renderState(BikeState s, boolean force) {
        NavState nav;
        RouteData route;
        MainActivity ctx = activity;
        // Picks one of three tint ids, with connected taking priority over wanted; the tint is
        // reapplied only when it changes.
        int newTint = s.connected ? 2131034897 : s.wanted ? 2131034910 : 2131034876;
        if (newTint != this.bikeBarTint) {
            this.bikeBarTint = newTint;
            binding.bikeBar.setBackgroundTintList(ColorStates.get(ctx, newTint));
            binding.bikeCard.setBackgroundTintList(ColorStates.get(ctx, newTint));
        }
        boolean hasDestination = s.destination != null;
        // Navigation mode follows the presence of a destination. Each flip reopens the sheet for
        // dragging, tells the status tracker and sets needsFit again.
        if (hasDestination != this.navigating) {
            this.navigating = hasDestination;
            this.needsFit = true;
            binding.sheet.setDraggable(true);
            bikeStatus.setNavigating(this.navigating);
            if (this.navigating) {
                hideKeyboard();
            }
        }
        // The preview panel shows only when idle and a preview place exists.
        boolean showPreview = !this.navigating && s.previewPlace != null;
        binding.idleHint.setVisibility(this.navigating ? View.GONE : View.VISIBLE);
        if (this.navigating || showPreview) {
            binding.suggestionsList.setVisibility(View.GONE);
        }
        binding.navHeader.setVisibility(this.navigating ? View.VISIBLE : View.GONE);
        binding.navBody.setVisibility(this.navigating ? View.VISIBLE : View.GONE);
        binding.previewPanel.setVisibility(showPreview ? View.VISIBLE : View.GONE);
        // Reads the suggestions visibility after it may have been hidden above, so this line must
        // stay after that step.
        binding.scanHint.setVisibility((s.connected || this.navigating || showPreview || binding.suggestionsList.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
        int bikeVersion = BikeDevice.version;
        // A stored network config counts as a linked vehicle; without one the bar asks for a QR
        // scan.
        boolean hasVehicle = DashRideUtils.loadNetworkConfig(activity) != null;
        UiUtils.setText(binding.bikeBarText, !hasVehicle ? "Vincula tu moto con su QR" : s.wanted ? s.connection : "Moto desconectada");
        UiUtils.setText(binding.bikeBarConnect, hasVehicle ? "Conectar" : "Escanear QR");
        binding.bikeBarConnect.setVisibility(s.wanted ? View.GONE : View.VISIBLE);
        binding.routingBadge.setVisibility(s.routing ? View.VISIBLE : View.GONE);
        binding.navHint.setVisibility((this.navigating && (nav = s.nav) != null && nav.offRoute) ? View.VISIBLE : View.GONE);
        NavState nav2 = s.nav;
        if (nav2 != null) {
            Maneuver2 next = nav2.next;
            // Arrival is shown once the state says arrived, or when the next maneuver is ARRIVE
            // and lies closer than 30 m.
            boolean arrive = nav2.arrived || ((next != null ? next.maneuver : null) == Maneuver.ARRIVE && nav2.distanceToNext < 30.0d);
            ManeuverView maneuverView = binding.maneuverView;
            Maneuver maneuver = next != null ? next.maneuver : null;
            Maneuver m2 = maneuver == null ? Maneuver.STRAIGHT : maneuver;
            int stepDistance = next != null ? next.stepDistance : 0;
            // The maneuver view is redrawn only when the maneuver, the step distance or the
            // arrival flag changes; the arrival flag is stored in its mirrored field.
            if (m2 != maneuverView.maneuver || stepDistance != maneuverView.stepDistance || arrive != maneuverView.mirrored) {
                maneuverView.maneuver = m2;
                maneuverView.stepDistance = stepDistance;
                maneuverView.mirrored = arrive;
                maneuverView.invalidate();
            }
            UiUtils.setText(binding.navDistance, arrive ? "Has llegado" : GeoUtils.formatDistance(nav2.distanceToNext));
            String street;
            // On arrival the street line shows the destination's name up to its first comma, or an
            // empty string.
            if (arrive) {
                Place dest = s.destination;
                String destName;
                street = (dest != null && (destName = dest.name) != null) ? StringUtils.substringBefore(destName, ',') : null;
                if (street == null) {
                    street = "";
                }
            } else if (next != null) {
                street = next.street;
                if (street == null) {
                    street = "";
                } else if (StringUtils.isBlank(street)) {
                    // No street name: describe the maneuver instead.
                    switch (next.maneuver) {
                        case LEFT:
                            street = "Gira a la izquierda";
                            break;
                        case RIGHT:
                            street = "Gira a la derecha";
                            break;
                        case SLIGHT_LEFT:
                            street = "Mantente a la izquierda";
                            break;
                        case SLIGHT_RIGHT:
                            street = "Mantente a la derecha";
                            break;
                        case SHARP_LEFT:
                            street = "Giro cerrado a la izquierda";
                            break;
                        case SHARP_RIGHT:
                            street = "Giro cerrado a la derecha";
                            break;
                        case UTURN:
                            street = "Da la vuelta";
                            break;
                        case ROUNDABOUT:
                            street = "Rotonda";
                            break;
                        case ARRIVE:
                            street = "Destino";
                            break;
                        default:
                            street = "Sigue recto";
                            break;
                    }
                }
            } else {
                street = "";
            }
            UiUtils.setText(binding.navStreet, street);
            UiUtils.setText(binding.navEta, GeoUtils.formatDuration(nav2.remainingTime));
            // Arrival clock time is now plus the remaining seconds, so 1500 s remaining shows a
            // time 25 minutes ahead.
            String arrival = this.timeFormat.format(new Date(System.currentTimeMillis() + ((long) (nav2.remainingTime * 1000))));
            UiUtils.setText(binding.navRemaining, GeoUtils.formatDistance(nav2.remainingDistance) + " · llegada " + arrival);
        }
        if (showPreview) {
            Place place = s.previewPlace;
            UiUtils.setText(binding.previewName, StringUtils.substringBefore(place.name, ','));
            UiUtils.setText(binding.previewAddress, StringUtils.trim(StringUtils.substringAfterComma(place.name)).toString());
            route = s.preview;
            String text2;
            if (route != null) {
                // Rounds the duration to minutes and splits off hours past 59. For example, 4500 s
                // gives 75 minutes, shown as "1 h 15 min", and 2700 s gives "45 min".
                int minutes = UiUtils.roundToInt(route.duration / 60);
                StringBuilder builder;
                if (minutes >= 60) {
                    int hours = minutes / 60;
                    minutes %= 60;
                    builder = new StringBuilder();
                    builder.append(hours);
                    builder.append(" h ");
                } else {
                    builder = new StringBuilder();
                }
                text2 = builder.append(minutes).append(" min").toString();
            } else {
                text2 = "Calculando ruta…";
            }
            UiUtils.setText(binding.previewTime, text2);
            UiUtils.setText(binding.previewInfo, route != null ? app.strings.StringUtils.concat(GeoUtils.formatDistance(route.distance), " · llegada ", this.timeFormat.format(new Date(System.currentTimeMillis() + ((long) (route.duration * 1000))))) : "");
            // Starting is possible only once a preview route has arrived.
            binding.previewStart.setEnabled(route != null);
        }
        Style style = this.mapStyle;
        if (style == null) {
            return;
        }
        MapLibreMap map = this.map;
        if (map == null) {
            return;
        }
        float[] levels = MapSettings.levels;
        MapSettings settings = MapSettings.current;
        boolean nightNow = MapSettings.isNightMode(settings);
        // A change in night mode reapplies the theme and forces the layer visibility to be applied
        // again below.
        if (!Objects.equals(this.lastNightMode, nightNow)) {
            this.lastNightMode = nightNow;
            MapThemes.applyTheme(style, nightNow);
            this.styleKey = null;
        }
        ValuePair layerKey = new ValuePair(settings.buildings3d, settings.pois);
        if (!layerKey.equals(this.styleKey)) {
            this.styleKey = layerKey;
            GeoUtils.applyLayerVisibility(style, settings);
        }

        // While navigating, the shown position is preferred, with a fallback to the raw position;
        // when idle the raw position is always used.
        LatLng2 shown = this.navigating ? s.shownPosition : null;
        if (shown == null) {
            shown = s.position;
        }
        this.userLocation = shown;
        this.headingOffset = s.heading;
        // Called on every render, not only when the position changes, because the arrow's screen
        // spot also depends on the camera.
        updateArrowPosition();
        if (!Objects.equals(shown, this.shownLocation)) {
            this.shownLocation = shown;
            Source source = style.getSource("app-me-src");
            if (source instanceof GeoJsonSource) {
                GeoJsonSource geo = (GeoJsonSource) source;
                geo.setGeoJson(featureCollectionJson(shown != null ? Feature.fromGeometry(Point.fromLngLat(shown.lon, shown.lat)) : null));
            }
        }
        // The route source shows the route ahead while navigating, the preview points while
        // previewing, and nothing otherwise.
        List routePoints = this.navigating ? (nav = s.nav) != null ? nav.routeAhead : null : showPreview ? (route = s.preview) != null ? route.points : null : null;
        // The route is redrawn only when its point count, first point or rounded last point change.
        List newKey;
        if (routePoints != null) {
            LatLng2 end = (LatLng2) CollectionUtils.last(routePoints);
            // The end point is rounded to 1/50000 of a degree, so a latitude of 40.41678 becomes
            // 2020839 and smaller moves do not trigger a redraw.
            newKey = ListUtils.listOf(Integer.valueOf(routePoints.size()), CollectionUtils.first(routePoints),
                    end != null ? new ValuePair(Long.valueOf(Math.round(end.lat * 50000.0)), Long.valueOf(Math.round(end.lon * 50000.0))) : null);
        } else {
            newKey = null;
        }
        if (!Objects.equals(newKey, this.routePoints)) {
            this.routePoints = newKey;
            Source source = style.getSource("app-route-src");
            if (source instanceof GeoJsonSource) {
                GeoJsonSource geo = (GeoJsonSource) source;
                Feature feature;
                // A line needs at least two points; with fewer, the source is cleared.
                if (routePoints != null && routePoints.size() >= 2) {
                    ArrayList<Point> line = new ArrayList<>(IterableUtils.collectionSizeOrDefault(routePoints));
                    for (LatLng2 point : (List<LatLng2>) routePoints) {
                        line.add(Point.fromLngLat(point.lon, point.lat));
                    }
                    feature = Feature.fromGeometry(LineString.fromLngLats(line));
                } else {
                    feature = null;
                }
                geo.setGeoJson(featureCollectionJson(feature));
            }
        }
        // The marker shows the navigation destination, or the preview place when there is none.
        Place dest = s.destination;
        LatLng2 target;
        if (dest == null || (target = dest.location) == null) {
            Place previewPlace = s.previewPlace;
            target = previewPlace != null ? previewPlace.location : null;
        }
        if (!Objects.equals(target, this.destination)) {
            this.destination = target;
            Source source = style.getSource("app-dest-src");
            if (source instanceof GeoJsonSource) {
                GeoJsonSource geo = (GeoJsonSource) source;
                geo.setGeoJson(featureCollectionJson(target != null ? Feature.fromGeometry(Point.fromLngLat(target.lon, target.lat)) : null));
            }
        }
        float density = activity.getResources().getDisplayMetrics().density;
        // Follow mode: the camera is eased only when the position, heading or settings changed
        // since the last move.
        if (this.navigating && this.needsFit && shown != null && !new ValueTriple(shown, s.heading, settings).equals(this.lastCameraKey)) {
            this.lastCameraKey = new ValueTriple(shown, s.heading, settings);
            double mapHeight = binding.mapContainer.getHeight();
            CameraUpdate update = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                    .target(new LatLng(shown.lat, shown.lon)).zoom(settings.zoom).bearing(s.heading).tilt(settings.tilt).padding(0.0, mapHeight * 0.45, 0.0, 0.0)
                    .build());
            // The ease duration follows the time between updates so consecutive moves join up.
            long now = SystemClock.uptimeMillis();
            long previous = this.lastCameraTime;
            // Ease duration is the time since the last move times 1.05, clamped to 80–1000 ms. For
            // example, 500 ms gives 525 ms, 50 ms gives 80 ms, 2000 ms gives 1000 ms, and the
            // first move gives 262 ms.
            long elapsed = previous == 0L ? 250L : now - previous;
            this.lastCameraTime = now;
            map.easeCamera(update, UiUtils.coerceIn((int) (elapsed * 1.05), 80, 1000), false);
        } else {
            if (showPreview) {
                route = s.preview;
                // Each preview route object is fitted once, and only if it has at least two
                // points.
                if (route != null && this.fittedPreview != route && route.points.size() >= 2) {
                    this.fittedPreview = route;
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    for (LatLng2 point : (Iterable<LatLng2>) route.points) {
                        builder.include(new LatLng(point.lat, point.lon));
                    }
                    LatLngBounds bounds = builder.build();
                    int[] padding = new int[4];
                    // Padding runs left, top, right, bottom; at a density of 2 it is 96, 220, 96
                    // and 580 px, which leaves the bottom free for the panel.
                    int side = padding[0] = (int) (48 * density);
                    padding[1] = (int) (110 * density);
                    padding[2] = side;
                    padding[3] = (int) (290 * density);
                    CameraPosition fitted = map.getCameraForLatLngBounds(bounds, padding, 0.0, 0.0);
                    if (fitted != null) {
                        map.easeCamera(CameraUpdateFactory.newCameraPosition(fitted), 800);
                    }
                    // Clears needsFit and returns, so the idle centering below does not override
                    // the fit.
                    this.needsFit = false;
                    binding.sheet.setCollapsible(true);
                    return;
                }
            }
            // Idle centering runs once through needsCenter, or again when forced; unforced it uses
            // 1 ms, which is in effect a jump.
            if (!this.navigating && !showPreview && shown != null && this.needsFit && (this.needsCenter || force)) {
                this.needsCenter = false;
                map.easeCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                        .target(new LatLng(shown.lat, shown.lon)).zoom(15.5).bearing(0.0).tilt(0.0).padding(0.0, 0.0, 0.0, 0.0)
                        .build()), force ? 600 : 1);
            }
        }
    }

    /**
     * Cancels any pending search first. Queries shorter than 3 characters hide the list, except
     * that an empty query with focus shows the recents.
     */
    public void searchPlaces(long delay, String query) {
        SearchJob searchJob = this.searchJob;
        if (searchJob != null) {
            searchJob.cancel(null);
        }
        if (query.length() < 3) {
            if (!(query.length() == 0) || !binding.searchInput.hasFocus()) {
                binding.suggestionsList.setVisibility(View.GONE);
            } else {
                showRecentSuggestions();
            }
            return;
        }
        LatLng2 bias = ((BikeState) BikeConnection.state.getValue()).position;
        PlaceSearch placeSearch = PlaceSearch.INSTANCE;
        StringListLruCache cache = PlaceSearch.cache;
        List cached;
        // The shared cache is read under its own lock, with a key built from the normalized query
        // and the current bike position.
        synchronized (cache) {
            cached = (List) cache.get(PlaceSearch.cacheKey(AddressNormalizer.normalize(query), bias));
        }
        if (cached != null) {
            // A cache hit is shown at once, with no delay and no coroutine.
            showSuggestions(cached, bias);
            return;
        }
        // Otherwise a coroutine is launched in the activity's lifecycle scope with the delay, the
        // query and the bias, and kept so the next query can cancel it.
        this.searchJob = Coroutines.launch(LifecycleOwnerKt.getLifecycleScope(activity), null, new DelayedRetryCoroutine(delay, query, bias, this, null), 3);
    }

    public void setSearchText(String s) {
        this.suppressTextWatch = true;
        binding.searchInput.setText(s);
        // Places the cursor at the end of the new text.
        binding.searchInput.setSelection(s.length());
        this.suppressTextWatch = false;
    }

    public void showSuggestions(List places, LatLng2 bias) {
        List top = CollectionUtils.take(places, 7);
        RideAdapter adapter = suggestionAdapter;
        adapter.items = top;
        adapter.bias = bias;
        adapter.notifyDataSetChanged();
        // The list shows only when there are places and no navigation is running; any result also
        // hides the scan hint.
        binding.suggestionsList.setVisibility((places.isEmpty() || navigating) ? View.GONE : View.VISIBLE);
        if (!places.isEmpty()) {
            binding.scanHint.setVisibility(View.GONE);
        }
    }

    public void showRecentSuggestions() {
        if (this.navigating) {
            return;
        }
        // Shows the recents only when there are some, using the current bike position as the bias.
        List recents = DashRideUtils.loadRecentPlaces(activity);
        if (!recents.isEmpty()) {
            showSuggestions(recents, ((BikeState) BikeConnection.state.getValue()).position);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without wrapping them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
